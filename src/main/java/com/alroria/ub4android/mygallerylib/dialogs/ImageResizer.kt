/*
 * Shows two number fields prefilled from size. The positive button's listener is replaced after
 * show(), because AlertDialog's own handler would dismiss on any click. The replacement dismisses
 * and calls back only when both fields parse.
 */
package com.alroria.ub4android.mygallerylib.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Point
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Asks for a new width and height, starting at size; OK hands them on. A field that holds no
 * number keeps the dialog open.
 */
class ImageResizer(activity: Activity, size: Point, callback: (newSize: Point) -> Unit) {
	init {
		val widthField = numberField(activity, size.x, "Width")
		val heightField = numberField(activity, size.y, "Height")
		val fields = LinearLayout(activity).apply {
			orientation = LinearLayout.VERTICAL
			addView(widthField)
			addView(heightField)
		}
		val dialog = AlertDialog.Builder(activity)
			.setTitle("Resize")
			.setView(fields)
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(android.R.string.cancel, null)
			.show()
		// getButton only returns the button once the dialog is shown, so this must follow show().
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
			val width = widthField.text.toString().toIntOrNull()
			val height = heightField.text.toString().toIntOrNull()
			// Width is checked first, so with both fields bad only width gets the error. Empty
			// text or a value beyond Int range also gives null, while 0 passes through to the
			// callback.
			if (width == null) {
				widthField.error = "Not a number"
			} else if (height == null) {
				heightField.error = "Not a number"
			} else {
				dialog.dismiss()
				callback(Point(width, height))
			}
		}
	}
	
	private fun numberField(activity: Activity, value: Int, hint: String) = EditText(activity).apply {
		inputType = InputType.TYPE_CLASS_NUMBER
		this.hint = hint
		setText(value.toString())
	}
}
