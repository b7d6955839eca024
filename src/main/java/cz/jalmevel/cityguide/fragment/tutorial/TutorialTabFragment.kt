/*
 * Hosts the onboarding flow: a ViewPager holds one TutorialFragment per entry of
 * c.onBoardingPages, with a TabLayout linked as the page indicator. The main button moves to the
 * next page, or goes to the dashboard on the last page. setButtonText relabels it on every page
 * selection. The skip button always goes to the dashboard. Top spacing is taken from the display
 * cutout or status bar so that content sits below it.
 */
package cz.jalmevel.cityguide.fragment.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.dp

class TutorialTabFragment : BaseFragment() {
    companion object {
        fun newInstance(): TutorialTabFragment {
            val fragment = TutorialTabFragment()

            return fragment
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.hideToolbar()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tutorial, container, false)
    }

    /**
     * The adapter is kept on the fragment and built only once, so a recreated view reuses the same
     * page fragments.
     */
    var viewPagerAdapter: TutorialTabFragmentPagerAdapter? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Example: with 3 pages and currentItem 2, 2+1 equals 3, so the dashboard opens. Otherwise
        // the pager scrolls smoothly to the next page. With a null adapter the comparison is never
        // true, so the button only advances.
        requireView().findViewById<AppCompatButton>(R.id.button).setOnClickListener {
            if (viewPagerAdapter?.count == requireView().findViewById<ViewPager>(R.id.viewPager).currentItem + 1) {
                navigator?.navigateToDashboard()
            } else {
                requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(requireView().findViewById<ViewPager>(R.id.viewPager).currentItem + 1, true)
            }
        }

        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Only the selected position matters, to keep the button label in step with the page.
            override fun onPageSelected(position: Int) {
                setButtonText()
            }
        })


        if (viewPagerAdapter == null) {
            val fragments = ArrayList<BaseFragment>()
            // When the page list is null, the adapter gets an empty list.
            c.onBoardingPages?.forEach {
                fragments.add(TutorialFragment.newInstance(
                    title = it.title,
                    text = it.text,
                    imageResName = it.imageUrl,
                    notification = it.notification
                ))
            }

            viewPagerAdapter = TutorialTabFragmentPagerAdapter(childFragmentManager, fragments)
        }

        // The cutout inset is used when the host is MainActivity and the inset is non-zero.
        // Otherwise the status bar height is used.
        var inset = (getActivity() as? MainActivity)?.cutoutInset ?: 0

        if (inset == 0) {
            inset = DisplayUtils.getStatusBarHeight(appContext)
        }

        // The margin is changed on the existing params object. If the skip button's params are not
        // FrameLayout params, the cast gives null and no margin is set.
        val lp = requireView().findViewById<AppCompatButton>(R.id.skipButton).layoutParams as? FrameLayout.LayoutParams
        lp?.topMargin = inset + 16.dp

        // Top padding on the pager pushes every page below the cutout or status bar.
        requireView().findViewById<ViewPager>(R.id.viewPager).setPadding(0, inset, 0, 0)

        requireView().findViewById<ViewPager>(R.id.viewPager)?.adapter = viewPagerAdapter
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))

        // This sets the label for the page shown at start, before any selection callback has
        // fired.
        setButtonText()

        requireView().findViewById<AppCompatButton>(R.id.skipButton)?.setOnClickListener {
            navigator?.navigateToDashboard()
        }
    }

    /**
     * getItem returns the instances built in advance from the list instead of creating new
     * fragments per position.
     */
    class TutorialTabFragmentPagerAdapter(
        fragmentManager: FragmentManager,
        private val fragments: List<BaseFragment>
    ) : FragmentStatePagerAdapter(fragmentManager) {
        override fun getCount(): Int = fragments.size

        override fun getItem(position: Int): BaseFragment = fragments[position]
    }

    /**
     * This uses the same last-page test as the main button, so the label matches what a click will
     * do: one label on the final page, the other on the rest.
     */
    fun setButtonText() {
        requireView().findViewById<AppCompatButton>(R.id.button).text = if (viewPagerAdapter?.count == requireView().findViewById<ViewPager>(R.id.viewPager).currentItem + 1) {
            "Začít"
        } else {
            "Další"
        }
    }
}
