/*
 * Builds a detail screen for a set of container types. newInstance stores a title and a list of
 * ContainerType in the fragment's arguments. showData later reads both back and builds a widget
 * list: a large title, a separator, a header with no bottom padding, and a ContainnerWidget. The
 * whole list is passed to the adapter in one updateData call.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.ContainerType
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.cityguide.widget.ContainnerWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class ContainerDetailFragment: BaseDynamicWidgetFragmentV2() {

    companion object {
        /**
         * The keys used here must match the ones read in showData, or the title and list come back
         * missing.
         */
        fun newInstance(title: String, containerTypes: ArrayList<ContainerType>): ContainerDetailFragment {
            return ContainerDetailFragment().also { f -> f.arguments = Bundle().also { it.putString(BUNDLE_TITLE, title); it.putSerializable(BUNDLE_CONTAINER_TYPES, containerTypes) }}
        }

        const val BUNDLE_TITLE = "BUNDLE_TITLE"
        const val BUNDLE_CONTAINER_TYPES = "BUNDLE_CONTAINER_TYPES"
    }

    /**
     * Left empty, so this screen does no navigation setup of its own.
     */
    override fun prepareNavigation(activity: FragmentActivity) { }

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        // A missing title argument falls back to an empty string. The text size is the
        // text_bigger2 dimension in pixels.
        model.add(TextWidget().also { it.setText(arguments?.getString(BUNDLE_TITLE) ?: ""); it.setTextSizePx(etDimen(it, R.dimen.text_bigger2)) })
        model.add(W.separatorWidget())
        model.add(W.detailHeaderWidget(R.string.container_types).also { it.setPaddingBottomPx(0) })
        // The list is read back with the same key it was stored under in newInstance.
        model.add(ContainnerWidget().also { it.containerTypes = (arguments?.getSerializable(BUNDLE_CONTAINER_TYPES) as ArrayList<ContainerType>) })
        w.getAdapter()?.updateData(model)
    }
}
