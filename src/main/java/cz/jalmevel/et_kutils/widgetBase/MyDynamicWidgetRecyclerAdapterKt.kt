/*
 * Filters the adapter by encoding the criteria with getFilterString and passing them to its
 * filter, which runs asynchronously.
 */
@file:JvmName("MyDynamicWidgetRecyclerAdapterKt")

package cz.jalmevel.et_kutils.widgetBase

fun MyDynamicWidgetRecyclerAdapter.ETFilter(
    searchText: String? = null,
    firstLetters: String? = null,
    groups: ArrayList<String>? = null
) {
    val filterString = MyDynamicWidgetRecyclerAdapter.CustomFilter.getFilterString(searchText, firstLetters, groups)
    getFilter().filter(filterString)
}
