/*
 * Common interface of the social network links.
 */
package cz.jalmevel.et_kutils.deeplinks

import android.app.Activity

/**
 * A link to a profile or page of a social network, opened in its app or in the browser.
 */
interface LinkBase {
    fun openOn(activity: Activity)
}
