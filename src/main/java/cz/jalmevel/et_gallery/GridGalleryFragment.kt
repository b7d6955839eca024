/*
 * Abstract grid gallery base that replaces the base fragment's view creation so its list is laid
 * out as a grid. onCreateView inflates the layout and finds the list view. It then calls
 * initAdditional, where subclasses can set spanCount and padding, and only afterwards applies
 * those values.
 */
package cz.jalmevel.et_gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import cz.jalmevel.et_kutils.view.IndexFastScrollRecyclerView
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

abstract class GridGalleryFragment : MyBaseDynamicWidgetFragment() {

    val photos: ArrayList<PhotoPagerFragment.Photo> = ArrayList()
    /**
     * The number of grid columns, read once in onCreateView, so changing it after the view exists
     * has no effect.
     */
    var spanCount: Int = 2
    var padding: Int = 0

    override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
        return MyDynamicWidgetRecyclerAdapter(
                requireActivity(),
                MyMapperContext())
    }

    /**
     * An empty hook that runs before padding and spanCount are read, so overrides can set both
     * here.
     */
    override fun initAdditional() {
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        val root = inflater.inflate(getFragmentLayoutId(), container, false)
        // Fills the inherited rootView and recyclerView fields that later steps and the base class
        // use.
        rootView = root
        recyclerView = rootView.findViewById<View>(getFragmentMainListId()) as IndexFastScrollRecyclerView
        initAdditional()

        // The same padding is applied to all four sides.
        recyclerView.setPadding(padding, padding, padding, padding)
        layoutManager = GridLayoutManager(activity, spanCount)
        recyclerView.setLayoutManager(layoutManager)
        if (showAlphabetScroller) {
            recyclerView.setAplphabetScroller()
        }

        return rootView
    }
}
