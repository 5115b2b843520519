/*
 * Displays the image named by the intent's file or content Uri in a crop view, where it can be
 * rotated, flipped, resized, cropped and overlaid with stickers, then saves the result. Stickers
 * come from saved favourite Uris or the document picker, may be cropped first in CropActivity, and
 * are added as tagged views on the edit layout. Sticker selection, transparency and drag-to-delete
 * share the fields stickerId, activeSticker and stickerCounter. Save and resize first draw
 * frameLayout into the crop view and then crop asynchronously. The result arrives in
 * onCropImageComplete, which writes it either to the caller's EXTRA_OUTPUT Uri or to a file path
 * that is then media-scanned.
 */
package com.alroria.ub4android.mygallerylib.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.DragEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.View.DragShadowBuilder
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import com.alroria.ub4android.mygallerylib.R
import com.alroria.ub4android.mygallerylib.dialogs.BitmapSaver
import com.alroria.ub4android.mygallerylib.dialogs.ImageResizer
import com.alroria.ub4android.mygallerylib.helpers.ActivityLauncher
import com.alroria.ub4android.mygallerylib.helpers.UriPathResolver
import com.alroria.ub4android.mygallerylib.views.listeners.TouchCallback
import com.alroria.ub4android.mygallerylib.views.collage.CollageView
import com.squareup.picasso.Picasso
import com.simplemobiletools.commons.extensions.getCompressionFormat
import com.simplemobiletools.commons.extensions.getFileOutputStream
import com.simplemobiletools.commons.extensions.scanPath
import com.simplemobiletools.commons.extensions.toast
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.android.synthetic.main.activity_view_edit_image.*
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream

class EditActivity : BaseActivity(), CropImageView.OnCropImageCompleteListener {
	
	/**
	 * Set by editImage and cleared in onResume; if it is still true when onStop runs, this
	 * activity finishes, so leaving for the editor closes this screen.
	 */
	private var editing = false
	/**
	 * Assigned in onCreate before any other use; once onCreate gets past its checks, it only ever
	 * holds a file or content Uri.
	 */
	lateinit var imageUri: Uri
	/**
	 * True only when the "crop" extra equals the String "true". It hides the resize item and sends
	 * the crop result to EXTRA_OUTPUT.
	 */
	private var cropOnly = false
	
	/**
	 * Holds the sticker views; it is accessed with !!, so sticker code needs onCreate to have run.
	 */
	var editLayout: RelativeLayout? = null
		private set
	private var deleteView: ImageView? = null
	/**
	 * The sticker last pressed; the alpha seek bar changes only this view, and deletion clears it.
	 */
	private var activeSticker: ImageView? = null
	private var stickerMode = false
	/**
	 * Tag of the selected sticker. Deletion sets it to noSticker (-1), and only values above 0
	 * select a view.
	 */
	var stickerId = 0
	/**
	 * Target size from the resize dialog; only when both are above 0 is the cropped bitmap scaled
	 * before it is written.
	 */
	var cropWidth = 0
	var cropHeight = 0
	
	/**
	 * Receives the bitmap from getCroppedImageAsync, which both save_as and resize trigger.
	 */
	override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult) {
		
		if (result.error == null) {
			// Crop-only callers that supply EXTRA_OUTPUT get a JPEG at quality 100, buffered in
			// memory and then copied into their Uri.
			if (cropOnly && intent.extras?.containsKey(MediaStore.EXTRA_OUTPUT) == true) {
				val outputUri = intent.extras!![MediaStore.EXTRA_OUTPUT] as Uri
				
				var inputStream: InputStream? = null
				var os: OutputStream? = null
				try {
					val baos = ByteArrayOutputStream()
					result.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
					inputStream = ByteArrayInputStream(baos.toByteArray())
					// If openOutputStream returns null, os!! throws; the catch turns this into a
					// toast and finish.
					os = contentResolver.openOutputStream(outputUri)
					inputStream.copyTo(os!!)
				} catch (e: Exception) {
					Log.e(logTag, "Crop saving failed $outputUri $e")
					toast(R.string.image_editing_failed)
					finish()
					return
				} finally {
					inputStream?.close()
					os?.close()
				}
				setResult(Activity.RESULT_OK)
				finish()
			} else {
				// File Uris pass their own path to BitmapSaver, whose callback receives the path
				// that saveCroppedBitmap writes to.
				if (imageUri.scheme == "file") {
					BitmapSaver(this, imageUri.path!!) { path: String ->
						saveCroppedBitmap(result.bitmap, path)
					}
				} else if (imageUri.scheme == "content") {
					
					// A content Uri must resolve to a filesystem path; a null result becomes ""
					// and counts as failure.
					val path = UriPathResolver.resolvePath(applicationContext, imageUri) ?: ""
					if (path.isNotEmpty()) {
						BitmapSaver(this, path) { path: String ->
							saveCroppedBitmap(result.bitmap, path)
						}
					} else {
						toast(R.string.image_editing_failed)
						finish()
					}
				} else {
					toast(R.string.unknown_file_location)
					finish()
				}
			}
		} else {
			// On a crop error the activity stays open, so the user can retry.
			toast(
				getString(R.string.image_editing_failed) + ": ${result.error!!.message}"
			)
		}
	}
	
	/**
	 * Writes through the commons getFileOutputStream helper. An OutOfMemoryError only shows a
	 * toast and does not finish.
	 */
	private fun saveCroppedBitmap(bitmap: Bitmap, path: String) {
		val file = File(path)
		try {
			getFileOutputStream(file) { out2 ->
				compressAndFinish(file, bitmap, out2)
			}
		} catch (e: Exception) {
			Log.e(logTag, "Crop compressing failed $path $e")
			toast(R.string.image_editing_failed)
			finish()
		} catch (e: OutOfMemoryError) {
			toast(R.string.out_of_memory_error)
		}
	}
	
	/**
	 * Picks the format from the file's extension at quality 90. For example, cropWidth 800 and
	 * cropHeight 600 scale the crop to exactly 800x600 without filtering, whatever its aspect
	 * ratio.
	 */
	private fun compressAndFinish(file: File, bitmap: Bitmap, out2: OutputStream) {
		if (cropWidth > 0 && cropHeight > 0) {
			Bitmap.createScaledBitmap(bitmap, cropWidth, cropHeight, false)
				.compress(file.getCompressionFormat(), 90, out2)
		} else {
			bitmap.compress(file.getCompressionFormat(), 90, out2)
		}
		setResult(Activity.RESULT_OK, intent)
		finishAfterSave(file.absolutePath)
		out2.close()
	}
	
	/**
	 * The result, the toast and finish all wait for the media scan callback for the path.
	 */
	private fun finishAfterSave(path: String) {
		
		scanPath(path) {
			setResult(Activity.RESULT_OK, intent)
			toast(R.string.file_saved)
			finish()
		}
	}
	
	/**
	 * Only the document picker's request code with RESULT_OK and data is handled; the picked Uri
	 * goes to the favourite dialog.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK && data != null) {
			val uri = data.data!!
			Log.i(logTag, "Uri: $uri")
			showFavouriteDialog(uri)
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_view_edit_image)
		
		if (intent.data == null) {
			toast(R.string.invalid_image_path)
			finish()
		} else {
			imageUri = intent.data!!
			if (imageUri.scheme != "file" && imageUri.scheme != "content") {
				toast(R.string.unknown_file_location)
				finish()
				return
			}
			// A Boolean true extra would not match; only the String "true" switches on crop-only
			// mode.
			cropOnly = intent.extras?.get(cropKey) == "true"
			val cropImageView = findViewById<CropImageView>(R.id.crop_image_view)
			cropImageView.setImageUriAsync(intent.data)
			cropImageView.setOnCropImageCompleteListener(this)
			
			// The crop overlay is hidden on both views, so the image shows without a crop frame
			// while it is being edited.
			crop_image_view.setShowCropOverlay(false)
			frameLayout.setShowCropOverlay(false)
			
			setUri(intent.data!!)
			
			editLayout = findViewById<RelativeLayout>(R.id.editRL)
			deleteView = findViewById<ImageView>(R.id.deleteTV_sticker_2)
			
			// Drops on this delete target remove the dragged sticker (see DragListener).
			deleteView!!.setOnDragListener(DragListener())
			// Tapping the delete label deletes the selected sticker and hides the label.
			deleteTV_sticker.setOnClickListener { deleteSelectedSticker(); it.visibility = View.GONE }
			setupSeekBar()
			
			stickerMode = false
			// stickerMode is false here, so Cancel only closes the dialog, and a crop result
			// replaces the main image instead of adding a sticker.
			showCropDialog(imageUri)
		}
	}
	
	fun setUri(data: Uri) {
		imageUri = data
	}
	
	
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_editor, menu)
		// Resizing is offered only outside crop-only mode.
		menu.findItem(R.id.resize).isVisible = !cropOnly
		return true
	}
	
	override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
		// frameLayout is drawn into the crop view first, so the crop covers what frameLayout
		// currently shows; the result arrives in onCropImageComplete.
		R.id.save_as -> {
			captureCropFrame()
			crop_image_view.getCroppedImageAsync()
			true
		}
		R.id.add_image -> {
			pickImage()
			true
		}
		R.id.rotate -> {
			// Each press turns the image a further 90 degrees, which changes how getCropSize
			// orders width and height.
			crop_image_view.rotateImage(90)
			true
		}
		R.id.resize -> {
			resizeCrop()
			true
		}
		R.id.flip_horizontally -> {
			flipImage(true)
			true
		}
		R.id.flip_vertically -> {
			flipImage(false)
			true
		}
		R.id.edit -> {
			editImage()
			true
		}
		else -> super.onOptionsItemSelected(item)
	}
	
	private val aspectXKey = "aspectX"
	private val aspectYKey = "aspectY"
	private val cropKey = "crop"
	/**
	 * Matched in onActivityResult to recognise the document picker's reply.
	 */
	private val pickRequestCode = 42
	
	/**
	 * stickerCounter is incremented before each use, so the first sticker's tag is 2 and every tag
	 * is above 0, unlike noSticker.
	 */
	private val noSticker = -1
	private var stickerCounter = 1
	private var alphaSeekBar: SeekBar? = null
	
	/**
	 * Range 0..100, starting fully opaque. For example, progress 40 sets the active sticker's
	 * alpha to 0.4.
	 */
	private fun setupSeekBar() {
		alphaSeekBar = findViewById<SeekBar>(R.id.seekBar)
		alphaSeekBar!!.max = maxProgress
		alphaSeekBar!!.progress = maxProgress
		alphaSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
				if (activeSticker != null) {
					activeSticker?.alpha = progress.toFloat() / maxProgress
				}
			}
			
			override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
			override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
		})
	}
	
	/**
	 * ACTION_OPEN_DOCUMENT returns a document Uri, on which saveUriToPrefs can take a persistable
	 * read permission.
	 */
	private fun launchDocumentPicker() {
		val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
			addCategory(Intent.CATEGORY_OPENABLE)
			type = "image/*"
		}
		startActivityForResult(intent, pickRequestCode)
	}
	
	/**
	 * Saved favourites are offered first; with none, the system picker opens directly.
	 */
	private fun pickImage() {
		
		val uriList: ArrayList<String> = loadUrisFromPrefs()
		
		if (uriList.size > 0) {
			showImagePicker(uriList)
		} else {
			launchDocumentPicker()
		}
	}
	
	/**
	 * Tapping a thumbnail switches to sticker mode and offers to crop that image; the positive
	 * button opens the system picker instead.
	 */
	private fun showImagePicker(uriList: List<String>) {
		val alertDialogBuilder = AlertDialog.Builder(this)
		
		// Create a GridView to display the image thumbnails
		val gridView = GridView(this)
		alertDialogBuilder.setView(gridView)
		
		alertDialogBuilder.setTitle("Select image")
		alertDialogBuilder.setPositiveButton("Go to Gallery") { _, _ ->
			launchDocumentPicker()
		}
		
		val alertDialog = alertDialogBuilder.create()
		
		// The click listener reads uriList by position, so the adapter's null getItem and zero
		// getItemId are never needed.
		gridView.adapter = ImageAdapter(this, uriList)
		gridView.numColumns = 3
		
		gridView.onItemClickListener =
			AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
				Log.d(logTag, "onItemClick: gridView $position")
				stickerMode = true
				val uriString = uriList[position]
				val uri = Uri.parse(uriString)
				
				showCropDialog(uri)
				
				alertDialog.dismiss()
			}
		alertDialog.show()
	}
	
	/**
	 * getView reuses the recycled ImageView when there is one. The 150x150 pixel layout params set
	 * on every call replace the 85x85 ones set at creation.
	 */
	inner class ImageAdapter(private val context: Context, private val uriList: List<String>) :
		BaseAdapter() {
		override fun getCount(): Int {
			return uriList.size
		}
		
		override fun getItem(i: Int): Any? {
			return null
		}
		
		override fun getItemId(i: Int): Long {
			return 0
		}
		
		override fun getView(i: Int, view: View?, parent: ViewGroup): View? {
			val imageView: ImageView
			if (view == null) {
				imageView = ImageView(context)
				imageView.layoutParams = AbsListView.LayoutParams(85, 85)
				imageView.scaleType = ImageView.ScaleType.CENTER_CROP
				imageView.setPadding(8, 8, 8, 8)
			} else {
				imageView = view as ImageView
			}
			imageView.layoutParams = AbsListView.LayoutParams(150, 150)
			// Picasso shows the loading drawable until the thumbnail arrives and the error
			// drawable if loading fails.
			Picasso.with(context).load(Uri.parse(uriList[i])).error(R.drawable.error)
				.placeholder(R.drawable.loading).into(imageView)
			return imageView
		}
	}
	
	/**
	 * Crop sends the Uri to CropActivity. Cancel adds the uncropped image as a sticker, but only
	 * in sticker mode.
	 */
	private fun showCropDialog(uri: Uri) {
		val alertDialogBuilder = AlertDialog.Builder(this)
		alertDialogBuilder.setTitle("Require crop")
		alertDialogBuilder.setMessage("Do you want to crop selected image..?")
		
		alertDialogBuilder.setPositiveButton("Crop") { _, _ ->
			startCropActivity(uri)
			
		}
		alertDialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
			
			if (stickerMode) {
				addStickerView(uri)
				dialog.cancel()
			} else {
				dialog.cancel()
			}
			
		}
		val alertDialog = alertDialogBuilder.create()
		alertDialog.show()
	}
	
	/**
	 * Favourites are kept as one comma-joined string. For example, "a,b," splits to [a, b] because
	 * trailing empty pieces are dropped. A missing or empty value gives an empty list.
	 */
	private fun loadUrisFromPrefs(): ArrayList<String> {
		val sp = getSharedPreferences(prefsName, MODE_PRIVATE)
		val uriPaths =
			sp.getString(pathsKey, null)// if we have no data yet, it will be null
		var uriList: ArrayList<String> = arrayListOf()
		
		if (uriPaths != null && uriPaths.isNotEmpty()) {
			Log.d(logTag, "getUrisFromSharedPref: uriPaths $uriPaths")
			val splitList = uriPaths.split(
				separator.toRegex()
			).dropLastWhile { it.isEmpty() }.toTypedArray()
			uriList = ArrayList(listOf(*splitList))
		} else {
			Log.d(logTag, "getUrisFromSharedPref: uriPaths null")
			uriList = ArrayList()
		}
		return uriList
	}
	
	/**
	 * Each sticker gets a unique tag from stickerCounter. It is loaded by Picasso, added to
	 * editLayout and becomes the selected sticker.
	 */
	private fun addStickerView(uri: Uri) {
		stickerCounter++
		val collageView = CollageView(this)
		collageView.tag = stickerCounter
		val padding = resources.getDimension(R.dimen.collegeViewPadding).toInt()
		collageView.setPadding(padding, padding, padding, padding)
		
		// A tap toggles the delete label. ACTION_DOWN selects the sticker, shows the alpha bar,
		// raises it and schedules the long press; MOVE or UP cancels that, so only a 500 ms hold
		// starts dragging.
		collageView.setOnTouchListener(object : TouchCallback() {
			override fun onClick(view: View) {
				Log.d(logTag, "onClick: collageView ")
				val deleteLayout = findViewById<View>(R.id.deleteTV_sticker)
				
				if (deleteLayout.visibility == View.GONE) {
					deleteLayout.visibility = View.VISIBLE
				} else {
					deleteLayout.visibility = View.GONE
				}
				stickerId = view.tag as Int
			}
			
			override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
				
				Log.d(logTag, "onTouch: collageView ")
				// action and actionMasked equals actionMasked, because the masked value is action
				// with the pointer bits cleared.
				when (motionEvent.action and motionEvent.actionMasked) {
					MotionEvent.ACTION_DOWN -> {
						
						Log.d(logTag, "onTouch: 568978 ACTION_DOWN")
						stickerId = view.tag as Int
						activeSticker = view as ImageView
						if (alphaSeekBar != null) {
							alphaSeekBar!!.visibility = View.VISIBLE
						}
						view.bringToFront()
						handler.postDelayed(longPressRunnable, longPressDelay)
					}
					MotionEvent.ACTION_MOVE -> {
						Log.d(logTag, "onTouch: 568978 ACTION_MOVE")
						handler.removeCallbacks(longPressRunnable)
					}
					MotionEvent.ACTION_UP -> {
						Log.d(logTag, "onTouch: 568978 ACTION_UP")
						handler.removeCallbacks(longPressRunnable)
						stickerId = view.tag as Int
					}
				}
				// The event is still handed to TouchCallback's own handling, and returning true
				// consumes it.
				super.onTouch(view, motionEvent)
				return true
			}
		})
		
		Picasso.with(collageView.context).load(uri).error(R.drawable.error)
			.placeholder(R.drawable.loading).into(collageView)
		editLayout!!.addView(collageView)
		stickerId = collageView.tag as Int
	}
	
	/**
	 * The localState is the sticker passed to startDrag. DROP deletes it before ENDED runs, so
	 * stickerId is then -1 and ENDED does not show it again; a drag that ends elsewhere shows it
	 * again.
	 */
	inner class DragListener : View.OnDragListener {
		private val normalBackground = R.drawable.frames_2__bg_shape
		private val movingBackground = R.drawable.frames_2__bg_shape_sticker_moving
		override fun onDrag(v: View, event: DragEvent): Boolean {
			val view = event.localState as View
			
			when (event.action) {
				DragEvent.ACTION_DRAG_STARTED -> {
					findViewById<View>(R.id.deleteTV_sticker).visibility = View.GONE
					Log.d(logTag, "onDrag: ACTION_DRAG_STARTED")
					deleteView?.setBackgroundResource(normalBackground)
				}
				DragEvent.ACTION_DRAG_ENTERED -> {
					Log.d(logTag, "onDrag: ACTION_DRAG_ENTERED")
					deleteView?.setBackgroundResource(movingBackground)
					view.setBackgroundResource(R.drawable.frames_2__bg_shape_sticker_moving)
				}
				DragEvent.ACTION_DRAG_EXITED -> {
					Log.d(logTag, "onDrag: ACTION_DRAG_EXITED")
					deleteView?.setBackgroundResource(normalBackground)
					view.setBackgroundColor(Color.TRANSPARENT)
				}
				DragEvent.ACTION_DRAG_LOCATION -> {
					Log.d(logTag, "onDrag: ACTION_DRAG_LOCATION")
				}
				DragEvent.ACTION_DRAG_ENDED -> {
					Log.d(logTag, "onDrag: ACTION_DRAG_ENDED")
					deleteView?.setBackgroundResource(normalBackground)
					deleteView?.visibility = View.GONE
					if (stickerId > 0) {
						editLayout!!.findViewWithTag<View>(stickerId).visibility = View.VISIBLE
					}
					Log.d(logTag, "onDrag: default")
				}
				DragEvent.ACTION_DROP -> {
					Log.d(logTag, "onDrag: ACTION_DROP")
					deleteSelectedSticker()
					deleteView?.visibility = View.GONE
				}
				else -> Log.d(logTag, "onDrag: default")
			}
			return true
		}
	}
	
	/**
	 * The sticker is only hidden and stays in editLayout. Nothing happens when no sticker is
	 * selected.
	 */
	private fun deleteSelectedSticker() {
		if (stickerId > 0) {
			editLayout!!.findViewWithTag<View>(stickerId).visibility = View.GONE
			stickerId = noSticker
			activeSticker = null
			if (alphaSeekBar != null) {
				alphaSeekBar!!.visibility = View.GONE
			}
			Toast.makeText(this, "Sticker deleted", Toast.LENGTH_SHORT).show()
		}
	}
	
	/**
	 * Both paths lead on to sticker cropping: Favourite saves the Uri and opens the crop dialog,
	 * while Cancel fires the cancel listener, which does the same without saving.
	 */
	private fun showFavouriteDialog(uri: Uri) {
		val alertDialogBuilder = AlertDialog.Builder(this)
		alertDialogBuilder.setTitle("Mark as favourite")
		alertDialogBuilder.setMessage("This ImageFile path will be saved as favourite. Next time no need to select from gallery.")
		
		alertDialogBuilder.setPositiveButton("Favourite") { _, _ ->
			saveUriToPrefs(uri)
		}
		alertDialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
			dialog.cancel()
		}
		alertDialogBuilder.setOnCancelListener({
			
			stickerMode = true
			showCropDialog(uri)
		})
		val alertDialog = alertDialogBuilder.create()
		alertDialog.show()
	}
	
	/**
	 * Adds the newest Uri first. For example, existing "x" plus new "y" gives "[y, x]", which
	 * becomes "y,x" once brackets and spaces are removed. Duplicates are not checked, so saving
	 * the same Uri again stores it twice.
	 */
	private fun saveUriToPrefs(uri: Uri) {
		// Keeps the right to read the picked document after a restart, when the favourite is used.
		contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
		val sp = getSharedPreferences(prefsName, MODE_PRIVATE)
		val edit = sp.edit()
		
		val uriPaths = loadUrisFromPrefs()
		
		uriPaths.add(0, uri.toString())
		
		var uriPathsString = uriPaths.toString()
		
		uriPathsString = uriPathsString.replace("[", "")
		uriPathsString = uriPathsString.replace("]", "")
		uriPathsString = uriPathsString.replace(" ", "")
		
		edit.putString(pathsKey, uriPathsString)
		
		// commit writes synchronously, so the next loadUrisFromPrefs already sees the new entry.
		edit.commit()
		
		stickerMode = true
		
		showCropDialog(uri)
	}
	
	/**
	 * The callback is registered before CropActivity starts. stickerMode is read only when the
	 * bitmap arrives, so it decides then between adding a sticker and replacing the main image.
	 */
	private fun startCropActivity(uri: Uri) {
		CropActivity.setBitmapCallback(object : CropActivity.BitmapCallback {
			override fun onCropped(bitmap: Bitmap) {
				if (stickerMode) {
					addCollageView(bitmap)
				} else {
					findViewById<CropImageView>(R.id.crop_image_view).setImageBitmap(bitmap)
				}
			}
		})
		startActivity(Intent(baseContext, CropActivity::class.java).setData(uri))
	}
	
	/**
	 * The cache is copied because it is destroyed straight afterwards; the copy is immutable.
	 */
	fun captureCropFrame() {
		// Render the frame layout into a bitmap and show it in the crop view
		frameLayout.buildDrawingCache()
		val bitmap = frameLayout.drawingCache
			.copy(Bitmap.Config.ARGB_8888, false /* mutable */)
		frameLayout.destroyDrawingCache()
		crop_image_view.setImageBitmap(bitmap)
	}
	
	override fun onResume() {
		super.onResume()
		editing = false
	}
	
	override fun onStop() {
		super.onStop()
		if (editing) {
			finish()
		}
	}
	
	private fun flipImage(isFlipHorizontally: Boolean) {
		if (isFlipHorizontally) crop_image_view.flipImageHorizontally()
		else crop_image_view.flipImageVertically()
	}
	
	/**
	 * Works like addStickerView, but takes a bitmap that is already cropped instead of loading a
	 * Uri.
	 */
	private fun addCollageView(bitmap: Bitmap) {
		stickerCounter++
		val collageView = CollageView(this)
		collageView.tag = stickerCounter
		val padding = resources.getDimension(R.dimen.collegeViewPadding).toInt()
		collageView.setPadding(padding, padding, padding, padding)
		
		collageView.setOnTouchListener(object : TouchCallback() {
			override fun onClick(view: View) {
				Log.d(logTag, "onClick: collageView ")
				val deleteLayout = findViewById<View>(R.id.deleteTV_sticker)
				
				if (deleteLayout.visibility == View.GONE) {
					deleteLayout.visibility = View.VISIBLE
				} else {
					deleteLayout.visibility = View.GONE
				}
				stickerId = view.tag as Int
			}
			
			override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
				
				Log.d(logTag, "onTouch: collageView ")
				when (motionEvent.action and motionEvent.actionMasked) {
					MotionEvent.ACTION_DOWN -> {
						
						Log.d(logTag, "onTouch: 568978 ACTION_DOWN")
						stickerId = view.tag as Int
						activeSticker = view as ImageView
						if (alphaSeekBar != null) {
							alphaSeekBar!!.visibility = View.VISIBLE
						}
						view.bringToFront()
						handler.postDelayed(longPressRunnable, longPressDelay)
					}
					MotionEvent.ACTION_MOVE -> {
						Log.d(logTag, "onTouch: 568978 ACTION_MOVE")
						handler.removeCallbacks(longPressRunnable)
					}
					MotionEvent.ACTION_UP -> {
						Log.d(logTag, "onTouch: 568978 ACTION_UP")
						handler.removeCallbacks(longPressRunnable)
						stickerId = view.tag as Int
					}
				}
				super.onTouch(view, motionEvent)
				return true
			}
		})
		
		collageView.setImageBitmap(bitmap)
		editLayout!!.addView(collageView)
		stickerId = collageView.tag as Int
	}
	
	/**
	 * Needs a crop rectangle to show the current size. The dialog's callback stores the target
	 * size and then saves the same way save_as does.
	 */
	private fun resizeCrop() {
		
		val size = getCropSize() ?: run {
			toast(R.string.unknown_error_occurred)
			return
		}
		
		ImageResizer(this, size) { newSize ->
			cropWidth = newSize.x
			cropHeight = newSize.y
			captureCropFrame()
			crop_image_view.getCroppedImageAsync()
			
			
		}
	}
	
	/**
	 * At 90 or 270 degrees the sides are swapped. For example, a 400x300 rect rotated 90 gives
	 * Point(300, 400). It returns null when the view has no crop rect.
	 */
	private fun getCropSize(): Point? {
		val cropRect: Rect? = crop_image_view.cropRect
		return if (cropRect != null) {
			val rotation = crop_image_view.rotatedDegrees
			if (rotation == 0 || rotation == 180) {
				Point(cropRect.width(), cropRect.height())
			} else {
				Point(cropRect.height(), cropRect.width())
			}
		} else {
			null
		}
	}
	
	private fun editImage() {
		// Sets editing so that onStop finishes this activity once the editor covers it.
		ActivityLauncher.launchEditing(this, imageUri, true)
		editing = true
	}
	
	/**
	 * Built on the thread that constructs the activity, so the long-press runnable runs on that
	 * thread's looper.
	 */
	val handler: Handler = Handler()
	private val longPressDelay: Long = 500
	/**
	 * With a sticker selected, it shows the delete target, starts a system drag with the sticker
	 * as localState and hides the original; DragListener shows it again on ENDED unless it was
	 * dropped.
	 */
	val longPressRunnable: Runnable = object : Runnable {
		override fun run() {
			Log.i("", "Long press!")
			if (stickerId > 0) {
				deleteView!!.visibility = View.VISIBLE
				val selectedView: View =
					editLayout!!.findViewWithTag(stickerId)
				val dragData = ClipData.newPlainText("", "")
				val shadowBuilder = DragShadowBuilder(selectedView)
				selectedView.startDrag(dragData, shadowBuilder, selectedView, 0)
				selectedView.visibility = View.INVISIBLE
			}
		}
	}
	
	private val prefsName = "uri_prefs"
	/**
	 * Changing this key makes previously saved favourites unreachable.
	 */
	private val pathsKey = "uri_paths_key_4"
	private val separator = ","
	val logTag = EditActivity::class.java.simpleName
	private val maxProgress = 100
}
