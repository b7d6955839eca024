/*
 * Renders a contact card inside a dynamic list: a round thumbnail (loaded with Glide, or else an
 * icon or initials), the name, an HTML description preview, and an expandable list of rows for the
 * map location, phones, emails and web links. bind fills the inflated item view from businessCard
 * and the style fields, then sets the title row to toggle expanded. When expanded, the rows list
 * replaces the description preview. getTextView and getButtonView build the rows that bind puts
 * into itemsLinearLayout. Set the fields before bind runs, because bind reads them only then.
 */
package cz.jalmevel.cityguide.widget

import android.content.Context
import android.os.Build
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import cz.jalmevel.cityguide.DefaultBitmapListener
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.MpContact
import cz.jalmevel.cityguide.utils.ignoreEvidencniCislo
import cz.jalmevel.cityguide.utils.ignoreTituls
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

import kotlinx.android.synthetic.main.widget_bussiness_card.view.*

import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * The same id is passed to the base class twice, once as a Long and once as its string form; the
 * default is -1.
 */
class MpBusinessCardWidget(id: Long = -1L) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, id.toString()) {

    override val viewLayoutId: Int = R.layout.widget_bussiness_card

    /**
     * With a null card the name is empty, no initials are built and only a blank list is produced.
     */
    var businessCard : MpContact? = null
    // Java-style setters, for the callers that write setX(..) on these properties.
    @JvmName("businessCard") fun setBusinessCard(value: MpContact?) { businessCard = value }

    //region FIELDS

    var expanded : Boolean = false

    /**
     * Tint passed to the up-arrow drawable and to every row icon; the down arrow is never tinted.
     */
    var tintColor: Int? = null

    /**
     * Applied only when non-null, so a null value keeps whatever color the name view already has.
     */
    var nameTextColor: Int? = null
    /**
     * Like inicialsBgColor, applied only when non-null and only on the initials path.
     */
    var inicialsTextColor: Int? = null
    var inicialsBgColor: Int? = null
    /**
     * When null, bind copies businessCard.thumbnailUrl into this field, so a later card change
     * keeps the first URL unless this is reset.
     */
    var thumbnailUrl: String? = null
    var allInicialsUpperCase: Boolean = false
    /**
     * When there is no usable thumbnail URL, a non-null icon takes precedence over initials.
     */
    var icon: Icon? = null

    //endregion FIELDS

    override fun bind(holder: DynamicViewHolder) {
        // Runs on the holder's item view so the synthetic view properties resolve against this
        // row.
        with(holder.itemView) {

            // Fallback image path: it is called directly when the URL is blank, and it is also
            // handed to DefaultBitmapListener together with progressBar.
            fun handleImageWithoutUrl() {
                /*
                * icon ma prednost
                * */
                if (icon == null) {
                    // Inicials
                    val strIniStripHonorifics = businessCard?.name?.ignoreTituls()
                    // Honorifics are stripped first and then the evidencni cislo, so neither adds
                    // letters to the initials.
                    val strIniStripHonorificsAndEvidencniCislo = strIniStripHonorifics?.ignoreEvidencniCislo()
                    val strName = if (strIniStripHonorificsAndEvidencniCislo != null) {
                        strIniStripHonorificsAndEvidencniCislo
                    } else {
                        null
                    }

                    // Each non-empty space-separated part gives its first character; for example,
                    // "Jan  Novak" splits into "Jan", "", "Novak" and gives "JN", because the
                    // empty part from the double space is skipped.
                    val partsOfName = strName?.split(" ")
                    var inicials = ""
                    partsOfName?.forEach {
                        if (it.isNotEmpty()) {
                            inicials += it[0]
                        }
                    }

                    inicialsBgColor?.let {
                        inicialsTextView.setBackgroundColor(it)
                    }

                    inicialsTextColor?.let {
                        inicialsTextView.setTextColor(it)
                    }

                    // The case is left as typed unless the flag is set; for example, "jan novak"
                    // shows "jn" without the flag and "JN" with it.
                    inicialsTextView.text =
                        if (allInicialsUpperCase) {
                            inicials.toUpperCase()
                        } else {
                            inicials
                        }
                    inicialsTextView.visible(true)
                    imageThumb.visible(false)
                    imageThumbBg.visible(false)
                } else {
                    // The optional background icon from c is drawn behind the icon with its own
                    // inset; with no URL the drawable is cleared so an earlier one does not
                    // remain.
                    c.iconBackgroundIconUrl?.let {
                        imageThumbBg.setPadding(c.iconBackgroundInset)
                        imageThumbBg.setImageDrawable(Icon(it).drawable)
                    } ?: imageThumbBg.setImageDrawable(null)

                    imageThumb.setPadding(c.iconInset)
                    // icon is non-null in this branch because of the check above.
                    imageThumb.setImageDrawable(icon!!.drawable)
                    imageThumb.visible(true)
                    imageThumbBg.visible(true)
                    inicialsTextView.visible(false)
                }
            }

            // The value is written back into the field, so this lookup happens only while the
            // field is null.
            if (thumbnailUrl == null) {
                thumbnailUrl = businessCard?.thumbnailUrl
            }

            if (thumbnailUrl.isNullOrBlank()) {
                handleImageWithoutUrl()
            } else {
                if (!thumbnailUrl!!.startsWith("placeholder://")) {
                    progressBar.visibility = View.VISIBLE

                    // When PreparatorUtils gives no model, the raw URL string is loaded instead;
                    // the two branches differ only in the model.
                    val toLoad = PreparatorUtils.getImageToLoadByGlide(thumbnailUrl)
                    if (toLoad != null) {
                        val glideRequest = GlideApp.with(appContext)
                            .asBitmap()
                            .load(toLoad)
                            .apply(RequestOptions.circleCropTransform())
                        // The bitmap is cached on disk but skips the memory cache.
                        glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL)
                        glideRequest.skipMemoryCache(true)
                        glideRequest
                            .listener(DefaultBitmapListener.instance(progressBar, ::handleImageWithoutUrl))
                            .into(imageThumb)
                        // The thumbnail view is shown at once while progressBar stays visible
                        // during the load.
                        imageThumb.visible(true)
                        inicialsTextView.visible(false)
                        imageThumbBg.visible(false)
                    } else {
                        val glideRequest = GlideApp.with(appContext)
                            .asBitmap()
                            .load(thumbnailUrl!!)
                            .apply(RequestOptions.circleCropTransform())
                        glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL)
                        glideRequest.skipMemoryCache(true)
                        glideRequest
                            .listener(DefaultBitmapListener.instance(progressBar, ::handleImageWithoutUrl))
                            .into(imageThumb)
                        imageThumb.visible(true)
                        inicialsTextView.visible(false)
                        imageThumbBg.visible(false)
                    }
                }
            }

            // Title
            nameTextView.text = businessCard?.name

            nameTextColor?.let {
                nameTextView.setTextColor(it)
            }

            // Description
            val txtDescription = businessCard?.description
            // Computed once and captured by the click listener, so toggling reuses this value.
            val isDescriptionVisible = !txtDescription.isNullOrBlank()
            descriptionTextView.text =
                if (txtDescription.isNullOrBlank()) {
                    ""
                } else {
                    // FROM_HTML_MODE_COMPACT needs API 24; older versions use the deprecated
                    // single-argument overload.
                    if (Build.VERSION.SDK_INT >= 24) {
                        Html.fromHtml(txtDescription, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        @Suppress("DEPRECATION")
                        Html.fromHtml(txtDescription)
                    }
                }

            // Variables
            var txtLocation: String? = null
            // A location row appears only when both coordinates exist; its label is fixed text.
            val lat = businessCard?.location?.latitude
            val lon = businessCard?.location?.longitude
            if (lat != null && lon != null) {
                txtLocation = "Zobrazit na mapě"
            }

            // Items views
            itemsLinearLayout.removeAllViews()
            if (isDescriptionVisible) {
                // The description is repeated as the first row because the preview text is hidden
                // while expanded.
                itemsLinearLayout.addView(getTextView(this.context, txtDescription!!))
            }
            if (!txtLocation.isNullOrBlank()) {
                val locationTextView = getButtonView(this.context, "assets://poi", txtLocation, lat != null && lon != null) {
                    lets(lat, lon) { la, lo ->
                        appContext.startActivity(IntentUtils.showOnMap(la, lo, ""))
                    }
                }
                itemsLinearLayout.addView(locationTextView)
            }
            // Each phone, email and web link gets its own row, in that order after the location
            // row.
            businessCard?.phones?.forEach {
                itemsLinearLayout.addView(getButtonView(this.context, "assets://phone", it) {
                    appContext.startActivity(IntentUtils.callPhoneNumber(it))
                })
            }
            businessCard?.emails?.forEach {
                itemsLinearLayout.addView(getButtonView(this.context, "assets://email", it) {
                    appContext.startActivity(IntentUtils.sendEmail(it))
                })
            }
            businessCard?.webLinks?.forEach {
                itemsLinearLayout.addView(getButtonView(this.context, "assets://spoon", it) {
                    // The link opens in a Chrome custom tab using the app's primary color.
                    ChromeTabUtils.launch(it, etColor(this, R.color.primaryEtColor))
                })
            }

            // Sets the list back to WRAP_CONTENT so it measures the rows just added.
            itemsLinearLayout.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT

            // Expanded state
            if (expanded) {
                arrowImageView.setImageDrawable(etDrawable(this, R.drawable.ic_arrow_up, tintColor))
                descriptionTextView.visible(false)
                itemsLinearLayout.visibility = View.VISIBLE
            } else {
                arrowImageView.setImageDrawable(etDrawable(this, R.drawable.ic_arrow_down))
                descriptionTextView.visible(isDescriptionVisible)
                itemsLinearLayout.visibility = View.GONE
            }

            // Reads expanded when it is called, so calling it again after each toggle keeps the
            // spoken action in line with the current state.
            val setupAccessibilityDelegate = {
                ViewCompat.setAccessibilityDelegate(titleLinearLayout, EtAccessibilityDelegate(appContext.getString(
                        if (expanded) R.string.access_businesscard_collapse else R.string.access_businesscard_expand)))
                Unit
            }

            setupAccessibilityDelegate()

            // Changing the field itself keeps the state for the next bind of this widget.
            titleLinearLayout.setOnClickListener {
                expanded = !expanded
                if (expanded) {
                    descriptionTextView.visible(false)
                    arrowImageView.setImageDrawable(getETDrawable(appContext, R.drawable.ic_arrow_up, tintColor))
                    itemsLinearLayout.expand()
                    setupAccessibilityDelegate()
                } else {
                    descriptionTextView.visible(isDescriptionVisible)
                    arrowImageView.setImageDrawable(getETDrawable(appContext, R.drawable.ic_arrow_down))
                    itemsLinearLayout.collapse()
                    setupAccessibilityDelegate()
                }
            }
        }
    }

    /**
     * Inflates widget_text with no parent and renders text as HTML through HtmlTextView; it uses
     * the same 24/8/16/8 dp padding as the button rows so their content lines up.
     */
    fun getTextView(context: Context, text: String): View = with(context) {
        val view = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.widget_text, null)
        val textView = view.findViewById<HtmlTextView>(R.id.textView)
        textView.setHtml(text, null)
        view.setPadding(24.dp, 8.dp, 16.dp, 8.dp)
        view
    }

    /**
     * Builds an icon-and-title row tinted with tintColor; the arrow and the click handler are
     * added only when clickable. On API 23 and later it sets the theme's selectableItemBackground
     * as the foreground for touch feedback, because View.foreground is available only from then.
     */
    fun getButtonView(context: Context, iconUrl: String, text: String, clickable: Boolean = true, function: () -> Unit): View = with(context) {
        val view = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.widget_basic_button, null)
        val iconAppCompatImageView = view.findViewById<AppCompatImageView>(R.id.iconAppCompactImageView)
        iconAppCompatImageView.setImageDrawable(Icon(iconUrl, tintColor).drawable)
        val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = text
        view.setPadding(24.dp, 8.dp, 16.dp, 8.dp)
        val arrowAppCompatImageView = view.findViewById<AppCompatImageView>(R.id.arrowAppCompactImageView)
        arrowAppCompatImageView.visible(clickable)
        if (clickable) {
            view.setOnClickListener {
                function()
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val outValue = TypedValue()
            view.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)

            view.foreground = ContextCompat.getDrawable(view.context, outValue.resourceId)
        }
        view
    }

}
