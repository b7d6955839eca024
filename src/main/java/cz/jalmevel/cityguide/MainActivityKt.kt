/*
 * Holds string keys, each equal to its own name; TOOLBAR_DONT_SHOW_BACK is put as a boolean into
 * section fragment arguments.
 */
@file:JvmName("MainActivityKt")

package cz.jalmevel.cityguide

val TOOLBAR_DONT_SHOW_BACK = "TOOLBAR_DONT_SHOW_BACK"
val DEEPLINK_ITEM_TYPE = "DEEPLINK_ITEM_TYPE"
val DEEPLINK_ITEM_GUID = "DEEPLINK_ITEM_GUID"
val DEEPLINK_ITEM_URL = "DEEPLINK_ITEM_URL"
val DEEPLINK_ITEM_TITLE = "DEEPLINK_ITEM_TITLE"
val DEEPLINK_ITEM_BODY = "DEEPLINK_ITEM_BODY"
