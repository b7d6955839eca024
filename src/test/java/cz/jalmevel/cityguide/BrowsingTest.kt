/*
 * Drives MainActivity under Robolectric through the sample city that AppStart serves. Each test
 * taps dashboard tiles and list rows by their titles, then waits until the expected fragment and
 * widgets are on screen. The companion's extensions carry every test: tapTile and tapRow find a
 * widget by its title and call its click listener directly with the current screen's view. await
 * polls AppStart.waitFor until screen() is the wanted fragment type and an optional condition
 * holds, then returns it. The tests then check row titles, shown texts, started intents or the
 * requests the mock server received.
 */
package cz.jalmevel.cityguide

import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.exoplayer2.ui.PlayerView
import cz.jalmevel.cityguide.AppStart.screen
import cz.jalmevel.cityguide.AppStart.texts
import cz.jalmevel.cityguide.AppStart.widgets
import cz.jalmevel.cityguide.fragment.AboutFragment
import cz.jalmevel.cityguide.fragment.DeeplinkDemoFragment
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.FavoriteFragment
import cz.jalmevel.cityguide.fragment.PinpointFragment
import cz.jalmevel.cityguide.fragment.PureBlockFragment
import cz.jalmevel.cityguide.fragment.SearchListFragment
import cz.jalmevel.cityguide.fragment.SectionViewPagerFragment
import cz.jalmevel.cityguide.fragment.VideoFragment
import cz.jalmevel.cityguide.widget.BasicButtonWidget
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetHeader
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.SearchWidget
import cz.jalmevel.cityguide.widget.WeatherWidget
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.pdf.PdfDetailApi21Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Browsing the sample city: from a dashboard tile through lists and details to what
 * the user sees or which app is started.
 */
@RunWith(RobolectricTestRunner::class)
class BrowsingTest {

    @Test
    fun newsRowOpensTheCarouselAtThatItem() {
        val a = AppStart.launch()
        a.tapTile("Zprávy")
        a.tapRow("Nový jízdní řád")
        val pager = a.await<SectionViewPagerFragment>().requireView().findViewById<ViewPager2>(R.id.pager)
        // The wait needs both the page index and the page's text, so it passes only when the
        // carousel both sits on index 1 and shows the tapped item there.
        AppStart.waitFor({ "page ${pager.currentItem}: ${texts(pager)}" }) { pager.currentItem == 1 && "Nový jízdní řád" in texts(pager) }
    }

    @Test
    fun detailImageOpensTheGallery() {
        val a = AppStart.launch()
        a.tapTile("Aktuality")
        a.tapRow("Oprava náměstí začne v březnu")
        // The wait is for an image widget, not just for the fragment, because the click below
        // needs that widget to be present.
        a.await<DetailFragment> { it.widgets().any { w -> w is ImageWidget } }
        // Calls the widget's listener directly, so no layout or scrolling is needed; the view
        // passed is the screen's root view.
        a.widgets().first { it is ImageWidget }.onClickListener!!.onClick(a.screen()!!.view)
        a.await<PhotoPagerFragment>()
    }

    @Test
    fun searchListsItemsWhoseNormalizedTitleMatches() {
        val a = AppStart.launch()
        a.tapTile("Hledat")
        // The SearchWidget counts as ready only once lastHolder is set, because the EditText is
        // reached through that holder; the let drops the fragment and keeps the widget.
        val search = a.await<SearchListFragment> { it.widgets().any { w -> w is SearchWidget && w.lastHolder != null } }
            .let { a.widgets().filterIsInstance<SearchWidget>().first() }
        // The query is uppercase and has no diacritics, so a match on "Nové hřiště v parku" shows
        // that titles are normalized before they are compared.
        search.lastHolder!!.itemView.findViewById<EditText>(R.id.editSearch).setText("HRISTE")
        AppStart.waitFor({ "rows ${a.rowTitles()}" }) { a.rowTitles() == listOf("Nové hřiště v parku") }
    }

    @Test
    fun favouriteToggledInDetailShowsOnTheNoticeboardAndInFavourites() {
        val a = AppStart.launch()
        a.tapTile("Aktuality")
        a.tapRow("Oprava náměstí začne v březnu")
        val detail = a.await<DetailFragment> { it.widgets().isNotEmpty() }
        // The favourite action is found by its title, because its item id isn't known here;
        // clickMenuItem then goes through the activity's own menu handling.
        val fav = (0 until detail.menu!!.size()).map { detail.menu!!.getItem(it) }.first { it.title == a.getString(R.string.favourite) }
        shadowOf(a).clickMenuItem(fav.itemId)
        // Pops the whole back stack (a null name with POP_BACK_STACK_INCLUSIVE), so the dashboard
        // is back before tapTile runs.
        a.supportFragmentManager.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        a.tapTile("Nástěnka")
        a.await<PinpointFragment> { "Oprava náměstí začne v březnu" in it.rowTitles() }
        // The favourites header's right action opens FavoriteFragment, which must then list
        // exactly the item toggled above.
        a.widgets().filterIsInstance<ListItemWidgetHeader>().first { it.text == a.getString(R.string.favourite) }.rightClick!!()
        a.await<FavoriteFragment> { it.rowTitles() == listOf("Oprava náměstí začne v březnu") }
    }

    @Test
    fun noticeboardShowsNewsAndNextEvents() {
        val a = AppStart.launch()
        a.tapTile("Nástěnka")
        a.await<PinpointFragment> { it.rowTitles().isNotEmpty() }
        // Two news rows come first and the event follows them, in this exact order.
        assertEquals(listOf("Uzavírka mostu", "Nový jízdní řád", "Adventní koncert"), a.rowTitles())
        assertTrue(a.widgets().any { it is TextWidget && it.text == a.getString(R.string.unavailable_favourites) })
        // "Zobrazit vše" opens the section that holds the news
        a.widgets().filterIsInstance<ListItemWidgetHeader>().first { it.text == a.getString(R.string.latest_news) }.rightClick!!()
        // Passes once the screen has left the noticeboard and lists only the two news rows, which
        // shows the event isn't part of that section.
        a.await<Fragment> { it.screen() !is PinpointFragment && it.rowTitles() == listOf("Uzavírka mostu", "Nový jízdní řád") }
    }

    @Test
    fun noticeboardShowsTheFiveDayForecastOfTheCity() {
        val a = AppStart.launch()
        a.tapTile("Nástěnka")
        // Kept as a lambda so that each poll reads the current widgets and the response they hold
        // at that moment.
        val weather = { a.widgets().filterIsInstance<WeatherWidget>().firstOrNull()?.weatherResponse }
        a.await<PinpointFragment> { weather() != null }
        assertEquals(5, weather()!!.list!!.size)
        // The last forecast request sent to AppStart.server shows which coordinates the app asked
        // for.
        val asked = AppStart.server.requests.last { it.path.endsWith("/forecast/daily") }
        assertEquals(listOf(c.defaultLocation.lat.toString(), c.defaultLocation.lng.toString()), listOf(asked.param("lat"), asked.param("lon")))
    }

    @Test
    fun textPageRendersTheHtmlBlocks() {
        val a = AppStart.launch()
        a.tapTile("Historie města")
        a.await<PureBlockFragment> { texts(it.screen()?.view).containsAll(listOf("Založení", "hrad", "most")) }
    }

    @Test
    fun aboutShowsTheAppText() {
        val a = AppStart.launch()
        a.tapTile("O aplikaci")
        a.await<AboutFragment> { texts(it.screen()?.view).contains(a.getString(R.string.about_title)) }
    }

    @Test
    fun videoSectionPlaysTheUrlOfItsScheme() {
        val a = AppStart.launch()
        a.tapTile("Video")
        val player = a.await<VideoFragment>().requireView().findViewById<PlayerView>(R.id.video_view).player!!
        // Only the URI of the media item handed to the player is compared, so nothing needs to
        // play.
        assertEquals("https://app.city.example/files/video.m3u8", player.currentMediaItem?.playbackProperties?.uri.toString())
    }

    @Test
    fun socialLinksDemoOpensTheFacebookPage() {
        val a = AppStart.launch()
        a.tapTile("Sociální sítě")
        a.await<DeeplinkDemoFragment> { it.widgets().isNotEmpty() }
        a.widgets().filterIsInstance<BasicButtonWidget>().first { it.title == a.getString(R.string.facebook_page) }
            .onClickListener!!.onClick(a.screen()!!.view)
        val sent = shadowOf(a).nextStartedActivity
        // The message includes the intent and its data, so a failure shows what was started; the
        // check only looks for that number in the data string.
        assertTrue("$sent ${sent?.data}", sent.dataString.orEmpty().contains("5550296508"))
    }

    @Test
    fun attachmentOfAnItemOpensThePdf() {
        val a = AppStart.launch()
        a.tapTile("Úřad")
        a.tapRow("Odbory")
        a.tapRow("Odbor dopravy")
        a.await<DetailFragment> { it.widgets().any { w -> w is BasicButtonWidget && w.title == "Ceník poplatků" } }
        // Clicks the button, then drains every activity started on the application and is true if
        // any of them is PdfDetailApi21Activity. Draining the queue also means the next call sees
        // only its own intents.
        fun readerOpensFor(title: String): Boolean {
            a.widgets().filterIsInstance<BasicButtonWidget>().first { it.title == title }.onClickListener!!.onClick(a.screen()!!.view)
            return generateSequence { shadowOf(a.application).nextStartedActivity }.any { it.component?.className == PdfDetailApi21Activity::class.java.name }
        }
        assertTrue(readerOpensFor("Ceník poplatků"))
        // the import stored the served PDF itself; an attachment the server lacks (a 404) isn't stored, so it opens nothing
        assertTrue(PreparatorUtils.getLocalFileFromPath("https://app.city.example/files/cenik.pdf")!!.readText().startsWith("%PDF"))
        assertFalse(readerOpensFor("Výroční zpráva"))
    }

    companion object {
        /**
         * Titles of the ListItemWidgetV2 rows currently on screen, in the order of the widget
         * list.
         */
        fun MainActivity.rowTitles() = widgets().filterIsInstance<ListItemWidgetV2>().map { it.titleText }

        fun MainActivity.tapTile(title: String) {
            // Waits for dashboard tiles first; if no tile has that section title, first throws.
            await<Fragment> { it.widgets().any { w -> w is BasicDashboardWidget } }
            widgets().filterIsInstance<BasicDashboardWidget>().first { it.section.title == title }.onClickListener!!.onClick(screen()!!.view)
        }

        /** Waits for a list row titled [title] and taps it. */
        fun MainActivity.tapRow(title: String) {
            // The first lambda only builds the timeout message, showing the screen and its current
            // rows.
            AppStart.waitFor({ "screen ${screen()} rows ${rowTitles()}" }) { title in rowTitles() }
            widgets().filterIsInstance<ListItemWidgetV2>().first { it.titleText == title }.onClickListener!!.onClick(screen()!!.view)
        }

        /**
         * cond is crossinline because it runs inside the lambda passed to waitFor. The reified F
         * lets `screen() is F` check the type at run time, and the cast afterwards relies on
         * waitFor having seen that check pass.
         */
        inline fun <reified F : Fragment> MainActivity.await(crossinline cond: (MainActivity) -> Boolean = { true }): F {
            AppStart.waitFor({ "screen ${screen()} shows ${texts(screen()?.view)}" }) { screen() is F && cond(this) }
            return screen() as F
        }
    }
}
