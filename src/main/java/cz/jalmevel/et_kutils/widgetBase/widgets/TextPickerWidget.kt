/*
 * Shows a titled spinner whose entries are the toString() of the values in texts, keyed by T. When
 * hidden is true, bind only hides the row. Otherwise it sets the title's visibility from title,
 * makes the first key the selectedItem if none is set, and builds a new adapter. It then moves the
 * spinner to the selected key and attaches listeners that turn a spinner position back into a key.
 * Set texts, title and selectedItem before bind, because bind reads them only once.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.visible
import kotlinx.android.synthetic.main.widget_text_picker.view.*

class TextPickerWidget<T, U>(idString: String = "") : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(-1L, idString) {
    override val viewLayoutId = R.layout.widget_text_picker
    // Called on every onItemSelected callback with a non-null key, even when the key equals the
    // current selectedItem.
    var onSelected: ((T) -> Unit)? = null
    var delegate: ITextPickerWidgetDelegate<T>? = null
    // When true, bind returns after hiding the row, so no adapter, selection or listeners are set
    // on the spinner.
    var hidden = false
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("onSelected") fun setOnSelected(value: ((T) -> Unit)?) { onSelected = value }
    @JvmName("hidden") fun setHidden(value: Boolean) { hidden = value }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val itemView = holder.itemView

        if(hidden){
            itemView.visible(false)
        }
        else{
            if(title.isNullOrEmpty()){
                itemView.titleTextView.visibility = View.GONE
            }
            else{
                itemView.titleTextView.visibility = View.VISIBLE
            }

            itemView.titleTextView.text = title

            texts?.let { texts ->
                // First putted key will be default selected item
                if(selectedItem == null && texts != null){
                    // Only index 0 is used, so the Map's iteration order decides the default. With
                    // empty texts, selectedItem stays null.
                    texts.keys.forEachIndexed { index, t ->
                        if(index == 0) {
                            selectedItem = t
                        }
                    }
                }

                // Labels follow the same order as texts.keys, so spinner position i stands for the
                // i-th key. The listeners rely on this order.
                val dataAdapter = ArrayAdapter(itemView.context, android.R.layout.simple_spinner_dropdown_item, texts.values.map{ it.toString() }.toMutableList())
                itemView.nameSpinner.adapter = dataAdapter

                // This is -1 when selectedItem is not among the keys, and that -1 is passed
                // straight to setSelection.
                val pos =  texts.keys.indexOfFirst{ it == selectedItem }

                itemView.nameSpinner?.setSelection(pos)


                /// REFRESH VIEW
                refreshView(itemView)

                //// EVENTS

                itemView.nameSpinner.setOnTouchListener { view, motionEvent ->
                    if(motionEvent.action == MotionEvent.ACTION_UP){
                        // user clicked

                        selectedItem?.let { selected ->
                            delegate?.clickedPicker(selected)
                        }
                    }
                    // Consume the touch when there is nothing else to pick
                    return@setOnTouchListener itemView.nameSpinner.adapter.count <= 1
                }


                // Each bind replaces both spinner listeners, so they always capture the itemView
                // bound last.
                itemView.nameSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(parent: AdapterView<*>?) {
                        // I need to override this method but I don't need any action here in this case.
                    }

                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long){

                        // The position is mapped to a key by listing the keys again. For example,
                        // with keys [A, B], position 1 gives B.
                        val newSelectionItem = this@TextPickerWidget.texts?.keys?.toMutableList()?.get(position)

                        // delegate.changed fires only for a different key. Picking A while A is
                        // already selected reaches only onSelected.
                        if(selectedItem != newSelectionItem){
                            selectedItem = newSelectionItem
                            refreshView(itemView)

                            selectedItem?.let { selectedItem ->
                                delegate?.changed(selectedItem)
                            }
                        }

                        selectedItem?.let { selectedItem ->
                            onSelected?.invoke(selectedItem)
                        }
                    }
                }
            }
        }
    }

    // OTHER variables
    var selectedItem: T? = null
    // Key-to-label map. Labels are shown through toString(), and keys are compared with ==.
    var texts: Map<T, U>? = null
    var title: String? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("texts") fun setTexts(value: Map<T, U>?) { texts = value }
    @JvmName("title") fun setTitle(value: String?) { title = value }
    @JvmName("selectedItem") fun setSelectedItem(value: T?) { selectedItem = value }
    // Exposed to Java as selectedItemOf, a different name from the selectedItem setter.
    @JvmName("selectedItemOf") fun getSelectedItem() = selectedItem

    // Scans the keys for one equal to selectedItem and moves the spinner to its index. Nothing
    // happens when selectedItem is null, texts is null or the key is absent.
    private fun refreshView(itemView: View){
        selectedItem?.let { accountCurrency ->
            texts?.keys?.forEachIndexed{ index, t ->
                if(accountCurrency == t){
                    itemView.nameSpinner.setSelection(index)
                }
            }
        }
    }
}
