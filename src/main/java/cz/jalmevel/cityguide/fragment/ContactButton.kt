package cz.jalmevel.cityguide.fragment

import android.view.View
import androidx.annotation.StringRes

/**
 * Contact action shown as an icon, with its click handler and accessibility texts
 */
data class ContactButton(
    val iconUrl: String,
    val click: View.OnClickListener,
    val accessContentDescription: String,
    @StringRes val accessClickTextRes: Int
)
