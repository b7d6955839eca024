package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

/**
 * Marketplace list: the items with the actions and form fields (basicConf) and the filter
 * categories (filterConf) of the list.
 */
data class MPItemsResponse(
    @Json(name = "items") var items: List<MPItem>? = null,
    @Json(name = "basicConf") var basicConf: BasicConf? = null,
    @Json(name = "filterConf") var filterConf: FilterConf? = null
) : MpErrorResponse()
