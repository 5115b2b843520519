/*
 * Loads the intent's data URI into a full-screen CropImageView with its overlay shown, and adds a
 * Crop action that starts an asynchronous crop. In the completion listener a successful bitmap
 * goes to the callback held in the companion object. The activity then finishes whether or not the
 * crop succeeded. The callback is static, so it must be set before the crop completes, and it
 * stays set for later instances.
 */
package com.alroria.ub4android.mygallerylib.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.theartofdev.edmodo.cropper.CropImageView

/**
 * Shows the image in the intent data with a crop window; Crop hands the cropped bitmap to the
 * callback set with setBitmapCallback and closes.
 */
class CropActivity : BaseActivity(), CropImageView.OnCropImageCompleteListener {
	
	interface BitmapCallback {
		fun onCropped(bitmap: Bitmap)
	}
	
	companion object {
		/**
		 * One callback for every instance; a second set replaces the first.
		 */
		private var bitmapCallback: BitmapCallback? = null
		
		fun setBitmapCallback(callback: BitmapCallback) {
			bitmapCallback = callback
		}
	}
	
	private lateinit var cropImageView: CropImageView
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		cropImageView = CropImageView(this)
		setContentView(cropImageView)
		cropImageView.setShowCropOverlay(true)
		cropImageView.setOnCropImageCompleteListener(this)
		cropImageView.setImageUriAsync(intent.data)
	}
	
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menu.add(Menu.NONE, cropItem, Menu.NONE, "Crop").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
		return true
	}
	
	override fun onOptionsItemSelected(item: MenuItem) = if (item.itemId == cropItem) {
		cropImageView.getCroppedImageAsync()
		true
	} else {
		super.onOptionsItemSelected(item)
	}
	
	override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult) {
		if (result.error == null) {
			bitmapCallback?.onCropped(result.bitmap)
		}
		finish()
	}
	
	/**
	 * Menu id of Crop; EditActivityTest selects it with a RoboMenuItem of id 1.
	 */
	private val cropItem = 1
}
