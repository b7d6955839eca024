/*
 * Builds a screen of five buttons, each opening a fixed social-network page, group, profile or
 * channel through a deeplink class. onCreate stores the localized section title, prepareNavigation
 * puts that title in the toolbar with a back arrow, and showData fills a widget list model and
 * passes it to the adapter in one update.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.deeplinks.FacebookGroupLink
import cz.jalmevel.et_kutils.deeplinks.FacebookPageLink
import cz.jalmevel.et_kutils.deeplinks.InstagramProfileLink
import cz.jalmevel.et_kutils.deeplinks.TwitterUserLink
import cz.jalmevel.et_kutils.deeplinks.YoutubeChannelLink
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

class DeeplinkDemoFragment : SectionWidgetFragment() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The title is stored here so prepareNavigation can pass it to the toolbar.
    sectionTitle = getString(R.string.about_application)
  }

  override fun prepareNavigation(activity: FragmentActivity) {
    super.prepareNavigation(activity)
    (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
    (activity as MainActivity).handleBottomNavigation(false)
  }

  override fun showData() {
    val model = MyDynamicWidgetListModel()
    // When the fragment is detached, activity is null, and the early return means no model is
    // built or sent.
    val fragmentActivity = activity ?: return

    // Each button takes its title from string resources and creates its link only when tapped,
    // then opens it on the activity captured above.
    model.add(W.basicButtonWidget().apply {
      this.title = appContext.getString(R.string.facebook_page)
      onClickListener = View.OnClickListener {
        FacebookPageLink("5550296508").openOn(fragmentActivity)
      }
    })

    model.add(W.basicButtonWidget().apply {
      this.title = appContext.getString(R.string.facebook_group)
      onClickListener = View.OnClickListener {
        FacebookGroupLink("520031354796965").openOn(fragmentActivity)
      }
    })

    model.add(W.basicButtonWidget().apply {
      this.title = appContext.getString(R.string.instagram)
      onClickListener = View.OnClickListener {
        InstagramProfileLink("instagram").openOn(fragmentActivity)
      }
    })

    model.add(W.basicButtonWidget().apply {
      this.title = appContext.getString(R.string.youtube)
      onClickListener = View.OnClickListener {
        YoutubeChannelLink("UCnK9PxMozTYs8ELOvgMNKFA").openOn(fragmentActivity)
      }
    })

    model.add(W.basicButtonWidget().apply {
      this.title = appContext.getString(R.string.twitter)
      onClickListener = View.OnClickListener {
        TwitterUserLink("nuclearblasteu").openOn(fragmentActivity)
      }
    })

    // The safe call skips the update entirely when no adapter is set.
    w.adapter?.updateData(model)
  }
}
