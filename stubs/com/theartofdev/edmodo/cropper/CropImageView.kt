/*
 * Stand-in for the image-cropping widget of the Android Image Cropper library, which the
 * registry does not serve: written from EditActivity's and CropActivity's calls, with their names.
 * A FrameLayout that shows its bitmap (rotated and flipped, fitted to the view) under its
 * children, lets a finger drag mark the crop window while the overlay shows, and crops off the
 * main thread.
 */
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

open class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
	FrameLayout(context, attrs) {
	
	interface OnCropImageCompleteListener {
		fun onCropImageComplete(view: CropImageView, result: CropResult)
	}
	
	/** The outcome of getCroppedImageAsync: error, or the cropped bitmap. */
	class CropResult(val error: Exception?, private val cropped: Bitmap?) {
		val bitmap: Bitmap
			get() = cropped!!
	}
	
	private var bitmap: Bitmap? = null
	var rotatedDegrees = 0
		private set
	private var flipHorizontally = false
	private var flipVertically = false
	/** In the bitmap's own pixels; null for the whole bitmap. */
	private var cropWindow: Rect? = null
	private var showCropOverlay = false
	private var dragStart: PointF? = null
	private var listener: OnCropImageCompleteListener? = null
	private val mainHandler = Handler(Looper.getMainLooper())
	private val overlayPaint = Paint().apply {
		style = Paint.Style.STROKE
		strokeWidth = 3f
		color = Color.WHITE
	}
	
	init {
		setWillNotDraw(false)
	}
	
	/** The crop window in the bitmap's own pixels, before rotation and flips; null with no image. */
	val cropRect: Rect?
		get() = bitmap?.let { cropWindow ?: Rect(0, 0, it.width, it.height) }
	
	fun setShowCropOverlay(show: Boolean) {
		showCropOverlay = show
		invalidate()
	}
	
	fun setOnCropImageCompleteListener(listener: OnCropImageCompleteListener) {
		this.listener = listener
	}
	
	/** Decodes the image off the main thread, then shows it. */
	fun setImageUriAsync(uri: Uri?) {
		val resolver = context.contentResolver
		Thread {
			val loaded = runCatching { resolver.openInputStream(uri!!)!!.use { BitmapFactory.decodeStream(it) } }
			mainHandler.post { loaded.getOrNull()?.let { setImageBitmap(it) } }
		}.start()
	}
	
	/** Shows the bitmap with no rotation, flips or crop window. */
	fun setImageBitmap(bitmap: Bitmap) {
		this.bitmap = bitmap
		rotatedDegrees = 0
		flipHorizontally = false
		flipVertically = false
		cropWindow = null
		invalidate()
	}
	
	/** Rotates clockwise by degrees. */
	fun rotateImage(degrees: Int) {
		rotatedDegrees = ((rotatedDegrees + degrees) % 360 + 360) % 360
		invalidate()
	}
	
	fun flipImageHorizontally() {
		flipHorizontally = !flipHorizontally
		invalidate()
	}
	
	fun flipImageVertically() {
		flipVertically = !flipVertically
		invalidate()
	}
	
	/** Crops, then rotates and flips, off the main thread; the listener gets the result on it. */
	fun getCroppedImageAsync() {
		val source = bitmap
		val rect = cropRect
		val transform = transform()
		Thread {
			val result = try {
				checkNotNull(source) { "No image to crop" }
				CropResult(null, Bitmap.createBitmap(source, rect!!.left, rect.top, rect.width(), rect.height(), transform, false))
			} catch (e: Exception) {
				CropResult(e, null)
			}
			mainHandler.post { listener?.onCropImageComplete(this, result) }
		}.start()
	}
	
	private fun transform() = Matrix().apply {
		postRotate(rotatedDegrees.toFloat())
		postScale(if (flipHorizontally) -1f else 1f, if (flipVertically) -1f else 1f)
	}
	
	/** Maps the bitmap's pixels to the view: rotated, flipped and fitted in the middle. */
	private fun displayMatrix(bitmap: Bitmap): Matrix {
		val matrix = transform()
		val bounds = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
		matrix.mapRect(bounds)
		val scale = minOf(width / bounds.width(), height / bounds.height())
		matrix.postTranslate(-bounds.left, -bounds.top)
		matrix.postScale(scale, scale)
		matrix.postTranslate((width - bounds.width() * scale) / 2, (height - bounds.height() * scale) / 2)
		return matrix
	}
	
	override fun onDraw(canvas: Canvas) {
		val image = bitmap ?: return
		val matrix = displayMatrix(image)
		canvas.drawBitmap(image, matrix, null)
		if (showCropOverlay) {
			val window = RectF(cropRect)
			matrix.mapRect(window)
			canvas.drawRect(window, overlayPaint)
		}
	}
	
	/** While the overlay shows, a drag across the view marks the crop window. */
	override fun onTouchEvent(event: MotionEvent): Boolean {
		val image = bitmap
		if (!showCropOverlay || image == null) return super.onTouchEvent(event)
		if (event.actionMasked == MotionEvent.ACTION_DOWN) {
			dragStart = PointF(event.x, event.y)
		} else {
			val start = dragStart ?: return true
			val marked = RectF(minOf(start.x, event.x), minOf(start.y, event.y), maxOf(start.x, event.x), maxOf(start.y, event.y))
			val toImage = Matrix()
			displayMatrix(image).invert(toImage)
			toImage.mapRect(marked)
			val window = Rect()
			marked.round(window)
			if (window.intersect(0, 0, image.width, image.height) && !window.isEmpty) {
				cropWindow = window
				invalidate()
			}
		}
		return true
	}
}
