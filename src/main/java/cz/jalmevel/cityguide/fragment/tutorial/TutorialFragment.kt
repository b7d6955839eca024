/*
 * Shows a single tutorial page as a list of widgets, built from the arguments that newInstance
 * stores in the fragment's Bundle. When the provider w loads data, it calls showData. showData
 * reads the arguments back and picks one of four layouts: notification, text only, image, or title
 * only. It then pushes the model to w's adapter. In notification mode, addNotification finishes
 * the model later. Each time the repository's LiveData emits, it appends per-category widgets and
 * a spacer to that same model and pushes it again.
 */
package cz.jalmevel.cityguide.fragment.tutorial

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.cityguide.utils.NotificationUtils
import cz.jalmevel.cityguide.widget.TutorialImageWidget
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class TutorialFragment : BaseDynamicWidgetFragmentV2() {
    companion object {
        const val BUNDLE_TITLE = "BUNDLE_TITLE"
        const val BUNDLE_TEXT = "BUNDLE_TEXT"
        const val BUNDLE_IMAGE_RES_NAME = "BUNDLE_IMAGE_RES_NAME"
        const val BUNDLE_NOTIFICATION = "BUNDLE_NOTIFICATION"
        /**
         * Only non-null strings are put into the Bundle, so a missing title, text or image reads
         * back as null in showData. The notification flag is always stored.
         */
        fun newInstance(
            title: String? = null,
            text: String? = null,
            imageResName: String? = null,
            notification: Boolean = false
        ): TutorialFragment {
            val fragment = TutorialFragment()

            val args = Bundle()

            if (title != null) {
                args.putString(BUNDLE_TITLE, title)
            }
            args.putBoolean(BUNDLE_NOTIFICATION, notification)
            if (text != null) {
                args.putString(BUNDLE_TEXT, text)
            }

            if (imageResName != null) {
                args.putString(BUNDLE_IMAGE_RES_NAME, imageResName)
            }

            fragment.arguments = args

            return fragment
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {

    }

    /**
     * The adapter is built with activity!!, so createAdapter must only run while the fragment is
     * attached to an activity.
     */
    override val w: BaseWidgetProvider2 =
        object : BaseWidgetProvider2() {
            override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
                return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
            }

            override fun initAdditional() {
                super.initAdditional()

                scrollBarHeight = 0.dp
            }

            // No remote fetch happens here: after the base load, the content comes entirely from
            // the fragment arguments through showData.
            override fun loadData() {
                super.loadData()

                showData()
            }
        }

    /**
     * Example: with notification false, imageResName null and text "Hi", the text-only branch
     * runs. It adds an optional bold title, then the centred text with weight 1, then a 140dp
     * spacer.
     */
    override fun showData() {
        super.showData()

        val title = arguments?.getString(BUNDLE_TITLE)
        val text = arguments?.getString(BUNDLE_TEXT)
        val imageResName = arguments?.getString(BUNDLE_IMAGE_RES_NAME)
        // This is Boolean? because arguments may be null, so the check below uses == true and
        // treats a missing flag as false.
        val notification = arguments?.getBoolean(BUNDLE_NOTIFICATION)

        val data = MyDynamicWidgetListModel()

        // In this branch, title and text keep their default gravity, and no trailing spacer is
        // added here: addNotification appends one after the LiveData emits.
        if (notification == true) {
            if (title != null) {
                data.add(TextWidget().also {
                    it.paddingTopPx = 32.dp

                    it.typeface = Typeface.BOLD
                    it.text = title

                    it.textSizePx = etDimen(it, R.dimen.text_bigger)
                })
            }

            if (text != null) {
                data.add(TextWidget().also {
                    it.text = text

                    it.textSizePx = etDimen(it, R.dimen.text_normal)
                })
            }

            addNotification(data)
        } else {
            // The text-only layout is chosen only when there is text and no image name.
            if (imageResName == null && text != null) {
                if (title != null) {
                    data.add(TextWidget().also {
                        it.paddingTopPx = 32.dp

                        it.gravity = Gravity.CENTER
                        it.typeface = Typeface.BOLD
                        it.text = title

                        it.textSizePx = etDimen(it, R.dimen.text_bigger)
                    })
                }

                data.add(TextWidget().also {
                    it.text = text

                    it.gravity = Gravity.CENTER

                    it.textSizePx = etDimen(it, R.dimen.text_normal)

                    it.weight = 1
                })

                data.add(SpaceWidget().also {
                    it.heightPx = 140.dp
                })
            } else if (imageResName != null) {
                if (title != null) {
                    data.add(TextWidget().also {
                        it.paddingTopPx = 32.dp

                        it.gravity = Gravity.CENTER
                        it.typeface = Typeface.BOLD
                        it.text = title

                        it.textSizePx = etDimen(it, R.dimen.text_bigger)
                    })
                }

                data.add(TutorialImageWidget().also {
                    it.icon = Icon(imageResName)
                    it.text = text

                    it.weight = 1
                })

                data.add(SpaceWidget().also {
                    it.heightPx = 140.dp
                })
            } else {
                data.add(TextWidget().also {
                    it.paddingTopPx = 32.dp

                    it.gravity = Gravity.CENTER
                    it.typeface = Typeface.BOLD
                    it.text = title ?: ""

                    it.textSizePx = etDimen(it, R.dimen.text_bigger)
                })
            }
        }

        // If the adapter has not been created yet, the safe call skips the update.
        w.adapter?.updateData(data)
    }

    /**
     * The observer is tied to this fragment's lifecycle. On every emission it walks all category
     * entries, appends to the same model that was passed in, and re-sends that model to the
     * adapter.
     */
    fun addNotification(model: MyDynamicWidgetListModel) {
        val repo = CityguidePreparatorRepository()

        repo.updateContentUrlLiveData.observe(this, object: Observer<String?> {
            override fun onChanged(updateUrl: String?) {
                // An entry whose value is not a Map yields a null map, which is still passed on to
                // the handler for its key.
                c.settingsCategories.map.forEach { (k, v) ->
                    val map = v as? Map<String, String>

                    // Only these two keys add anything, and any other category key is ignored.
                    when (k) {
                        "notifikace" -> addNotifications(model, map)
                        "notifikace_pisek" -> addNotificationsPisek(model, map)
                    }
                }

                model.add(SpaceWidget().also {
                    it.heightPx = 140.dp
                })

                w.adapter?.updateData(model)
            }
        })
    }

    private fun addNotificationsPisek(
        data: MyDynamicWidgetListModel,
        map: Map<String, String>?
    ) {
        // No widgets are added for this category.
    }

    /**
     * activity is null once the fragment is detached, and then no notification widgets are added.
     */
    private fun addNotifications(
        data: MyDynamicWidgetListModel,
        map: Map<String, String>?
    ) {
        val activity = this.activity
        if (activity != null) {
            NotificationUtils.addNotifications(data, map, activity, sectionColor)
        }
    }
}
