package cz.jalmevel.cityguide.config

/**
 * One page of the intro: a title, a text, an image (asset name) and, with notification set, the
 * notification topic switches.
 */
data class OnBoardingPage(
    val title: String? = null,
    val text: String? = null,
    val imageUrl: String? = null,
    val notification: Boolean = false
)
