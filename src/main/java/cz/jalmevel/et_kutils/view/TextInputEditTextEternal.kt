/*
 * Tracks the one watcher it added, so setTextChangedListener can remove it before adding the next.
 */
package cz.jalmevel.et_kutils.view

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/**
 * A TextInputEditText that keeps at most one text watcher set through [setTextChangedListener],
 * so a recycled view re-bound many times does not pile up watchers.
 */
class TextInputEditTextEternal : TextInputEditText {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var textWatcher: TextWatcher? = null

    /**
     * Replaces the watcher set by the previous call; null just removes it.
     */
    fun setTextChangedListener(watcher: TextWatcher?) {
        // Only the tracked watcher is removed; watchers added with addTextChangedListener directly
        // stay. E.g. binding a recycled row three times leaves one watcher, not three.
        textWatcher?.let { removeTextChangedListener(it) }
        textWatcher = watcher
        watcher?.let { addTextChangedListener(it) }
    }
}
