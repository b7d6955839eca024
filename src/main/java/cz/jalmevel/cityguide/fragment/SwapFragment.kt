/*
 * Shows a set of BaseFragment pages in a CustomViewPager with swiping turned off, so in this file
 * pages change only through swap(). The page list comes from newInstance, which sets it directly
 * on the instance, or, when that field is still null at prepare() time, from the child fragment
 * manager. The icon drawable strings travel in the arguments bundle and become Icon objects in
 * onCreate. getSwapIcon pairs those icons with the page list by index. prepare() runs from
 * onActivityCreated and wires the adapter only once.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.view.CustomViewPager
import cz.jalmevel.et_kutils.nextOrFirst

/**
 * Swap fragment.
 */
class SwapFragment: BaseFragment(), ISwapFragment {

    /**
     * Inflated on the first onCreateView, then returned by every later call.
     */
    var rootView: View? = null

    /**
     * Non-null means prepare() has already attached this adapter to the pager.
     */
    var viewPagerAdapter: FragmentPagerAdapter? = null
    var fragments: ArrayList<BaseFragment>? = null

    /**
     * Matched to fragments by position, so icon i belongs to page i.
     */
    var swapIcons: ArrayList<Icon> = arrayListOf()

    /**
     * Swap fragments in view pager.
     */
    override fun swap() {
        // The ?. skips nextOrFirst when the pager view is not found.
        requireView().findViewById<CustomViewPager>(R.id.viewPager)?.nextOrFirst()
    }

    /**
     * Get swap icon for fragment.
     * @param [fragment] selected fragment
     * @return swap icon or null
     */
    fun getSwapIcon(fragment: BaseFragment): Icon? {
        // Pages are matched with ==. With fragments [A, B] and one icon, getSwapIcon(B) gets index
        // 1, fails the size check (1 > 1) and returns null.
        fragments?.forEachIndexed { index, item ->
            if (item == fragment && swapIcons.size > index) {
                // This return leaves getSwapIcon itself, because forEachIndexed is inline.
                return swapIcons[index]
            }
        }

        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each string becomes an Icon. A missing key leaves swapIcons empty.
        this.arguments?.getStringArrayList(BUNDLE_SWAP_ICONS)?.let {
            for (item in it) {
                swapIcons.add(Icon(drawable = item))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_swap, container, false)
        }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        prepare()
    }

    /**
     * Prepare swap fragment.
     */
    fun prepare() {
        // If fragments were not saved yet
        if (fragments == null) {
            // Save fragments
            fragments = childFragmentManager.fragments as? ArrayList<BaseFragment>
        }

        // If adapter is not set yet
        if (viewPagerAdapter == null) {
            // A null page list becomes an empty adapter with a count of 0.
            viewPagerAdapter = FragmentPagerAdapter(childFragmentManager, fragments ?: arrayListOf())

            requireView().findViewById<CustomViewPager>(R.id.viewPager).let {
                // Setting the limit to the page count keeps every page loaded. With 3 pages the
                // limit is 3.
                it.offscreenPageLimit = fragments?.size ?: 0

                it.adapter = viewPagerAdapter

                it.setSwipeEnabled(false)
            }
        }
    }

    /**
     * Runs before super while the view still exists, because requireView() would throw after it is
     * torn down.
     */
    override fun onDestroyView() {
        // When view is shut down
        requireView().findViewById<CustomViewPager>(R.id.viewPager).removeAllViews()
        super.onDestroyView()
    }

    /**
     * Pager adapter for swapped fragments.
     */
    class FragmentPagerAdapter(
        fragmentManager: FragmentManager,
        val fragments: ArrayList<BaseFragment>
    ): FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Hands back the stored instances themselves and never creates new ones.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return fragments[position].getSectionTitle()
        }
    }

    companion object {
        const val BUNDLE_SWAP_ICONS = "BUNDLE_SWAP_ICONS"

        /**
         * Get new instance.
         */
        fun newInstance(fragments: ArrayList<BaseFragment>, swapIcons: ArrayList<String>): SwapFragment {
            val myFragment = SwapFragment()

            // This is stored only on the instance, not in the bundle. A system-recreated
            // SwapFragment starts with null here, so prepare() falls back to childFragmentManager.
            myFragment.fragments = fragments

            val args = Bundle()
            args.putStringArrayList(BUNDLE_SWAP_ICONS, swapIcons)
            myFragment.arguments = args

            return myFragment
        }
    }
}
