package com.alroria.ub4android.mygallerylib.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri

object ActivityLauncher {
	
	/**
	 * Hands the image to another app for editing. With forceChooser the user picks the app each
	 * time, since this app takes ACTION_EDIT for images too.
	 */
	fun launchEditing(activity: Activity, uri: Uri, forceChooser: Boolean) {
		val intent = Intent(Intent.ACTION_EDIT).apply {
			setDataAndType(uri, "image/*")
			addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
		}
		activity.startActivity(if (forceChooser) Intent.createChooser(intent, null) else intent)
	}
}
