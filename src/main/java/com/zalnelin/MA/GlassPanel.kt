/*
 * Builds a frosted-glass panel that repeatedly draws the part of a source view lying behind it
 * into a bitmap at a tenth of its size. The image is blurred on newer platforms and covered by a
 * tinted overlay. A pre-draw listener, registered on attach and removed on detach, decides when to
 * recapture. It compares a scroll/size signature and the source's dirty flag, and throttles
 * captures to 32 ms, or 80 ms while motionBusy reports true.
 */
package com.zalnelin.MA

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView

class GlassPanel(context: Context, private val source: View, tint: Int, private val glassEnabled: Boolean = true, private val motionBusy: () -> Boolean = { false }) : FrameLayout(context) {
 private val image = ImageView(context)
 private var bitmap: Bitmap? = null
 private var lastCapture = 0L
 private val sourceLocation = IntArray(2)
 private val location = IntArray(2)
 private var lastSignature = Long.MIN_VALUE
 private var pendingCapture = true
 private val listener = ViewTreeObserver.OnPreDrawListener {
  val now = SystemClock.uptimeMillis(); val list = source as? ListView
  // For example, first position 2, top -15 and a 300×100 panel give 2×1000003 − 465 + 2100 + 100 =
  // 2001741.
  val signature = (list?.firstVisiblePosition ?: 0).toLong() * 1_000_003L + (list?.getChildAt(0)?.top ?: source.scrollY).toLong() * 31L + width.toLong() * 7L + height
  val changed = pendingCapture || signature != lastSignature || source.isDirty || bitmap == null
  // A change seen while throttled stays pending until a capture actually runs.
  pendingCapture = changed
  val interval = if (motionBusy()) 80L else 32L
  if (glassEnabled && changed && isShown && width > 0 && height > 0 && source.width > 0 && now - lastCapture >= interval) {
   lastCapture = now; lastSignature = signature; pendingCapture = false
   // A 300×100 panel gives a 30×10 bitmap; each side is at least 1.
   val w = (width / 10).coerceAtLeast(1); val h = (height / 10).coerceAtLeast(1)
   // The bitmap is reallocated only when its size changes; otherwise it is reused and cleared to
   // the tint.
   if (bitmap?.width != w || bitmap?.height != h) { bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also(image::setImageBitmap) }
   val target = bitmap!!
   target.eraseColor(tint)
   source.getLocationOnScreen(sourceLocation); getLocationOnScreen(location)
   Canvas(target).apply {
    scale(w.toFloat() / width.toFloat(), h.toFloat() / height.toFloat())
    // Shifting by the source's screen offset relative to this panel puts the covered region of the
    // source at the bitmap's origin.
    translate((sourceLocation[0] - location[0]).toFloat(), (sourceLocation[1] - location[1]).toFloat())
    // Draw the parent's background behind the source content.
    (source.parent as? View)?.background?.draw(this)
    if (list != null) {
     // top and bottom are the panel's vertical span in list coordinates; for example, a panel at y
     // 900 over a list at y 100 gives top 800. Only children overlapping that span are drawn.
     list.background?.draw(this); val top = location[1] - sourceLocation[1]; val bottom = top + height
     for (i in 0 until list.childCount) {
      val child = list.getChildAt(i)
      if (child.bottom > top && child.top < bottom) { save(); translate(child.left.toFloat(), child.top.toFloat()); child.draw(this); restore() }
     }
    } else source.draw(this)
   }
   image.invalidate()
  }
  // Keep scheduling redraws while a capture is still pending.
  if (glassEnabled && pendingCapture && isShown) postInvalidateDelayed(if (motionBusy()) 80L else 32L)
  // Returning true lets the current draw pass continue.
  true
 }
 init {
  image.scaleType = ImageView.ScaleType.FIT_XY; image.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; addView(image, LayoutParams(-1, -1))
  // Below API 31 there is no blur; the image is only stretched from its reduced size.
  if (Build.VERSION.SDK_INT >= 31) image.setRenderEffect(RenderEffect.createBlurEffect(18f, 18f, Shader.TileMode.CLAMP))
  // With glass disabled the overlay is fully opaque, so no captured content shows through.
  addView(View(context).apply { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; setBackgroundColor(Color.argb(if (glassEnabled) 190 else 255, Color.red(tint), Color.green(tint), Color.blue(tint))) }, LayoutParams(-1, -1))
 }
 override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
  // An exact height is kept. Otherwise the panel takes the height of its last child, measured
  // against at most the available height.
  if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) { super.onMeasure(widthMeasureSpec, heightMeasureSpec); return }
  val controls = getChildAt(childCount - 1)
  controls.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST))
  super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(controls.measuredHeight, MeasureSpec.EXACTLY))
 }
 override fun onAttachedToWindow() { super.onAttachedToWindow(); viewTreeObserver.addOnPreDrawListener(listener) }
 // Dropping the bitmap forces a fresh capture and allocation after the next attach.
 override fun onDetachedFromWindow() { viewTreeObserver.removeOnPreDrawListener(listener); image.setImageDrawable(null); bitmap = null; super.onDetachedFromWindow() }
}
