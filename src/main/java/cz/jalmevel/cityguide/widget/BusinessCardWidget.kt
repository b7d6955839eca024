/*
 * Renders one collapsible business card: a round avatar, a name, an HTML description and a list of
 * action rows for the map, phones, emails and web links. The avatar comes from a remote image, an
 * icon or the name's initials. bind does all the work on every call: it picks the avatar source,
 * rebuilds the action rows from scratch and sets the arrow, description and row visibility from
 * expanded. A click on the title row flips expanded and animates the rows with expand or collapse;
 * the flag lives on the widget, so the next bind keeps that state. getTextView and getButtonView
 * inflate the rows that bind appends.
 */
package cz.jalmevel.cityguide.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Html.FROM_HTML_MODE_COMPACT
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import cz.jalmevel.cityguide.DefaultBitmapListener
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.BusinessCard
import cz.jalmevel.cityguide.utils.ignoreEvidencniCislo
import cz.jalmevel.cityguide.utils.ignoreTituls
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.accessibility.EtAccessibilityDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * The id defaults to -1, and its string form is passed to the superclass as the second argument.
 */
class BusinessCardWidget(id: Long = -1) : MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>(id, id.toString()) {

    @LayoutRes
    override val viewLayoutId = R.layout.widget_bussiness_card

    /**
     * Supplies the name, text, image, address, coordinates, phones, emails and web links. Every
     * read is a safe call, so a null card renders an empty name, a hidden description, an empty
     * avatar and no rows.
     */
    var businessCard: BusinessCard? = null

    var icon: Icon? = null
    /**
     * When null at bind time, this is filled from businessCard.image and kept, so a later change
     * to businessCard does not replace an image that was already copied here.
     */
    var thumbnailUrl: String? = null

    var nameTextColor: Int? = null

    var inicialsBgColor: Int? = null
    var inicialsTextColor: Int? = null

    /**
     * Applied only to the finished initials string; toUpperCase uses the default locale.
     */
    var allInicialsUpperCase: Boolean = false

    /**
     * Read by bind to set the starting state and flipped by the title click; it is stored on the
     * widget rather than the view, so it survives rebinding.
     */
    var expanded = false

    /**
     * Tints the up arrow and every button icon; the down arrow is always drawn untinted.
     */
    var tintColor: Int? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val itemView = holder.itemView

        // Runs when there is no usable URL, and is also handed to the Glide listener together with
        // the progress bar. It shows the initials when icon is null, otherwise it shows the icon
        // over an optional background.
        fun handleImageWithoutUrl() {
            if (icon == null) {
                // For example, "Jan  Novák" (two spaces) splits into "Jan", "" and "Novák". The
                // empty piece is skipped, which gives "JN". Any number of words adds one letter
                // each.
                val nameSplit = businessCard?.name?.ignoreTituls()?.ignoreEvidencniCislo()?.split(" ")
                var inicials = ""
                nameSplit?.forEach {
                    if (!it.isEmpty()) {
                        inicials += it[0]
                    }
                }

                // Cards whose text mentions "Ředitel" show no initials
                if (businessCard?.text?.contains("Ředitel") == true) {
                    inicials = ""
                }

                inicialsBgColor?.let {
                    itemView.findViewById<TextView>(R.id.inicialsTextView).setBackgroundColor(it)

                }
                inicialsTextColor?.let {
                    itemView.findViewById<TextView>(R.id.inicialsTextView).setTextColor(it)
                }

                itemView.findViewById<TextView>(R.id.inicialsTextView).text = if (allInicialsUpperCase) inicials.toUpperCase() else inicials
                itemView.findViewById<AppCompatImageView>(R.id.imageThumb).visible(false)
                itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(false)
                itemView.findViewById<TextView>(R.id.inicialsTextView).visible(true)
            } else {
                val iconBackgroundIconUrl = c.iconBackgroundIconUrl
                if (iconBackgroundIconUrl != null) {
                    // The background image and its inset come from the shared c configuration, not
                    // from this widget.
                    itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).setPadding(c.iconBackgroundInset)
                    itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(Icon(iconUrl = c.iconBackgroundIconUrl).drawable)
                } else {
                    itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).setImageDrawable(null)

                }

                itemView.findViewById<AppCompatImageView>(R.id.imageThumb).setPadding(c.iconInset)
                // The !! relies on the null check at the top of this function.
                itemView.findViewById<AppCompatImageView>(R.id.imageThumb).setImageDrawable(icon!!.drawable)

                itemView.findViewById<AppCompatImageView>(R.id.imageThumb).visible(true)
                itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(true)
                itemView.findViewById<TextView>(R.id.inicialsTextView).visible(false)
            }
        }

        if (thumbnailUrl == null) {
            thumbnailUrl = businessCard?.image
        }

        if (thumbnailUrl.isNullOrBlank()) {
            handleImageWithoutUrl()
        } else if (!thumbnailUrl.toString().startsWith("placeholder://")) {
            itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

            // The raw URL string is loaded instead whenever this helper returns null.
            val imageToLoadByGlide = PreparatorUtils.getImageToLoadByGlide(thumbnailUrl)
            if (imageToLoadByGlide != null) {
                // The image is circle-cropped and cached on disk, while the memory cache is
                // skipped.
                GlideApp.with(appContext)
                        .asBitmap()
                        .load(imageToLoadByGlide)
                        .apply(RequestOptions.circleCropTransform())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .listener(DefaultBitmapListener.instance(itemView.findViewById<ProgressBar>(R.id.progressBar), ::handleImageWithoutUrl))
                        .into(itemView.findViewById<AppCompatImageView>(R.id.imageThumb))
                // Visibility is switched at once, before the load finishes; the progress bar shown
                // above covers the wait.
                itemView.findViewById<AppCompatImageView>(R.id.imageThumb).visible(true)
                itemView.findViewById<TextView>(R.id.inicialsTextView).visible(false)
                itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(false)
            } else {
                GlideApp.with(appContext)
                        .asBitmap()
                        .load(thumbnailUrl!!)
                        .apply(RequestOptions.circleCropTransform())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(true)
                        .listener(DefaultBitmapListener.instance(itemView.findViewById<ProgressBar>(R.id.progressBar), ::handleImageWithoutUrl))
                        .into(itemView.findViewById<AppCompatImageView>(R.id.imageThumb))
                itemView.findViewById<AppCompatImageView>(R.id.imageThumb).visible(true)
                itemView.findViewById<TextView>(R.id.inicialsTextView).visible(false)
                itemView.findViewById<AppCompatImageView>(R.id.imageThumbBg).visible(false)
            }
        }

        itemView.findViewById<TextView>(R.id.nameTextView).text = businessCard?.name
        nameTextColor?.let {
            itemView.findViewById<TextView>(R.id.nameTextView).setTextColor(it)
        }

        // Computed once, then used for the collapsed state here and captured by the click listener
        // below.
        val descriptionVisible = !businessCard?.text.isNullOrBlank()
        itemView.findViewById<TextView>(R.id.descriptionTextView).text =
                if (!businessCard?.text.isNullOrBlank()) {
                    // API 24 and later parse the HTML in compact mode; older versions use the
                    // one-argument overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(businessCard?.text, FROM_HTML_MODE_COMPACT)
                    } else {
                        Html.fromHtml(businessCard?.text)
                    }
                } else {
                    ""
                }

        // Clearing first stops repeated binds from stacking duplicate rows.
        itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).removeAllViews()

        if (descriptionVisible) {
            // The full text also becomes the first row, rendered by HtmlTextView; the expanded
            // state hides the short description so the text is not shown twice.
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).addView(getTextView(itemView.context, businessCard?.text!!))
        }

        // A blank address is treated as missing.
        var address: String? = if (!businessCard?.address.isNullOrBlank()) {
            businessCard?.address
        } else {
            null
        }

        // Coordinates are stored as strings; any value that does not parse becomes null.
        val latitude = businessCard?.latitude?.toDoubleOrNull()
        val longitude = businessCard?.longitude?.toDoubleOrNull()

        // When only coordinates exist, the row gets a fixed map label instead of an address.
        if (address == null && latitude != null && longitude != null) {
            address = "Zobrazit na mapě"
        }

        if (address != null) {
            // An address without both coordinates gets a row with no arrow and no click listener.
            // For example, an address with latitude "50.08" and an empty longitude gives a plain
            // row.
            val clickable = latitude != null && longitude != null
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).addView(getButtonView(itemView.context, "assets://poi", address, clickable) {
                if (latitude != null && longitude != null) {
                    // Latitude is passed first and longitude second.
                    ShowOnMapFunction(latitude, longitude)
                }
            })
        }

        // Each phone gets a row that opens the dialer. The activity is started from the
        // application context, hence the NEW_TASK flag.
        businessCard?.phones?.forEach { phone ->
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).addView(getButtonView(itemView.context, "assets://phone", phone, function = {
                appContext.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }))
        }

        // Each email gets a row that opens a mailto: compose target.
        businessCard?.email?.forEach { email ->
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).addView(getButtonView(itemView.context, "assets://email", email, function = {
                appContext.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }))
        }

        businessCard?.www?.forEach { web ->
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).addView(getButtonView(itemView.context, "assets://spoon", web, function = {
                val webUri = Uri.parse(web)
                itemView.context.startActivity(Intent(Intent.ACTION_VIEW, if (webUri.scheme == null) Uri.parse("http://$web") else webUri))
            }))
        }

        // Resets the row list's height to wrap content so the rebuilt rows set its size.
        itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // The label describes the action the next click will take (collapse when expanded), so it
        // is reapplied after each toggle.
        fun setupAccessibilityDelegate() {
            ViewCompat.setAccessibilityDelegate(itemView.findViewById<LinearLayout>(R.id.titleLinearLayout),
                    EtAccessibilityDelegate(appContext.getString(
                            if (expanded) {
                                R.string.access_businesscard_collapse
                            } else {
                                R.string.access_businesscard_expand
                            }
                    )))
        }

        // This sets the state without animation on each bind; only the click path animates.
        if (expanded) {
            itemView.findViewById<AppCompatImageView>(R.id.arrowImageView).setImageDrawable(itemView.etDrawable(R.drawable.ic_arrow_up, tintColor))
            itemView.findViewById<TextView>(R.id.descriptionTextView).visible(false)
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).visibility = View.VISIBLE
        } else {
            itemView.findViewById<AppCompatImageView>(R.id.arrowImageView).setImageDrawable(itemView.etDrawable(R.drawable.ic_arrow_down))
            itemView.findViewById<TextView>(R.id.descriptionTextView).visible(descriptionVisible)
            itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).visibility = View.GONE
        }

        setupAccessibilityDelegate()
        // Each bind replaces the listener, which captures this bind's descriptionVisible value.
        itemView.findViewById<LinearLayout>(R.id.titleLinearLayout).setOnClickListener {
            expanded = !expanded

            if (expanded) {
                itemView.findViewById<TextView>(R.id.descriptionTextView).visible(false)
                itemView.findViewById<AppCompatImageView>(R.id.arrowImageView).setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_up, tintColor))
                itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).expand()
                setupAccessibilityDelegate()
            } else {
                itemView.findViewById<TextView>(R.id.descriptionTextView).visible(descriptionVisible)
                itemView.findViewById<AppCompatImageView>(R.id.arrowImageView).setImageDrawable(appContext.getETDrawable(R.drawable.ic_arrow_down))
                itemView.findViewById<LinearLayout>(R.id.itemsLinearLayout).collapse()
                setupAccessibilityDelegate()
            }
        }
    }

    /**
     * Inflated with no parent, so addView supplies default layout params; the padding is a fixed
     * 24/8/16/8 dp, the same as the button rows.
     */
    fun getTextView(context: Context, text: String) : View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.widget_text, null).apply {
            findViewById<HtmlTextView>(R.id.textView).setHtml(text, null)
            setPadding(24.getDp(), 8.getDp(), 16.getDp(), 8.getDp())
        }
    }

    /**
     * With clickable false the row hides its arrow and gets no listener, so function is never
     * called.
     */
    fun getButtonView(context: Context, iconUrl: String, text: String, clickable: Boolean = true, function: () -> Unit) : View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.widget_basic_button, null).apply {
            val icon = Icon(iconUrl, tintColor)
            findViewById<AppCompatImageView>(R.id.iconAppCompactImageView).setImageDrawable(icon.drawable)
            findViewById<TextView>(R.id.titleTextView).text = text
            setPadding(24.getDp(), 8.getDp(), 16.getDp(), 8.getDp())
            findViewById<AppCompatImageView>(R.id.arrowAppCompactImageView).visible(clickable)

            if (clickable) {
                setOnClickListener {
                    function()
                }
            }

            // The ripple foreground is set only on API 23 and later, where View supports a
            // foreground drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val outValue = TypedValue()
                this.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                foreground = ContextCompat.getDrawable(this.context, outValue.resourceId)
            }
        }
    }
}
