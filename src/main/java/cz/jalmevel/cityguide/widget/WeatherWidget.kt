/*
 * Shows a five-slot daily forecast in a dynamic list widget. bind either fetches weather or
 * redraws from the cached response. getWeather loads data for the default coordinates, switches
 * the progress, refresh and content layouts by load status, and on success stores the response and
 * calls refreshView. refreshView fills each day slot using getImage and getTempText, and tapping
 * the refresh layout repeats the fetch.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.drawable.Drawable

import androidx.lifecycle.Observer

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.WeatherResponse
import cz.jalmevel.cityguide.repository.WeatherRepository
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

import kotlinx.android.synthetic.main.widget_weather.view.*

import java.util.Date

import kotlin.math.roundToInt

class WeatherWidget: MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    /**
     * Cached forecast shared by getWeather, which writes it on success, and refreshView, which
     * reads it; while it is null, bind fetches instead of drawing.
     */
    var weatherResponse: WeatherResponse? = null

    var lastHolder: MyDynamicWidget.DynamicViewHolder? = null

    override val viewLayoutId: Int = R.layout.widget_weather

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        lastHolder = holder
        // A rebound holder reuses the cached response, so a request is made only on the first bind
        // or when the user taps refresh.
        if (weatherResponse == null) {
            getWeather(holder)
        } else {
            refreshView(holder)
        }

        val view = holder.itemView
        // getWeather makes the refresh layout visible only after a non-successful load, so this
        // click serves as a retry.
        view.refreshLayout.setOnClickListener {
            getWeather(holder)
        }
    }

    /**
     * Requests weather and shows exactly one of the progress, refresh or content layouts for each
     * status update.
     */
    fun getWeather(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.let { view ->
            // Loads only when both default coordinates are configured
            lets(c.weatherDefaultLatitude, c.weatherDefaultLongitude) { lat, lon ->
                val data = WeatherRepository().loadWeather(lat, lon)
                // The view's context is cast to MainActivity for the observer; any other context
                // makes this cast throw ClassCastException.
                data.observeOnceWhenFinished( view.context as MainActivity, Observer {
                    when {
                        it.status == Status.LOADING -> {
                            view.progressBarLayout.visible(true)
                            view.refreshLayout.visible(false)
                            view.contentLayout.visible(false)
                        }
                        // Every status other than LOADING and SUCCESS hides the spinner and offers
                        // the refresh layout instead of content.
                        it.status != Status.SUCCESS -> {
                            view.progressBarLayout.visible(false)
                            view.refreshLayout.visible(true)
                            view.contentLayout.visible(false)
                        }
                        else -> {
                            view.progressBarLayout.visible(false)
                            view.refreshLayout.visible(false)
                            view.contentLayout.visible(true)
                            // The response is stored before refreshView runs because refreshView
                            // reads only this field, not the observed value.
                            this.weatherResponse = it.data
                            refreshView(holder)
                        }
                    }
                })
            }
        }
    }

    /**
     * Day labels come from dt, given in seconds and multiplied by 1000 into Date's milliseconds
     * (dt 86400 gives 86,400,000 ms, a missing dt gives 0), formatted with the EE pattern and
     * uppercased.
     */
    fun refreshView(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.let { view->
            weatherResponse?.list?.forEachIndexed { index, day ->
                val date = Date((day.dt?:0L)*1000)
                // Only the first five days have slots; later entries are skipped, and with fewer
                // than five days the remaining slots keep what they showed before.
                when(index) {
                    0 -> {
                        view.day1TextView.text = date.toString("EE").toUpperCase()
                        view.day1ImageView.setImageDrawable(getImage(day.weather?.firstOrNull()?.id))
                        view.temperature1TextView.text = getTempText(day.temp)
                    }
                    1 -> {
                        view.day2TextView.text = date.toString("EE").toUpperCase()
                        view.day2ImageView.setImageDrawable(getImage(day.weather?.firstOrNull()?.id))
                        view.temperature2TextView.text = getTempText(day.temp)
                    }
                    2 -> {
                        view.day3TextView.text = date.toString("EE").toUpperCase()
                        view.day3ImageView.setImageDrawable(getImage(day.weather?.firstOrNull()?.id))
                        view.temperature3TextView.text = getTempText(day.temp)
                    }
                    3 -> {
                        view.day4TextView.text = date.toString("EE").toUpperCase()
                        view.day4ImageView.setImageDrawable(getImage(day.weather?.firstOrNull()?.id))
                        view.temperature4TextView.text = getTempText(day.temp)
                    }
                    4 -> {
                        view.day5TextView.text = date.toString("EE").toUpperCase()
                        view.day5ImageView.setImageDrawable(getImage(day.weather?.firstOrNull()?.id))
                        view.temperature5TextView.text = getTempText(day.temp)
                    }
                }
            }
        }
    }

    /**
     * Joins the rounded day and night temperatures with a bar, e.g. day 21.6 and night 12.4 give
     * "22|12".
     */
    fun getTempText(temp: WeatherResponse.Day.Temp?) = "${temp?.day?.roundToInt()}|${temp?.night?.roundToInt()}"

    // Maps weather condition id ranges to icons
    fun getImage(id: Int?) : Drawable? {
        if (id == null) return null
        // Branches are tried in order; ids outside every listed range, such as 100, return null,
        // which clears the image view, while 801 gives the cloud_sun icon tinted with
        // primaryEtColor.
        return when (id) {
            800 -> appContext.getETDrawable(R.drawable.sunny_icon, appContext.getETColor(R.color.primaryEtColor))
            in 801..802 -> appContext.getETDrawable(R.drawable.cloud_sun_icon, appContext.getETColor(R.color.primaryEtColor))
            in 803..804 -> appContext.getETDrawable(R.drawable.cloud_icon, appContext.getETColor(R.color.primaryEtColor))
            in 300..598 -> appContext.getETDrawable(R.drawable.rain_icon, appContext.getETColor(R.color.primaryEtColor))
            in 600..698 -> appContext.getETDrawable(R.drawable.snow_icon, appContext.getETColor(R.color.primaryEtColor))
            in 700..799 -> appContext.getETDrawable(R.drawable.fog_icon, appContext.getETColor(R.color.primaryEtColor))
            in 200..299 -> appContext.getETDrawable(R.drawable.storm_icon, appContext.getETColor(R.color.primaryEtColor))
            else -> null
        }
    }

}
