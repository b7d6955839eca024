/*
 * Maps a JSON object whose "user" key holds a nickname, a phone and a list of topic objects,
 * extending SMSRegistrationError for the rest of the payload. Every property down to each topic
 * entry is nullable, so absent or null keys can be held without failing.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Json

/*
"result": true,
    "user": {
        "nickname": "Robinson Crusoe",
        "usersTopics": [
            {
                "id": 1,
                "name": "kutu",
                "description": "krabatky"
            },
            {
                "id": 2,
                "name": "komar",
                "description": "piskle"
            }
        ],
        "phone": "..."
    }
 */
data class SMSRegistrationResp(
    @Json(name = "user")
    val user: User?
) : SMSRegistrationError() {
    /**
     * The list itself and each of its entries may be null, so readers must check both.
     */
    data class User(
        @Json(name = "nickname")
        val nickname: String?,
        @Json(name = "phone")
        val phone: String?,
        @Json(name = "usersTopics")
        val usersTopics: List<UsersTopic?>?
    ) {
        /**
         * A topic whose description, id and name map to the same JSON keys.
         */
        data class UsersTopic(
            @Json(name = "description")
            val description: String?,
            @Json(name = "id")
            val id: Int?,
            @Json(name = "name")
            val name: String?
        )
    }
}
