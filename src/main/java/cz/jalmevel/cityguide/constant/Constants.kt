/*
 * Shared constants: a placeholder URI prefix, request codes, and string keys for values passed
 * between screens in a Bundle.
 */
package cz.jalmevel.cityguide.constant

const val PLACEHOLDER_SCHEME = "placeholder://"

/**
 * The request codes 1001 to 1006 are all distinct, so a result can be matched to the request that
 * produced it.
 */
const val RC_LOCATION = 1001
const val RC_SIGN = 1002

const val RC_LOCATION_DEFECTS = 1003
const val RC_CAMERA_WRITEEXTERNAL = 1004

const val RC_READEXTERNAL = 1005

const val RC_LOCATION_GEONOTIF = 1006 // povoleni lokace pro geofeonching

const val BUNDLE_KEY_SECTION = "BUNDLE_KEY_SECTION"
const val BUNDLE_KEY_SECTION_GUID = "BUNDLE_KEY_SECTION_GUID"

const val BUNDLE_KEY_ITEM = "BUNDLE_KEY_ITEM"

const val BUNDLE_KEY_SECTION_SELECTED_ITEM_POS = "BUNDLE_KEY_SECTION_SELECTED_ITEM_POS"

const val BUNDLE_KEY_HAS_FROM_TO = "BUNDLE_KEY_HAS_FROM_TO"
const val BUNDLE_KEY_FILTER_FROM = "BUNDLE_KEY_FILTER_FROM"
const val BUNDLE_KEY_FILTER_TO = "BUNDLE_KEY_FILTER_TO"

// Toolbarova mena
const val BUNDLE_KEY_TITLE_TOOLBAR = "BUNDLE_KEY_TITLE_TOOLBAR"
/**
 * The value is not the constant's name, so always read and write through the constant.
 */
const val BUNDLE_KEY_FIRST_TOOLBAR = "BUNDLE_KEY_SCROLL_TOOLBAR_RANGE"
