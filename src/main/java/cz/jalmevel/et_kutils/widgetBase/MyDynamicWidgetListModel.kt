/*
 * Keeps an ordered, mutable list of dynamic widgets with list-style adding, indexed access, lookup
 * by numeric or string id, and removal. Most removal paths call each removed widget's onRemove,
 * while adds call nothing on the widget. The class iterates over the same list it stores, so one
 * model can be merged into another by iterating it.
 */
package cz.jalmevel.et_kutils.widgetBase

import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

class MyDynamicWidgetListModel(
    val items: MutableList<MyDynamicWidget<DynamicViewHolder>> = mutableListOf()
) : Iterable<MyDynamicWidget<DynamicViewHolder>> {

    fun size(): Int = items.size

    val size: Int
        get() = items.size

    fun add(item: MyDynamicWidget<DynamicViewHolder>) {
        items.add(item)
    }

    fun addAll(items: List<MyDynamicWidget<DynamicViewHolder>>) {
        this.items.addAll(items)
    }

    fun addModel(newModel: MyDynamicWidgetListModel) {
        // Copies newModel's widgets in its iteration order, so the same widget objects then sit in
        // both models.
        items.addAll(newModel)
    }

    fun addNotNull(item: MyDynamicWidget<DynamicViewHolder>?) {
        if (item != null) items.add(item)
    }

    fun add(index: Int, item: MyDynamicWidget<DynamicViewHolder>) {
        items.add(index, item)
    }

    operator fun plusAssign(item: MyDynamicWidget<DynamicViewHolder>) {
        items.add(item)
    }

    /**
     * Same as remove(index): the widget gets onRemove.
     */
    fun removeAt(index: Int): MyDynamicWidget<DynamicViewHolder> = remove(index)

    fun remove(index: Int): MyDynamicWidget<DynamicViewHolder> {
        // A bad index throws IndexOutOfBoundsException here, before onRemove can run.
        val item = items.removeAt(index)
        item?.onRemove()
        return item
    }

    /**
     * Tries to remove given widget, on success returns true, else false.
     */
    fun remove(widget: MyDynamicWidget<DynamicViewHolder>?): Boolean {
        val retValue = items.remove(widget)
        widget?.onRemove()
        return retValue
    }

    fun indexOf(widget: MyDynamicWidget<DynamicViewHolder>): Int {
        return items.indexOf(widget)
    }

    operator fun get(index: Int): MyDynamicWidget<DynamicViewHolder> {
        return items[index]
    }

    fun getById(id: Long): MyDynamicWidget<DynamicViewHolder>? {
        // If ids repeat, the first widget in list order wins; returns null when none matches.
        return items.firstOrNull { it.id == id }
    }

    fun getByStringId(idStr: String): MyDynamicWidget<DynamicViewHolder>? {
        return items.firstOrNull { it.idString == idStr }
    }

    fun getId(index: Int): Long {
        return get(index).id
    }

    fun getIdOf(widget: MyDynamicWidget<DynamicViewHolder>): Long? {
        // Returns null when the widget is absent; otherwise the id comes from its first occurrence
        // in the list.
        if (items.indexOf(widget) < 0) return null
        return getId(items.indexOf(widget))
    }


    /**
     * Removes all items in list.
     */
    fun clear() {
        // Every widget gets onRemove while the list still holds them all, and only then is the
        // list emptied.
        items.forEach { it.onRemove() }
        items.clear()
    }

    override fun iterator() = items.iterator()
    /**
     * Unlike the other removal methods, this one gives the widgets it drops no onRemove call.
     */
    fun removeAll(predicate: (MyDynamicWidget<DynamicViewHolder>) -> Boolean) {
        items.removeAll { predicate(it) }
    }

}
