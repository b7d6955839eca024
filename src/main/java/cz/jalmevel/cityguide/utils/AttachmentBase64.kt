/*
 * A serializable attachment record in which every field may be null.
 */
package cz.jalmevel.cityguide.utils

import java.io.Serializable

data class AttachmentBase64(
    val id: Int?    ,
    val name: String?,
    val data: String?,
    val url : String?
) : Serializable
