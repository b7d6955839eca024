/*
 * Exposes the feelings endpoints of CityguideClient.feelingsInstance as LiveData streams of
 * Resource. Each method builds an anonymous NetworkOnlyResource, whose createCall makes the
 * request, and returns that resource's asLiveData() stream. The class keeps no state of its own.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.FeelingImage
import cz.jalmevel.cityguide.model.FeelingReq
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource
import cz.jalmevel.et_kutils.network.vo.Resource
import okhttp3.ResponseBody

class FeelingsRepository {
    /**
     * The body arrives as one String, so turning it into models is left to the caller.
     */
    fun feelings(): LiveData<Resource<String>> {
        return object : NetworkOnlyResource<String>() {
            override fun createCall(): LiveData<ApiResponse<String>> {
                return CityguideClient.feelingsInstance.getFeelings()
            }
        }.asLiveData()
    }

    fun feelingTypes(): LiveData<Resource<List<FeelingType>>> {
        return object : NetworkOnlyResource<List<FeelingType>>() {
            override fun createCall(): LiveData<ApiResponse<List<FeelingType>>> {
                return CityguideClient.feelingsInstance.getFeelingTypes()
            }
        }.asLiveData()
    }

    /**
     * Only feelingTypeId and the coordinates are required. The optional fields default to null and
     * are passed to FeelingReq by position, in the order age, description, feelingTypeId, gender,
     * image, latitude, longitude.
     */
    fun addfeeling(
        feelingTypeId: Int,
        latitude: Double,
        longitude: Double,
        description: String? = null,
        image: FeelingImage? = null,
        age: Int? = null,
        gender: String? = null
    ): LiveData<Resource<ResponseBody>> {
        return object : NetworkOnlyResource<ResponseBody>() {
            override fun createCall(): LiveData<ApiResponse<ResponseBody>> {
                return CityguideClient
                    .feelingsInstance
                    .addFeelingJson(
                        FeelingReq(
                            age,
                            description,
                            feelingTypeId,
                            gender,
                            image,
                            latitude,
                            longitude
                        )
                    )
            }
        }.asLiveData()
    }
}
