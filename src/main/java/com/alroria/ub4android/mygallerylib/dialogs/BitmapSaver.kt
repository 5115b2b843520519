package com.alroria.ub4android.mygallerylib.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText

/**
 * Asks where to save: shows the path for editing, and OK hands the chosen path on.
 */
class BitmapSaver(activity: Activity, path: String, callback: (path: String) -> Unit) {
	init {
		val pathField = EditText(activity).apply { setText(path) }
		AlertDialog.Builder(activity)
			.setTitle("Save as")
			.setView(pathField)
			.setPositiveButton(android.R.string.ok) { _, _ -> callback(pathField.text.toString()) }
			.setNegativeButton(android.R.string.cancel, null)
			.show()
	}
}
