/*
 * Stand-in for the Context and File helpers of the Simple Mobile Tools commons library, which the
 * registry does not serve: written from EditActivity's calls, with the names it calls them by.
 */
package com.simplemobiletools.commons.d

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

object a_2 {
	/** Shows a toast of the string resource. */
	fun a(context: Context, id: Int) = Toast.makeText(context, id, Toast.LENGTH_SHORT).show()
	
	/** Shows a toast of the text. */
	fun a(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
	
	/** Opens an output stream to the file, its folder made, and hands it on. */
	fun a(activity: Activity, file: File, callback: (OutputStream) -> Unit) {
		file.absoluteFile.parentFile?.mkdirs()
		callback(FileOutputStream(file))
	}
}

object c {
	/** Asks the media scanner to scan the path, then runs the callback without waiting for it. */
	fun a(activity: Activity, path: String, callback: () -> Unit) {
		MediaScannerConnection.scanFile(activity.applicationContext, arrayOf(path), null, null)
		callback()
	}
}

object f {
	/** The compress format for the file's extension: png, webp, else JPEG. */
	fun o(file: File): Bitmap.CompressFormat = when (file.extension.lowercase()) {
		"png" -> Bitmap.CompressFormat.PNG
		"webp" -> Bitmap.CompressFormat.WEBP
		else -> Bitmap.CompressFormat.JPEG
	}
}
