package cz.jalmevel.cityguide.fragment

/**
 * Request code of the FirebaseUI sign-in screen started from the profile fragments, checked again
 * in their onActivityResult.
 */
const val RC_SIGN_IN = 123
