/*
 * Provides a search field widget that reports every text change to a callback. bind wires a
 * container tap, a cancel button and text and editor-action listeners onto the inflated layout.
 * bind also remembers the holder so that simulateClick can focus the field and open the keyboard
 * later. The cancel button is visible only while the text is not blank, and both cancel and the
 * search key hide the keyboard and drop focus.
 */
package cz.jalmevel.cityguide.widget

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import kotlinx.android.synthetic.main.widget_search.view.*

class SearchWidget : MyDynamicWidget<DynamicViewHolder>(321568, "321568") {
	override val viewLayoutId: Int = R.layout.widget_search
	var cursorColor: Int? = null
	// Receives the whole current text on each change, not only the changed part.
	var onTextChanged: ((String) -> Unit)? = null
	var lastHolder: DynamicViewHolder? = null

	// Does nothing before the first bind; otherwise repeats the container-tap steps.
	fun simulateClick() {
		lastHolder?.let {
			with(it.itemView) {
				editSearch.isEnabled = true
				editSearch.requestFocus()
				showSoftKeyboard(editSearch)
			}
		}
	}

	override fun bind(holder: DynamicViewHolder) {
		lastHolder = holder
		with(holder.itemView) {
			// Enables the field before requesting focus.
			searchContainer.setOnClickListener {
				editSearch.isEnabled = true
				editSearch.requestFocus()
				showSoftKeyboard(editSearch)
			}

			// Initial visibility comes from the existing text, so a rebind with text keeps cancel
			// shown.
			btnCancel.visible(editSearch.text.toString().isNotBlank()
			)
			btnCancel.setOnClickListener {
				// Clearing the text fires the watcher, which reports an empty string and hides
				// cancel.
				editSearch.setText("")
				hideKeyboardAndClearFocus(editSearch)
			}

			editSearch.setCompoundDrawablesWithIntrinsicBounds(
                    AppCompatResources.getDrawable(context, R.drawable.icon_search_2),
                    null,
                    null,
                    null
            )

			editSearch.addTextChangedListener(object : TextWatcher {
				override fun afterTextChanged(s: Editable?) = Unit

				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
					s?.let {
						onTextChanged?.invoke(s.toString())
					}
					btnCancel.visible(s != null && !s.isBlank())
				}
			})

			editSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
				override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

					// Only the search action is consumed; returning false leaves other actions to
					// default handling.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						hideKeyboardAndClearFocus(editSearch)
						return true
					}
					return false
				}
			})
		}
	}

	private fun hideKeyboardAndClearFocus(view: View) {
		ContextCompat.getSystemService(appContext, InputMethodManager::class.java)
				?.hideSoftInputFromWindow(view.windowToken, 0)
		view.clearFocus()
	}

	fun showSoftKeyboard(view: View) {
		// The keyboard is requested only when the view actually gains focus.
		if (view.requestFocus()) {
			val imm: InputMethodManager? = ContextCompat.getSystemService(appContext, InputMethodManager::class.java)
			imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
		}
	}

}
