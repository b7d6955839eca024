/*
 * Handles Firebase Dynamic Links in both directions. handleDeeplink reads a pending link from an
 * incoming intent and reports the item id taken from its last path segment. shareItem builds a
 * link for an item, shortens it through Firebase and offers the short URL in a system share
 * chooser. Both run asynchronously through Firebase task listeners, so results arrive through the
 * callback or onFinish, not as return values.
 */
package cz.jalmevel.cityguide.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri

import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Item

import java.net.URLEncoder

import timber.log.Timber

class DeepLinkHandler {

    companion object {

        fun handleDeeplink(activity: Activity, callback: (itemId: Long?) -> Unit, intent: Intent) {
            FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(activity) { pendingDynamicLinkData ->
                    if (pendingDynamicLinkData != null) {
                        val deepLink = pendingDynamicLinkData.link
                        val guid = deepLink!!.lastPathSegment
                        try {
                            // A non-numeric last segment makes toLong throw NumberFormatException,
                            // which is caught and reported as null; a missing segment also gives
                            // null.
                            callback(guid?.toLong())
                        } catch (e: Exception) {
                            callback(null)
                        }

                    } else {
                        callback(null)
                    }

                }
                .addOnFailureListener(activity) { callback(null) }

        }

        fun shareItem(context: Activity, item: Item, onFinish: () -> Unit) {
            val shareBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(c.deeplinkUrl + '/' + item.guid))
                .setDomainUriPrefix(c.deeplinkUrl)
                .setIosParameters(DynamicLink.IosParameters.Builder(c.iosPackage).build())
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
                .setSocialMetaTagParameters(DynamicLink.SocialMetaTagParameters.Builder().apply {
                    setTitle(item.title ?: "")
                    // Link previews get the title and at most the first 500 characters of the
                    // text, with empty strings standing in for missing values.
                    setDescription((item.text?.take(500)) ?: "")
                    // setImageUrl returns the builder, so the let yields null only when there is
                    // no thumbnail path. Only then is the first SLIDER_IMAGE attribute's url
                    // tried, and that step requires the item to be an ItemFull for the cast.
                    if (item.thumbnailPath?.let { setImageUrl(Uri.parse(it.value)) } == null) {

                        (item as ItemFull).attributes?.find { it.type == AttributeType.SLIDER_IMAGE.value }?.url?.let {
                            setImageUrl(Uri.parse(it))
                        }
                    }

                }.build())
                .buildDynamicLink()
                .uri

            // The locally built link gets an ofl parameter, the fallback URL for platforms without
            // the app, before Firebase shortens it. It is the item's own url if that starts with
            // http, else the configured fallback, encoded as UTF-8.
            val longDynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(
                    Uri.parse(
                        shareBuilder.toString() + "&ofl=" + URLEncoder.encode(
                            if (item.url?.startsWith("http") == true) {
                                item.url
                            } else {
                                c.deeplinkFallbackUrl
                            }, "UTF-8"
                        )
                    )
                )
                .buildShortDynamicLink(
                    ShortDynamicLink.Suffix.SHORT
                )
            longDynamicLink.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val sendIntent =
                        Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TITLE, item.title)

                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        task.result?.shortLink.toString()
                    )
                    sendIntent.putExtra(
                        Intent.EXTRA_SUBJECT, item.title
                    )
                    sendIntent.type = "text/plain"
                    val shareIntent =
                        Intent.createChooser(
                            sendIntent,
                            context.getString(R.string.share_dialog_chooser_title)
                        )
                    // Checks that some app accepts a plain-text ACTION_SEND before showing the
                    // chooser; if none does, only a log line is written.
                    if (sendIntent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(shareIntent)
                    } else {
                        Timber.i("noAppToShare")
                    }


                } else {
                    Timber.i("sharetask.isNotSucessfull")
                }
                // Runs after both success and failure, so the caller learns that the share attempt
                // has ended either way.
                onFinish()
            }


        }
    }
}
