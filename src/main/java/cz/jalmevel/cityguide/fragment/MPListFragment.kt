/*
 * Shows a list of items loaded through MpItemsViewModel for the slug name passed in the fragment
 * arguments. refresh posts that slug to the view model, and observers on its loading,
 * filteredItems and error data drive the swipe spinner and the rebuilt list. basicConf decides
 * which floating buttons appear, and filterConf installs the filter menu entry. Tapping an item
 * opens its detail, and the add button opens the create screen, going through a login step first
 * when the ADD action requires one.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.MPActionType
import cz.jalmevel.cityguide.model.MPAuthorizationType
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.viewModel.BaseViewModelFactory
import cz.jalmevel.cityguide.viewModel.MpItemsViewModel
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class MPListFragment : SectionWidgetFragment(), MpItemsViewModelInterface {
    /**
     * Built lazily from the IS_USER_LIST argument, which is false when arguments are absent; the
     * factory is only used when the provider has no stored instance for this fragment yet.
     */
    override val mpItemsViewModel: MpItemsViewModel by lazy {
        ViewModelProvider(this, BaseViewModelFactory {
            MpItemsViewModel(arguments?.getBoolean(IS_USER_LIST) ?: false)
        }).get(MpItemsViewModel::class.java)
    }

    /**
     * Kept so that addFab can reuse a button still attached to the layout instead of adding a
     * second copy on each configuration emission.
     */
    var fabAdd: FloatingActionButton? = null
    var fabMyList: FloatingActionButton? = null

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSectionTitle(arguments?.getString(FRAGEMNT_TITLE) ?: "")
        w.swipeToRefresh {
            refresh()
        }
        // The slug is posted before the observers below are registered; postValue hands it to the
        // main thread later rather than setting it immediately.
        refresh()

        // loading and error are nullable, so these observers are skipped when the view model does
        // not provide them.
        mpItemsViewModel.loading?.observe(this, androidx.lifecycle.Observer {
            w.swipeLayout?.isRefreshing = it
        })

        mpItemsViewModel.filteredItems.observe(this, androidx.lifecycle.Observer {
            showData(it)
        })

        mpItemsViewModel.error?.observe(this, androidx.lifecycle.Observer {
            showError()
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Observed with the parent fragment's lifecycle when there is one. With both ADD and
        // MY_LIST present, the add button takes position 0 and the list button position 1; with
        // only MY_LIST it takes position 0.
        mpItemsViewModel.basicConf?.observe(parentFragment ?: this, androidx.lifecycle.Observer {
            if (it?.actionsAvailable?.firstOrNull { it?.actionType == MPActionType.ADD } != null) {
                fabAdd = addFab(requireContext(), fabAdd, 0, this::clickCreateItem, null)
            }

            if (it?.actionsAvailable?.firstOrNull { it?.actionType == MPActionType.MY_LIST } != null) {
                fabMyList = addFab(requireContext(), fabMyList, if (fabAdd != null) 1 else 0, {
                    navigator?.navigate(
                            newInstance(arguments?.getString(SLUGNAME), "Moje ${sectionTitle!!.toLowerCase()}", true)
                    )
                }, R.drawable.icon_list2_00)
            }
        })

        mpItemsViewModel.filterConf?.observe(this, androidx.lifecycle.Observer {
            // Clearing first keeps repeated filterConf emissions from stacking several filter
            // items.
            menu.clear()

            createBadgedMenuItem(appContext.getString(R.string.filter), Icon("assets://filter",
                    appContext.getETColor(R.color.toolbarMenuItemTint)).drawable) {
                showFilterDialog()
            }
        })
    }

    fun showError() {
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        refresh()
    }

    /**
     * A new model is built on every emission, and updateDate is used as the diff hash so that an
     * item reappears as changed when its update date differs. A null or empty list yields a single
     * "no items found" text widget.
     */
    fun showData(list: List<MPItem>?) {
        val model = MyDynamicWidgetListModel()

        list?.forEach {
            val v = W.listItemWidgetFromMpItem(it) {
                navigator?.navigate(MpItemDetailFragment.newInstance(it, mpItemsViewModel.basicConf?.value, mpItemsViewModel.filterConf?.value))
            }
            v.setHashForDiff(it.updateDate)
            model.add(v)
        }

        if (list.isNullOrEmpty()) {
            model.add(W.baseTextWidget(appContext.getString(R.string.no_items_found)))
        }

        w.adapter?.updateDataUsingDiffByIdStr(model)
    }

    private fun showFilterDialog() {
        val fragmentManager = childFragmentManager
        val ft = fragmentManager.beginTransaction()
        // If a dialog with this tag is already shown, no second one is opened.
        val prev = fragmentManager.findFragmentByTag("dialog_mp_filter")
        if (prev != null) {
            return
        }

        val newFragment = MPFilterDialogFragment.newInstance()
        val layoutParams = WindowManager.LayoutParams()

        newFragment.dialog?.window?.let {
            layoutParams.copyFrom(it.attributes)
            // The width is 60 percent of the screen, for example 1080 px gives 648 px; the height
            // follows the content.
            layoutParams.width = (resources.displayMetrics.widthPixels * 0.6).toInt()
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        }

        newFragment.dialog?.window?.attributes = layoutParams

        newFragment.show(ft, "dialog_mp_filter")
    }

    fun refresh() {
        // Nothing is posted when the SLUGNAME argument is missing.
        arguments?.getString(SLUGNAME)?.let {
            mpItemsViewModel.slugname.postValue(it)
        }
    }

    /**
     * Returns fabSource unchanged while it is still a child of the activity's coordinator layout.
     * Otherwise it inflates a new button, adds it anchored bottom right and stacks it by position.
     * The result is null if the inflated view is not a FloatingActionButton.
     */
    fun addFab(context: Context, fabSource: FloatingActionButton?, position: Int = 0, clickFunc: () -> Unit, srcIcon: Int?): FloatingActionButton? {
        var fab = fabSource
        val layout = requireActivity().findViewById<CoordinatorLayout>(cz.jalmevel.et_kutils.R.id.containerCoordinatorLayout)

        // a button that is not attached to the current layout is created again
        if (fab?.parent != layout) {
            fab = null
        }

        if (fab == null) {
            fab = LayoutInflater.from(context).inflate(R.layout.layout_fab_add, null) as? FloatingActionButton
            layout?.addView(fab)
            val params = fab?.layoutParams as? CoordinatorLayout.LayoutParams
            params?.gravity = Gravity.BOTTOM or Gravity.RIGHT

            // Each position step lifts the button 70dp: position 0 sits at 16dp and position 1 at
            // 86dp.
            params?.bottomMargin = 16.dp + position * 70.dp

            params?.rightMargin = DisplayUtils.dpToPx(16f).toInt()
            params?.leftMargin = DisplayUtils.dpToPx(16f).toInt()

            params?.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params?.height = ViewGroup.LayoutParams.WRAP_CONTENT

            srcIcon?.let { fab?.setImageResource(it) }

            fab?.layoutParams = params
            // The click runs the supplied action and then keeps the button visible.
            fab?.setOnClickListener{
                clickFunc()
                fab?.visibility = View.VISIBLE
            }
        }

        return fab
    }

    fun clickCreateItem() {
        // first has no fallback; it relies on an ADD action being present, which holds because
        // this handler is only attached to the button created when ADD exists. LOGIN_REQUIRED
        // passes createItem to FirebaseAuthUtils to run once login is handled.
        if (mpItemsViewModel.basicConf?.value?.actionsAvailable?.first { it?.actionType == MPActionType.ADD }?.authorizationType == MPAuthorizationType.LOGIN_REQUIRED) {
            context?.let {
                FirebaseAuthUtils.showLoginOrDoFunc(it, this::createItem, navigator)
            }
        } else {
            createItem()
        }
    }

    fun createItem() {
        // Nothing happens until filterConf has a value. The new item's title is "Nová " plus the
        // lowercased fragment title.
        mpItemsViewModel.filterConf?.value?.let {
            navigator?.navigate(MpItemCreateFragment.newInstance(
                    it, arguments?.getString(SLUGNAME) ?: "", "Nová ${arguments?.getString(FRAGEMNT_TITLE)?.toLowerCase()}", mpItemsViewModel.basicConf?.value
            ))
        }
    }

    companion object {
        const val SLUGNAME: String = "SLUGNAME"
        const val IS_USER_LIST: String = "IS_USER_LIST"
        const val FRAGEMNT_TITLE: String = "FRAGEMNT_TITLE"

        /**
         * Stores the slug, the user-list flag and the title in the arguments bundle that the view
         * model factory, refresh and the titles read back.
         */
        fun newInstance(slugname: String?, fragmentTitle: String?, isUserList: Boolean = false): MPListFragment {
            val fragment = MPListFragment()

            val bundle = Bundle()
            bundle.putString(SLUGNAME, slugname)
            bundle.putBoolean(IS_USER_LIST, isUserList)
            bundle.putString(FRAGEMNT_TITLE, fragmentTitle)
            fragment.arguments = bundle

            return fragment
        }
    }
}
