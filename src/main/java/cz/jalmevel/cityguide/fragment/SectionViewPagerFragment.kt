/*
 * Shows the items of one section as swipeable pages in a ViewPager2, opened at a chosen item.
 * newInstance puts the section and the index of the item with the given guid into the arguments.
 * onViewCreated reads both back, binds a DetailFragmentAdapter over the section items, wires the
 * optional previous/next arrows and jumps to the stored index through moveTo.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager2.widget.ViewPager2

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionFull

class SectionViewPagerFragment : BaseFragment() {

    private lateinit var section: SectionFull
    private lateinit var viewPager: ViewPager2
    private lateinit var detailFragmentAdapter: DetailFragmentAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_section_viewpager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both arguments are read under the keys newInstance writes, so the fragment has to be
        // created through it.
        section = arguments?.getSerializable("BUNDLE_KEY_SECTION") as SectionFull
        detailFragmentAdapter = DetailFragmentAdapter(this, section.items)

        viewPager = view.findViewById(R.id.pager)
        viewPager.adapter = detailFragmentAdapter

        // The arrows are looked up nullably, so a layout without them just gets no listeners.
        view.findViewById<ImageView>(R.id.imgPrev)?.let {
            it.setOnClickListener {
                moveToPrev(viewPager)
            }
        }

        view.findViewById<ImageView>(R.id.imgNext)?.let {
            it.setOnClickListener {
                moveToNext(viewPager)
            }
        }


        val indexOfSelectedItem = (arguments?.getSerializable("BUNDLE_KEY_SECTION_SELECTED_ITEM_POS") as Int)
        // No animation for the initial jump, so the chosen item appears directly.
        moveTo(viewPager, indexOfSelectedItem, smooth = false)
    }

    private fun moveTo(pager: ViewPager2, pos: Int, smooth: Boolean = true) {
        if (pos != pager.currentItem) {
            // Targets outside this range are ignored. For example, -1 from a guid that newInstance
            // could not find leaves the pager on its first page.
            if (pos > 0 && pos < detailFragmentAdapter.itemCount) {
                // Posted so the change runs after the current pass, once the adapter set in
                // onViewCreated is in place.
                pager.post { pager.setCurrentItem(pos, smooth) }
            }
        }
    }

    private fun moveToNext(pager: ViewPager2) {
        pager.currentItem = pager.currentItem + 1
        moveTo(pager, pager.currentItem)
    }

    private fun moveToPrev(pager: ViewPager2) {
        pager.currentItem = pager.currentItem - 1
        moveTo(pager, pager.currentItem)
    }

    companion object {
        fun newInstance(section: SectionFull, itemGuid: Long) =
            SectionViewPagerFragment().apply {
                // indexOfFirst returns -1 when no item has this guid.
                val indexOfSelectedItem = section.items.indexOfFirst { item -> item.guid == itemGuid }
                arguments = Bundle().apply {
                    putSerializable("BUNDLE_KEY_SECTION", section)
                    putSerializable("BUNDLE_KEY_SECTION_SELECTED_ITEM_POS", indexOfSelectedItem)
                }
            }
    }
}
