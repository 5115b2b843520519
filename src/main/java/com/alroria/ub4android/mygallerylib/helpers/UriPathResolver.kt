package com.alroria.ub4android.mygallerylib.helpers

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object UriPathResolver {
	
	/**
	 * The file path (MediaStore DATA column) behind a content URI, or null when it has none.
	 */
	fun resolvePath(context: Context, uri: Uri): String? = try {
		context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
			?.use { if (it.moveToFirst()) it.getString(0) else null }
	} catch (e: Exception) {
		null
	}
}
