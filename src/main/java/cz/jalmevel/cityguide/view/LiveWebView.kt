/*
 * Subclasses WebView and changes only onCheckIsTextEditor, which always returns true. The three
 * constructors mirror WebView's, so the view can be inflated from XML with or without a style
 * attribute.
 */
package cz.jalmevel.cityguide.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * WebView for forms shown inside a dialog: it reports itself as a text editor, so the soft
 * keyboard opens for its input fields (a plain WebView in a dialog gets no keyboard).
 */
class LiveWebView : WebView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onCheckIsTextEditor(): Boolean = true
}
