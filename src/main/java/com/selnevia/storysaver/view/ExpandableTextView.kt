package com.selnevia.storysaver.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A caption cut to a few lines while trimmed; a tap shows or trims the rest.
 */
class ExpandableTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private var trim = true

    init {
        ellipsize = TextUtils.TruncateAt.END
        setOnClickListener { setTrim(!trim) }
    }

    fun setTrim(trim: Boolean) {
        this.trim = trim
        maxLines = if (trim) 3 else Int.MAX_VALUE
    }
}
