/*
 * Shows one section's items fetched from the editor endpoint by the section's slug, plus a
 * floating add button that opens the editor item screen. When the controls include a slug control,
 * handleControls starts a fetch at once and hooks up swipe-to-refresh, and onResume fetches again.
 * Each successful fetch replaces sectionsLoaded in the shared view model and creates the button if
 * it is missing. The button lives in the activity's coordinator layout, so it is hidden on pause,
 * shown on resume and removed on destroy.
 */
package cz.jalmevel.cityguide.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ControlFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorItemResponse
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.extractCategories
import cz.jalmevel.cityguide.utils.extractDefaultItemType
import cz.jalmevel.cityguide.utils.extractSlug
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A list fragment to show editor's data.
 */
class ListEditorFragmentFinal : ListFragmentFinal() {

    companion object {

        /**
         * Gets new instance of the editor's list fragment.
         */
        fun newInstance(section: SectionBrief?) : ListEditorFragmentFinal {
            val leff = ListEditorFragmentFinal()

            section?.let {
                // A null section leaves arguments unset rather than storing a null value.
                leff.arguments = bundleOf("BUNDLE_KEY_SECTION" to it)
            }

            return leff
        }
    }

    // floating action button is created only for one (first) section
    var fab: FloatingActionButton? = null

    /**
     * Points the base list at sectionsLoaded, so whatever refreshBasedOnSlug stores there is what
     * gets displayed.
     */
    override val sectionsLiveData: MutableLiveData<List<SectionFull>> get() = sectionViewModel.sectionsLoaded

    /**
     * If slug for editor is provided we can refresh list of items on refresh
     */
    override fun handleControls(controls: List<ControlFull>) {
        super.handleControls(controls)

        // Only the presence of a SECTION_SLUG control matters here; the slug itself is read later
        // from section.extractSlug().
        controls.firstOrNull { it.type == ControlType.SECTION_SLUG.value }?.let {
            prepareUpdateBasedOnSlug()
        }
    }

    /**
     * Sets refresh layout for fragment to refresh items for this editor based on the slug.
     */
    private fun prepareUpdateBasedOnSlug() {
        // refresh immediately
        refreshBasedOnSlug()

        w.swipeToRefresh {
            refreshBasedOnSlug()
        }
    }

    /**
     * Refreshes items based on slug param in the current screen's controls.
     */
    private fun refreshBasedOnSlug() {
        // The spinner is shown for every fetch, including the first load and onResume, and is
        // cleared at the end of the handler whatever the outcome.
        w.swipeLayout?.isRefreshing = true

        val slug = section.extractSlug()
        var itemResponse = CityguideClient.editorInstance.getItems(slug, OneSignalUtils.id)
        itemResponse.observeOnce(object : Observer<ApiResponse<EditorItemResponse>> {
            override fun onChanged(response: ApiResponse<EditorItemResponse>) {
                if (response is ApiSuccessResponse) {
                    // SuccessResponse
                    val body = response.body
                    if (body.errorCode == null) {
                        // all ok
                        val sectionFull = SectionFull.fromBrief(section)
                        // Null entries and items whose toItemFull returns null are dropped, and
                        // null items give an empty list, so a successful but empty reply clears
                        // the screen.
                        sectionFull.items = body.items?.mapNotNull { it?.toItemFull(section) } ?: listOf()
                        // Replaces the whole list with a single section rather than appending to
                        // it.
                        sectionViewModel.sectionsLoaded.value = listOf(sectionFull)
                        // The button is only created on the first success, so its click handler
                        // keeps the sectionFull from that first response.
                        addFab(sectionFull)
                    } else {
                        // server error
                        toast("Nepoda\u0159ilo se na\u010d\u00edst data")
                    }
                } else {
                    // error
                    toast("Nepoda\u0159ilo se na\u010d\u00edst data")
                }

                // Runs after both the success and error branches, posted to the main dispatcher.
                GlobalScope.launch(Dispatchers.Main) { w.swipeLayout?.isRefreshing = false }
            }
        })
    }

    override fun onDestroy() {
        // The button is a child of the activity's coordinator, not of this fragment's view, so it
        // has to be removed explicitly or it would stay on screen.
        fab?.let { fab ->
            (fab.parent as? ViewGroup)?.removeView(fab)
        }
        fab = null

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        fab?.let { fab ->
            fab.visible(false)
        }
    }

    override fun onResume() {
        super.onResume()

        fab?.let { fab ->
            fab.visible(true)
        }

        // Refetches on every resume, even when handleControls found no slug control.
        refreshBasedOnSlug()
    }

    /**
     * Adds floating action button into the coordinator layout.
     *
     * @param [section] section preferably with default item type provided
     */
    fun addFab(section: SectionBrief) {
        // The null check keeps one button per fragment; onDestroy resets it to null.
        if (fab == null) {
            val coordinatorLayout = requireActivity().findViewById<CoordinatorLayout>(R.id.coordinator)
            // Inflated with the coordinator as parent so it gets the coordinator's layout params,
            // but not attached until addView below.
            fab = (LayoutInflater.from(context).inflate(R.layout.layout_fab_add, coordinatorLayout, false) as FloatingActionButton).also {
                it.setOnClickListener {
                    navigator?.navigateToEditorItemFragment(section.extractDefaultItemType(), section.extractSlug(), section.extractCategories())
                }

                coordinatorLayout.addView(it)
            }
        }
    }

}
