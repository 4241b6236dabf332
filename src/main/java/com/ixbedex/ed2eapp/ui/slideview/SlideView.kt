package com.ixbedex.ed2eapp.ui.slideview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A "slide to confirm" control: the round thumb is dragged from the left end of the track, and
 * letting it go at the right end calls the OnFinishListener; let go anywhere else, it goes back.
 * reset() puts it back at the start. A disabled SlideView is greyed and does not move.
 */
class SlideView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnFinishListener {
        fun onFinish()
    }

    private var onFinishListener: OnFinishListener? = null
    private var thumbOffset = 0f
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E3F2FD") }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#212121"); textAlign = Paint.Align.CENTER }

    fun setOnFinishListener(listener: OnFinishListener) {
        onFinishListener = listener
    }

    fun reset() {
        thumbOffset = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, trackPaint)
        textPaint.textSize = height / 3f
        canvas.drawText("Slide to confirm \u00BB", width / 2f, radius + textPaint.textSize / 3f, textPaint)
        thumbPaint.color = Color.parseColor(if (isEnabled) "#1E88E5" else "#9E9E9E")
        canvas.drawCircle(radius + thumbOffset, radius, radius, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val end = (width - height).toFloat()
        when (event.actionMasked) {
            // Only a touch on the thumb starts a slide.
            MotionEvent.ACTION_DOWN -> if (event.x > thumbOffset + height) return false
            MotionEvent.ACTION_MOVE -> thumbOffset = (event.x - height / 2f).coerceIn(0f, end)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.actionMasked == MotionEvent.ACTION_UP && end > 0 && thumbOffset >= end * 0.9f) {
                    thumbOffset = end
                    invalidate()
                    onFinishListener?.onFinish()
                    return true
                }
                thumbOffset = 0f
            }
        }
        invalidate()
        return true
    }
}
