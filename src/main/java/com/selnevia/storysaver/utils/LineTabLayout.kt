package com.selnevia.storysaver.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.selnevia.storysaver.R

/**
 * The line under a pager's tabs: one tab width per page, following the pager as it scrolls.
 */
class LineTabLayout(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply { color = ContextCompat.getColor(context, R.color.ct) }
    private var tabWidth = 0f
    private var offset = 0f

    interface OnTabSelectedListener {
        fun onTabSelected(position: Int)
    }

    fun setupWithViewPager(pager: ViewPager, count: Int, width: Int, listener: OnTabSelectedListener) {
        tabWidth = width.toFloat() / count
        offset = pager.currentItem * tabWidth
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                offset = (position + positionOffset) * tabWidth
                invalidate()
            }

            override fun onPageSelected(position: Int) {
                listener.onTabSelected(position)
            }
        })
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(offset, 0f, offset + tabWidth, height.toFloat(), paint)
    }
}
