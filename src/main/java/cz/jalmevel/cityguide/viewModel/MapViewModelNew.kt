package cz.jalmevel.cityguide.viewModel

/**
 * Plain string keys, kept equal wherever they are compared.
 */
val ITEMS_PARKING = "ITEMS_PARKING"
val ITEMS_OTHER = "ITEMS_OTHER"
val ITEMS_MHD = "ITEMS_MHD"
