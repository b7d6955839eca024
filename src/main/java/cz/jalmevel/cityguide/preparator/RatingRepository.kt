/*
 * Exposes rating operations as LiveData of Resource: loading a rating and its comments by guid,
 * posting a rating, and posting an Mp rating by id. Each of these wraps a single CityguideClient
 * call in an anonymous NetworkOnlyResource, whose createCall supplies the request, and returns its
 * asLiveData. The repository keeps no state of its own. updateRatingToDB is the only local
 * database write, and it is the only synchronous method.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.MpRatingReq
import cz.jalmevel.cityguide.model.MpRatingVal
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource
import cz.jalmevel.et_kutils.network.vo.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

class RatingRepository {

    fun rating(guid: String): LiveData<Resource<Rating>> {
        return object : NetworkOnlyResource<Rating>() {
            override fun createCall(): LiveData<ApiResponse<Rating>> {
                // The response body is parsed straight into Rating, so it must match that class's
                // JSON keys.
                return CityguideClient.getRatingInstance().getRating(guid)
            }
        }.asLiveData()
    }

    fun ratingComments(guid: String): LiveData<Resource<List<RatingComment>>> {
        return object : NetworkOnlyResource<List<RatingComment>>() {
            override fun createCall(): LiveData<ApiResponse<List<RatingComment>>> {
                // The second argument is fixed at 50 for every call, and callers cannot change it.
                return CityguideClient.getRatingInstance().getRatingComments(guid, 50)
            }
        }.asLiveData()
    }

    fun addRating(guid: String, rating: Int, description: String): LiveData<Resource<ResponseBody>> {
        return object : NetworkOnlyResource<ResponseBody>() {
            override fun createCall(): LiveData<ApiResponse<ResponseBody>> {
                // Sends the integer rating with its description; the result stays a raw
                // ResponseBody and is not parsed.
                return CityguideClient.getRatingInstance().addRating(guid, rating, description)
            }
        }.asLiveData()
    }

    fun updateRatingToDB(attribute: Attribute) {
        // runBlocking makes the caller wait while the DAO update runs on the IO dispatcher, so the
        // write is done when this returns.
        runBlocking {
            withContext(Dispatchers.IO) { DB.attributeDao().update(attribute) }
        }
    }

    fun addMpRating(
        id: Long,
        rating: Double?,
        description: String
    ): LiveData<Resource<MPItemResponse>> {
        return object : NetworkOnlyResource<MPItemResponse>() {
            override fun createCall(): LiveData<ApiResponse<MPItemResponse>> {
                // Uses the Mp client instance, unlike the other calls; the nullable rating passes
                // through unchanged and the middle MpRatingVal argument is always 1.
                return CityguideClient.getMpInstance().addMpRating(
                    MpRatingReq(
                        id, MpRatingVal(
                            description,
                            1,
                            rating
                        )
                    )
                )
            }
        }.asLiveData()
    }
}
