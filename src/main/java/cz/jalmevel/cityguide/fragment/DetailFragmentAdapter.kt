/*
 * Supplies a ViewPager2 with one DetailFragment per entry of items. Each page is built from the
 * item at its position and the owning fragment's sectionColor, which is read at the moment the
 * page is created.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import cz.jalmevel.cityguide.model.ItemFull

/**
 * Pager adapter with one detail page per item, tinted with the owning fragment's section colour.
 */
class DetailFragmentAdapter(
    private val fragment: BaseFragment,
    private val items: List<ItemFull>
) : FragmentStateAdapter(fragment) {

    /**
     * The page count follows the list given at construction; the adapter never changes it.
     */
    override fun getItemCount(): Int = items.size

    override fun createFragment(position: Int): Fragment =
        DetailFragment.newInstance(item = items[position], sectionColor = fragment.sectionColor)
}
