/*
 * Shows a list of self-describing widgets in a RecyclerView: each widget builds its own view
 * holder and binds itself. mapperContext turns widget class names into integer view types and back
 * again. Data enters through updateData or updateDataUsingDiff, which set both model (what is
 * displayed) and filtredModel (the source list). CustomFilter reads the list it was created with
 * and publishes its result into model. Fast-scroll sections are derived from each widget's
 * searchText, and drag and swipe events are passed on to an optional delegate.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.SectionIndexer

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import cz.jalmevel.et_kutils.view.IndexFastScrollRecyclerView
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

import java.text.Normalizer

import kotlin.ReplaceWith

import org.json.JSONArray
import org.json.JSONObject

class MyDynamicWidgetRecyclerAdapter(
    context: Context,
    val mapperContext: MyMapperContext
) :
    RecyclerView.Adapter<DynamicViewHolder>(), Filterable, SectionIndexer, SwipeAndDragHelper.SwipeAndDragHelperDelegate {

    private val TAG = MyDynamicWidgetRecyclerAdapter::class.java.simpleName
    protected val context: Context = context.applicationContext
    protected val inflater = LayoutInflater.from(context)!!
    var model: MyDynamicWidgetListModel = MyDynamicWidgetListModel()
    // Java-style getter, for the callers that write getModel().
    @JvmName("model") fun getModel(): MyDynamicWidgetListModel = model
    /**
     * Source list for filtering and for drag moves; after publishResults, model may hold only a
     * filtered subset of it.
     */
    var filtredModel: MyDynamicWidgetListModel = MyDynamicWidgetListModel()
    protected var parameters: Map<String, Any> = HashMap()
    var filter: CustomFilter? = null
    /**
     * Start position of each section returned by getSections, index-aligned with that array; only
     * getSections initialises it, so getPositionForSection must not run first.
     */
    private lateinit var sectionPositions: ArrayList<Int>
    var swipeAndDragHelperDelegate: SwipeAndDragHelper.SwipeAndDragHelperDelegate? = null
    private var touchHelper: ItemTouchHelper? = null

    @Deprecated("Should be only one method", ReplaceWith("updateDataUsingDiff(model)"))
    fun updateDataUsingDiffByIdStr(
        model: MyDynamicWidgetListModel,
    ) {
        updateDataUsingDiff(model)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DynamicViewHolder {
        // Maps the integer view type back to a class name; the first widget of that class in model
        // serves as the factory for the holder, and the exception is thrown when no such widget is
        // present.
        val widgetType = mapperContext.getWidgetClassName(viewType)
        model.forEach { if (it.javaClass.name.equals(widgetType)) {

            Log.i("CREATING", "onCreateViewHolder() for $widgetType")
            return it.getViewHolder(parent)

            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    override fun getItemCount(): Int {
        return model.size
    }

    override fun getItemViewType(position: Int): Int {
        return mapperContext.getViewMapperType(model[position].javaClass.name)
    }

    fun getItemViewTypeForObject(clazz: String): Int {
        return mapperContext.getViewMapperType(clazz)
    }

    fun setNotRecyclableWidgetType(rec: IndexFastScrollRecyclerView?, clazz: String) {
        val type = getItemViewTypeForObject(clazz)
        // With a pool size of zero, holders of this type are discarded instead of being kept for
        // reuse.
        rec?.recycledViewPool?.setMaxRecycledViews(type, 0)
    }

    override fun getItemId(position: Int): Long {
        return model.getId(position).toLong()
    }

    /**
     * Only notifies RecyclerView; the reported index is read from model, so the widget must still
     * be in model when this runs.
     */
    fun removeWidget(widget: MyDynamicWidget<DynamicViewHolder>) {
        val pos = model.indexOf(widget)
        notifyItemRemoved(pos)
    }

    /**
     * Registers the class first so getItemViewType can map it; the widget must already be in model
     * for indexOf to find its position.
     */
    fun addWidget(widget: MyDynamicWidget<DynamicViewHolder>) {
        mapperContext.register(widget.javaClass.name)
        val pos = model.indexOf(widget)
        notifyItemInserted(pos)
    }

    fun changePositonOfWidget() {

    }

    private fun registerWidgetsIfYouNeed() {
        model.forEach {
            mapperContext.register(it.javaClass.name)
        }
    }

    fun updateDataUsingDiff(model: MyDynamicWidgetListModel) {
        // The diff is computed while this.model still holds the old items, so it must run before
        // the clear and refill below.
        val diffRes =
            DiffUtil.calculateDiff(DynamicWidgetDiffUtil.WidgetDiffCallback(this.model.items, model.items))
        // The existing list object is cleared and refilled in place rather than replaced.
        this.model.removeAll { true }
        this.model.addAll(model.items)
        this.filtredModel = model
        // Registration comes before dispatch so that new widget classes have view types before
        // RecyclerView asks for holders.
        registerWidgetsIfYouNeed()
        diffRes.dispatchUpdatesTo(this)
    }

    fun updateData(model: MyDynamicWidgetListModel) {
        // Both fields point to the same object, and everything is redrawn without item animations.
        this.model = model
        this.filtredModel = model
        registerWidgetsIfYouNeed()
        notifyDataSetChanged()
    }

    override fun onViewRecycled(holder: DynamicViewHolder) {
        super.onViewRecycled(holder)
        try {
            // After a data change, layoutPosition may not index the current model; any failure is
            // logged and ignored.
            model.get(holder.layoutPosition)?.onViewRecycled(holder)
        } catch (e: java.lang.Exception) {
            Log.e("onViewRecycled error: ", e.message ?: "")
        }
    }


    fun updateWidget(widget: MyDynamicWidget<*>) {
        val pos = this.model.items.indexOf(widget)
        if (pos != -1) {
            notifyItemChanged(pos)
        }
    }

    override fun onBindViewHolder(holder: DynamicViewHolder, position: Int) {
        val widget = model[position]
        // A fresh delegate is set on each bind because the holder may previously have shown
        // another widget.
        ViewCompat.setAccessibilityDelegate(holder.itemView, EtAccessibilityDelegate(widget))
        // bindDefault runs before the widget's own bind, so the widget-specific binding comes
        // after the shared one.
        widget.bindDefault(holder)
        widget.bind(holder)
        widget.bindItemTouchHelper(holder, touchHelper)
    }

    override fun getFilter(): Filter {
        // Created once on first use and reused afterwards, holding the filtredModel of that
        // moment.
        if(filter == null)
            filter = CustomFilter(filtredModel, this)
        return filter!!
    }

    override fun getSectionForPosition(position: Int): Int {
        return 0
    }

    override fun getSections(): Array<Any> {
        // Widgets with searchText apple, Avocado, Émile, 3D give sections A, E, # and positions 0,
        // 2, 3. First letters are upper-cased and stripped of accents, digits become #, and only
        // the first occurrence of a header records a position. Widgets with an empty searchText
        // add nothing and are not counted by i.
        val sections: ArrayList<Any> = ArrayList<Any>(26)
        sectionPositions = ArrayList<Int>(26)
        var i: Int
        i = 0

        for (widget in model) {
            if (widget.searchText.isNotEmpty()) {
                val section = widget.searchText[0].toUpperCase()
                var sectionNormalized = stripAccents(section.toString())
                if (Character.isDigit(section)) {
                    sectionNormalized = "#"
                }
                val header = sectionNormalized
                if (!sections.contains(header)) {
                    sections.add(header)
                    sectionPositions.add(i)
                }
                i += 1
            }
        }
        return sections.toTypedArray()
    }

    fun stripAccents(s: String): String {
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // then removes, so É becomes E.
        var s = s
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
        s = Regex("\\p{InCombiningDiacriticalMarks}+").replace(s, "")
        return s
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        return sectionPositions[sectionIndex]
    }

    override fun onLastViewMoved(oldPosition: Int, newPosition: Int) {
        swipeAndDragHelperDelegate?.onLastViewMoved(oldPosition, newPosition)
    }

    override fun onViewMoved(oldPosition: Int, newPosition: Int) {
        // Moves the item within filtredModel by removing it and reinserting it at newPosition,
        // then notifies and forwards the move to the delegate.
        val targetW = filtredModel[oldPosition]
        filtredModel.items.removeAt(oldPosition)
        filtredModel.add(newPosition, targetW)
        notifyItemMoved(oldPosition, newPosition)
        swipeAndDragHelperDelegate?.onViewMoved(oldPosition, newPosition)
    }

    override fun onViewSwiped(position: Int) {
        swipeAndDragHelperDelegate?.onViewSwiped(position)
    }

    fun setTouchHelper(touchHelper: ItemTouchHelper) {
        this.touchHelper = touchHelper
    }

    class CustomFilter(
        internal var filterList: MyDynamicWidgetListModel,
        internal var adapter: MyDynamicWidgetRecyclerAdapter
    ) : Filter() {

        companion object{

            /**
             * Builds the constraint string that performFiltering reads; org.json drops a key whose
             * value is null, so absent text arguments are not sent.
             */
            fun getFilterString(
                searchText: String? = null,
                firstLetters: String? = null,
                groups: ArrayList<String>? = null
            ): String{
                val jsonObj = JSONObject()
                jsonObj.put("searchText", searchText)
                jsonObj.put("firstLetters", firstLetters)
                val js = JSONArray(groups)
                jsonObj.put("groups", js)
                return jsonObj.toString()
            }


        }

        // The constraint is the JSON string built by getFilterString
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // Each non-empty criterion filters the whole filterList on its own and overwrites
            // results, so when several are given only the last applies, in the order searchText,
            // firstLetters, groups. Matching ignores case by upper-casing: searchText AB keeps
            // CAB, while firstLetters AB keeps ABC but not CAB.
            val jsonObj = JSONObject(constraint.toString())
            var filtred = false
            var searchText : String? = null
            var firstLetters : String? = null
            var groups : JSONArray? = null
            if(jsonObj.has("searchText")) searchText = jsonObj.getString("searchText")
            if(jsonObj.has("firstLetters")) firstLetters = jsonObj.getString("firstLetters")
            if(jsonObj.has("groups")) groups = jsonObj.getJSONArray("groups")
            val results = FilterResults()
            if(searchText != null && searchText.isNotEmpty()) {
                searchText = searchText.toUpperCase()
                val filteredModel : MyDynamicWidgetListModel = MyDynamicWidgetListModel()
                val size = filterList.size
                for (i in 0 until size) {
                    if (filterList[i].searchText.toUpperCase().contains(searchText)) {
                        filteredModel.add(filterList[i])
                    }
                }
                results.count = filteredModel.size
                results.values = filteredModel
                filtred = true
            }
            if(firstLetters != null && firstLetters.isNotEmpty()) {
                firstLetters = firstLetters.toUpperCase()
                val filteredModel : MyDynamicWidgetListModel = MyDynamicWidgetListModel()
                val size = filterList.size
                for (i in 0 until size) {
                    if (filterList[i].searchText.toUpperCase().startsWith(firstLetters)) {
                        filteredModel.add(filterList[i])
                    }
                }
                results.count = filteredModel.size
                results.values = filteredModel
                filtred = true
            }
            // A widget is kept when any of its groups equals any requested group; the added flag
            // stops it from being appended twice.
            if(groups != null && groups.length() >0){
                val filteredModel : MyDynamicWidgetListModel = MyDynamicWidgetListModel()
                filterList.forEach { widget ->
                    var added = false
                    if(!widget.groups.isEmpty()) {
                        widget.groups.forEach {
                            val widgetGroup = it
                            for(
                                i in 0 until groups.length()
                            ) {
                                val group = groups.getString(i)
                                if (group == widgetGroup && !added) {
                                    filteredModel.add(widget)
                                    added = true
                                }
                            }
                        }
                    }
                }
                results.count = filteredModel.size
                results.values = filteredModel
                filtred = true
            }
            // With no usable criterion, results refer to filterList itself.
            if(!filtred){
                results.count = filterList.size
                results.values = filterList
            }
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Only model changes; filtredModel keeps the source list for the next filtering.
            adapter.model = results.values as MyDynamicWidgetListModel
            adapter.notifyDataSetChanged()
        }

    }

}
