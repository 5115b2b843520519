/*
 * Stand-in for the Context and File helpers of the Simple Mobile Tools commons library, which the
 * registry does not serve: written from EditActivity's calls, as extension functions.
 */
package com.simplemobiletools.commons.extensions

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/** Shows a toast of the string resource. */
fun Context.toast(id: Int) = Toast.makeText(this, id, Toast.LENGTH_SHORT).show()

/** Shows a toast of the text. */
fun Context.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

/** Opens an output stream to the file, its folder made, and hands it on. */
fun Activity.getFileOutputStream(file: File, callback: (OutputStream) -> Unit) {
	file.absoluteFile.parentFile?.mkdirs()
	callback(FileOutputStream(file))
}

/** Asks the media scanner to scan the path, then runs the callback without waiting for it. */
fun Activity.scanPath(path: String, callback: () -> Unit) {
	MediaScannerConnection.scanFile(applicationContext, arrayOf(path), null, null)
	callback()
}

/** The compress format for the file's extension: png, webp, else JPEG. */
fun File.getCompressionFormat(): Bitmap.CompressFormat = when (extension.lowercase()) {
	"png" -> Bitmap.CompressFormat.PNG
	"webp" -> Bitmap.CompressFormat.WEBP
	else -> Bitmap.CompressFormat.JPEG
}
