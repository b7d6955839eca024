/*
 * Declares the Retrofit HTTP interface for the guide's remote services, and a companion object
 * that builds several differently configured clients for it. Endpoints with no path in their HTTP
 * annotation take a full URL as an argument. The others resolve a relative path against the base
 * URL of the client they are called on. getInstance assembles an OkHttp client with fixed
 * timeouts, optional interceptors and a chosen converter factory. Each lazy property fixes one
 * combination of base URL, converter and auth. Callers must pick the instance whose base URL and
 * converter suit the method they call.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData

import com.chuckerteam.chucker.api.ChuckerInterceptor

import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.FeelingReq
import cz.jalmevel.cityguide.model.MPActionType
import cz.jalmevel.cityguide.model.MPAuthorizationType
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.MPItemsResponse
import cz.jalmevel.cityguide.model.MPLAPaymentRes
import cz.jalmevel.cityguide.model.MPParamsType
import cz.jalmevel.cityguide.model.MpCommentReq
import cz.jalmevel.cityguide.model.MpCommentsRes
import cz.jalmevel.cityguide.model.MpRatingReq
import cz.jalmevel.cityguide.model.MpReportReq
import cz.jalmevel.cityguide.model.MplaCard
import cz.jalmevel.cityguide.model.MplaPriceRes
import cz.jalmevel.cityguide.model.PermissionLinkRes
import cz.jalmevel.et_kutils.addFlipperInterceptor
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.util.LiveDataCallAdapterFactory

import com.squareup.moshi.Moshi
import com.squareup.moshi.Rfc3339DateJsonAdapter
import com.squareup.moshi.adapters.EnumJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.tickaroo.tikxml.retrofit.TikXmlConverterFactory

import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody

import pl.gumyns.retrofit_progress.ProgressInterceptor
import pl.gumyns.retrofit_progress.ProgressListener
import pl.gumyns.retrofit_progress.ProgressListenerPool
import pl.gumyns.retrofit_progress.annotation.DownloadProgress

import retrofit2.Call
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface CityguideClient {

    /**
     * Import preparator JSON from given [url] parameter with Progress indication (of bytes downloaded)
     */
    @GET
    fun import(@Url url: String, @Header("X-DProgress") @DownloadProgress listener: ProgressListener? = null): LiveData<ApiResponse<CityguidePreparatorResponse>>

    /**
     * Getting fresh preparator 'Style' from given [url] parameter
     */
    @GET
    fun getStyle(@Url url: String): LiveData<ApiResponse<String>>

    /**
     * Downloads GeoJSON from given [url] parameter as raw text
     */
    @GET
    fun getGeojson(@Url url: String): LiveData<ApiResponse<String>>

    /**
     * Uses the same full-URL pattern as getStyle and getGeojson, but the body is decoded into
     * EditorItemResponse rather than returned as raw String text.
     */
    @GET
    fun getClosureItems(@Url url: String): LiveData<ApiResponse<EditorItemResponse>>

    /**
     * Both filters travel as query parameters. When attributeItem is null, Retrofit leaves it out
     * entirely rather than sending an empty value.
     */
    @GET
    fun getBusDeparts(
        @Url url: String,
        @Query("busStopId") busStopId: String,
        @Query("attributeItem") attributeItem: String?
    ): LiveData<ApiResponse<CityguidePreparatorResponse>>

    /**
     * Sends a multipart form with one text part per argument. The nullable attributeItem part is
     * skipped when null, so callers need not build an empty RequestBody for it.
     */
    @Multipart
    @POST
    fun getBookingDates(
        @Url url: String,
        @Part("cinnostID") customer: RequestBody,
        @Part("attributeItem") attributeItem: RequestBody?
    ): LiveData<ApiResponse<CityguidePreparatorResponse>>

    /**
     * Sends the same form as getBookingDates plus the day part. The caller builds each
     * RequestBody, so its media type and text encoding are whatever the caller chose.
     */
    @Multipart
    @POST
    fun getBookingTerms(
        @Url url: String,
        @Part("cinnostID") customer: RequestBody,
        @Part("day") day: RequestBody,
        @Part("attributeItem") attributeItem: RequestBody?
    ): LiveData<ApiResponse<CityguidePreparatorResponse>>

    /**
     * attachment has no part name in its annotation, so Retrofit requires a MultipartBody.Part
     * that already carries its own name and filename. Every other field, coordinates and time
     * included, is sent as whatever text the caller put into its RequestBody.
     */
    @Multipart
    @POST
    fun sendDefect(
        @Url url: String,
        @Part attachment: MultipartBody.Part,
        @Part("customer") customer: RequestBody,
        @Part("name") name: RequestBody,
        @Part("email") email: RequestBody,
        @Part("desc") desc: RequestBody,
        @Part("latitude") lat: RequestBody,
        @Part("longitude") lng: RequestBody,
        @Part("address") address: RequestBody,
        @Part("time") time: RequestBody,
        @Part("category") category: RequestBody,
        @Part("userId") userId: RequestBody
    ): LiveData<ApiResponse<CityguidePreparatorResponse>>

    /**
     * phone and attributeItem are optional and are omitted from the form when null. All other
     * parts are required non-null RequestBody values.
     */
    @Multipart
    @POST
    fun sendBooking(
        @Url url: String,
        @Part("cinnostID") customer: RequestBody,
        @Part("name") name: RequestBody,
        @Part("email") email: RequestBody,
        @Part("phone") phone: RequestBody?,
        @Part("day") day: RequestBody,
        @Part("time") time: RequestBody,
        @Part("attributeItem") attributeItem: RequestBody?
    ): LiveData<ApiResponse<CityguidePreparatorResponse>>

    /**
     * The body comes back as a String, so the caller parses it. This works only on an instance
     * whose converter can produce String.
     */
    @GET("feelings")
    fun getFeelings(): LiveData<ApiResponse<String>>


    /**
     * The withVoteCount=1 flag is fixed in the relative path, so every call asks for vote counts
     * without a query argument.
     */
    @GET("feeling_types?withVoteCount=1")
    fun getFeelingTypes(): LiveData<ApiResponse<List<FeelingType>>>


    /**
     * Form-encoded variant of add_feeling. The description field is dropped from the form when
     * null, which the default makes the usual case.
     */
    @POST("add_feeling")
    @FormUrlEncoded
    fun addFeeling(
        @Field("feelingTypeId") id: Int,
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double,
        @Field("description") description: String? = null
    ): LiveData<ApiResponse<ResponseBody>>

    /**
     * Hits the same endpoint as addFeeling, but FeelingReq is serialised into the body by the
     * instance's converter instead of being sent as form fields.
     */
    @POST("add_feeling")
    fun addFeelingJson(
        @Body body: FeelingReq
    ): LiveData<ApiResponse<ResponseBody>>

    /**
     * The identifier is sent under the guid key, the same key getRatingComments and addRating use.
     */
    @GET("get_ratings_info")
    fun getRating(@Query("guid") standId: String): LiveData<ApiResponse<Rating>>

    /**
     * limit caps how many comments are requested, and the reply is decoded directly as a list.
     */
    @GET("get_ratings")
    fun getRatingComments(
        @Query("guid") standId: String,
        @Query("limit") limit: Int
    ): LiveData<ApiResponse<List<RatingComment>>>

    /**
     * Sends form fields guid, rating and description; a null description is left out of the form.
     */
    @POST("add_rating")
    @FormUrlEncoded
    fun addRating(
        @Field("guid") standId: String,
        @Field("rating") ratingStars: Int,
        @Field("description") description: String?
    ): LiveData<ApiResponse<ResponseBody>>

    /**
     * The json part is a Boolean, so the instance's converter serialises it like any
     * non-RequestBody part. It defaults to true.
     */
    @Multipart
    @POST("login")
    fun login(
        @Part("email") email: RequestBody, @Part(
            "password"
        ) password: RequestBody, @Part("json") json: Boolean = true
    ): LiveData<ApiResponse<UserInfo>>

    /**
     * Callers must use named arguments for lat, lon and appId, because the defaulted
     * parameters come before them. The defaults ask for 5 days in metric units.
     */
    @GET("forecast/daily")
    fun weather(
        @Query("units") unit: String = "metric",
        @Query("lang") lang: String = "cz",
        @Query("cnt") days: Int = 5,
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("APPID") appId: String
    ): LiveData<ApiResponse<WeatherResponse>>

    /**
     * Only email is required. magic is omitted from the query while null, and app and lang fall
     * back to ETERNAL and cs.
     */
    @GET("permission_link")
    fun permissionLink(
        @Query("email") email: String,
        @Query("magic") magic: Boolean? = null,
        @Query("app") appName: String = "ETERNAL",
        @Query("lang") lang: String = "cs"
    ): LiveData<ApiResponse<PermissionLinkRes>>

    /**
     * As in login, each text field is a caller-built RequestBody and json defaults to true. Unlike
     * sendBooking, phone here is not nullable.
     */
    @Multipart
    @POST("register")
    fun registration(
        @Part("email") email: RequestBody,
        @Part("password") password: RequestBody,
        @Part("firstname") firstname: RequestBody,
        @Part("surname") surname: RequestBody,
        @Part("phone") phone: RequestBody,
        @Part("json") json: Boolean = true
    ): LiveData<ApiResponse<UserInfo>>

    /**
     * Takes no parameters and decodes the reply as SMSRegistrationTopics.
     */
    @GET("topics")
    fun smsRegistrationTopics(): LiveData<ApiResponse<SMSRegistrationTopics>>

    /**
     * The request object is serialised into the body by the instance's converter, so this needs a
     * client with a JSON converter.
     */
    @POST("register_sms")
    fun smsRegistration(@Body body: SMSRegistrationReq): LiveData<ApiResponse<SMSRegistrationResp>>

    /**
     * verifyCode and logout both send a CodeVerifyReq body. verifyCode decodes
     * SMSRegistrationResp, while logout decodes SMSRegistrationError.
     */
    @POST("verify")
    fun verifyCode(@Body body: CodeVerifyReq): LiveData<ApiResponse<SMSRegistrationResp>>

    @POST("logout")
    fun logout(@Body body: CodeVerifyReq): LiveData<ApiResponse<SMSRegistrationError>>

    /**
     * Each element of attachments becomes its own self-named part, and an empty list adds none.
     * The reply is kept as a raw ResponseBody, which the caller must close after reading.
     */
    @Multipart
    @POST
    fun sendEvent(
        @Url url: String,
        @Part attachments: List<MultipartBody.Part>,
        @Part("name") name: RequestBody,
        @Part("type") type: RequestBody,
        @Part("place") place: RequestBody,
        @Part("placeNote") placeNote: RequestBody,
        @Part("description") desc: RequestBody,
        @Part("url") eventUrl: RequestBody,
        @Part("dateFrom") dateFrom: RequestBody,
        @Part("dateTo") dateTo: RequestBody,
        @Part("email") email: RequestBody,
        @Part("phone") phone: RequestBody,
        @Part("lat") lat: RequestBody,
        @Part("lng") lng: RequestBody
    ): LiveData<ApiResponse<ResponseBody>>

    /**
     * Returns a plain Retrofit Call with no LiveData or ApiResponse wrapping. The caller decides
     * whether to execute it synchronously or enqueue it.
     */
    @GET
    fun importForTest(@Url s: String): Call<CityguidePreparatorResponse>

    /**
     * Three ways to list marketplace items: by slug under items, from a full caller-supplied URL,
     * or by slug under items/user. All three decode MPItemsResponse.
     */
    @GET("items")
    fun getMPItems(@Query("slug") slug: String): LiveData<ApiResponse<MPItemsResponse>>

    @GET
    fun getMPItemsCustomUrl(@Url url: String): LiveData<ApiResponse<MPItemsResponse>>

    @GET("items/user")
    fun getMPItemsForUser(@Query("slug") slugname: String): LiveData<ApiResponse<MPItemsResponse>>

    /**
     * createMPItem and editItem send the whole MPItem as the body, with POST and PUT respectively.
     * The item's identity therefore travels inside the body.
     */
    @POST("item")
    fun createMPItem(@Body mpItem: MPItem): LiveData<ApiResponse<MPItemResponse>>

    @PUT("item")
    fun editItem(@Body mpItem: MPItem): LiveData<ApiResponse<MPItemResponse>>

    /**
     * This overload puts a Long id in the query of item. The Int overload below puts the id in the
     * items/{itemId} path and also needs creator.
     */
    @DELETE("item")
    fun deleteItem(@Query("id") id: Long): LiveData<ApiResponse<MPItemResponse>>

    /**
     * Editor items are filtered by the parent_section and creator query parameters rather than by
     * path.
     */
    @GET("items")
    fun getItems(
        @Query("parent_section") parentSection: String,
        @Query("creator") creator: String
    ): LiveData<ApiResponse<EditorItemResponse>>

    /**
     * parent_section goes in the query while the item data goes in the JSON body.
     */
    @POST("items")
    fun createItem(
        @Query("parent_section") parentSection: String,
        @Body body: EditorItemRequestContainer
    ): LiveData<ApiResponse<EditorSingleItemResponse>>

    /**
     * itemId fills the {itemId} segment, which Retrofit URL-encodes; creator is added as a query
     * parameter.
     */
    @PUT("items/{itemId}")
    fun updateItem(
        @Path("itemId") id: Int,
        @Query("creator") creator: String,
        @Body body: EditorItemRequestContainer
    ): LiveData<ApiResponse<EditorSingleItemResponse>>

    @DELETE("items/{itemId}")
    fun deleteItem(
        @Path("itemId") id: Int,
        @Query("creator") creator: String
    ): LiveData<ApiResponse<EditorErrorResponse>>

    /**
     * state is sent as a query parameter even though this is a POST, and no request body is
     * declared.
     */
    @POST("items/{itemId}/sell_status")
    fun changeSellStatus(
        @Path("itemId") id: Int,
        @Query("creator") creator: String,
        @Query("state") state: Int
    ): LiveData<ApiResponse<EditorItemWithAttributes>>


    /**
     * Comment reports and item reports share the MpReportReq body type but go to different paths.
     * Both, like addMpRating, decode MPItemResponse.
     */
    @POST("comment/report")
    fun addMpCommentReport(@Body body: MpReportReq): LiveData<ApiResponse<MPItemResponse>>

    @POST("item/rate")
    fun addMpRating(@Body body: MpRatingReq): LiveData<ApiResponse<MPItemResponse>>

    @POST("item/report")
    fun addMpReport(@Body body: MpReportReq): LiveData<ApiResponse<MPItemResponse>>

    /**
     * sendComment and getComments both decode MpCommentsRes; getComments selects the item by its
     * Long id.
     */
    @POST("comment")
    fun sendComment(@Body body: MpCommentReq): LiveData<ApiResponse<MpCommentsRes>>

    @GET("comments")
    fun getComments(@Query("id") id: Long): LiveData<ApiResponse<MpCommentsRes>>


    /**
     * Every value goes in the query of a POST with no declared body, and each key of qaa becomes a
     * parameter name. The String result matches the scalars converter of surveyInstance.
     */
    @POST
    fun sendSurvey(
        @Url url: String,
        @Query("email") email: String,
        @Query("surveyName") surveyName: String,
        @QueryMap qaa: Map<String, String>,
        @Query("validTo") validTo: String,
        @Query("oneSignalId") oneSignalId: String
    ): LiveData<ApiResponse<String>>

    /**
     * Import preparator JSON from given [url] parameter
     */
    @GET
    suspend fun importSync(@Url url: String): CityguidePreparatorResponse

    /**
     * handle and lang are query parameters, with lang defaulting to cs.
     */
    @GET("card")
    fun card(@Query("handle") handleId: String, @Query("lang") lang: String = "cs"): LiveData<ApiResponse<MplaCard>>

    /**
     * place and plate fill path segments and are URL-encoded, so a slash or space in a plate stays
     * inside its own segment.
     */
    @GET("place/{place}/plate/{plate}")
    fun getPriceOnScreet(
        @Path("place") place: String,
        @Path("plate") plate: String,
        @Query("lang") lang: String = "cs"
    ): LiveData<ApiResponse<MplaPriceRes>>

    /**
     * Reads a payment session by its id; processMplaPayment posts to the process path of the same
     * session.
     */
    @GET("session/{id}")
    fun getMplaPayment(@Path("id") sessionId: String): LiveData<ApiResponse<MPLAPaymentRes>>

    /**
     * The {id} path segment takes sessionId, while a separate form field also named id carries
     * platioId. They are independent arguments, and all card data is sent as form-encoded text.
     */
    @FormUrlEncoded
    @POST("session/{id}/process")
    fun processMplaPayment(
        @Path("id") sessionId: String,
        @Field("id") platioId: String,
        @Field("email") email: String,
        @Field("piggyback") piggyback: String,
        @Field("pan") pan: String,
        @Field("index") index: String,
        @Field("lang") lang: String = "cs"
    ): LiveData<ApiResponse<MPLAPaymentRes>>

    /**
     * Holds the shared progress pool and config, and builds every client. Each lazy property is
     * created on first access and then reused.
     */
    companion object {
        // A single pool is handed to every ProgressInterceptor that getInstance creates, so all
        // clients built with hasProgress share it.
        val pool: ProgressListenerPool by lazy { ProgressListenerPool() }
        // Created when the companion is initialised. instance reads its retrofit, and the default
        // converter of getInstance reads its tikXml.
        val config = CityguideClientConfig()

        /**
         * Default client created from the shared [config].
         */
        val instance: CityguideClient by lazy {
            // Not built through getInstance, so none of the timeout or interceptor flags applied
            // there affect this client.
            config.retrofit.create(CityguideClient::class.java)
        }


        // Builds a new OkHttpClient and Retrofit on every call, so each instance gets its own
        // connection pool and interceptor chain. The default converter reads XML, so JSON clients
        // must pass a Moshi factory. Progress is on and both auth interceptors are off unless the
        // flags say otherwise.
        fun getInstance(
            url: String = c.clientBaseUrl,
            converterFactory: Converter.Factory = TikXmlConverterFactory.create(config.tikXml),
            hasAuth: Boolean = false, hasProgress: Boolean = true, hasOnesignalAuth: Boolean = false,
            customInterceptors: List<Interceptor>? = null
        ): CityguideClient {

            // The LiveData call adapter lets interface methods return LiveData<ApiResponse<T>>.
            // The suspend importSync and the Call of importForTest are handled by Retrofit itself.
            return Retrofit.Builder()
                .baseUrl(url)
                .client(OkHttpClient.Builder()
                    .apply {
                        // Read and write each time out after 30 seconds; the connect timeout keeps
                        // the OkHttp default.
                        readTimeout(30, TimeUnit.SECONDS)
                        writeTimeout(30, TimeUnit.SECONDS)
                        addFlipperInterceptor()
                        // Chucker is added as a network interceptor, so it records each request
                        // after all application interceptors, auth headers included, have run.
                        if (DevPrefs.getBooleanReturnTrueIfDebug("CHUCKER")) addNetworkInterceptor(
                            ChuckerInterceptor(appContext)
                        )
                        // Application interceptors run in the order they are added: OneSignal
                        // auth, then Firebase auth, then progress, then custom ones. A later
                        // interceptor sees any request changes made by an earlier one.
                        if (hasOnesignalAuth) addInterceptor(OneSignalAuthInterceptor())
                        if (hasAuth) addInterceptor(FirebaseAuthInterceptor())
                        // Only clients built with hasProgress get a ProgressInterceptor, so a
                        // listener passed to import can take effect only on those clients.
                        if (hasProgress) addInterceptor(ProgressInterceptor(pool))
                        // Custom interceptors go last. Both null and an empty list add nothing.
                        customInterceptors?.forEach{
                            addInterceptor(it)
                        }
                    }
                    .build())
                .addCallAdapterFactory(LiveDataCallAdapterFactory())
                .addConverterFactory(converterFactory)
                .build()
                .create(CityguideClient::class.java)
        }




        // Weather client: JSON through Moshi with RFC 3339 dates, no auth and the default progress
        // interceptor. The relative forecast/daily path resolves against the weather service base
        // URL set here.
        val weatherInstance: CityguideClient by lazy {
            // nullSafe maps a JSON null to a null Date instead of failing.
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
                .add(KotlinJsonAdapterFactory())
                .build()

            // This Moshi factory replaces the XML default of getInstance.
            val converterFactory = MoshiConverterFactory.create(moshi)

            getInstance(
                url = "http://api.openweathermap.org/data/2.5/",
                converterFactory = converterFactory,
                hasAuth = false
            )
        }

        // hasAuth and hasOnesignalAuth are negations of the same flag, so exactly one of the two
        // auth interceptors is installed.
        val feelingsInstance: CityguideClient by lazy {
            // The builder is left unbuilt here so that KotlinJsonAdapterFactory can be appended
            // before build(). The later instances repeat this two-step pattern.
            val moshi = Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())

            val converterFactory = MoshiConverterFactory.create(moshi.add(
                KotlinJsonAdapterFactory()
            ).build())
            getInstance(
                url = c.feelingsUrl,
                converterFactory = converterFactory,
                hasAuth = !c.useOnesginalAuth,
                hasOnesignalAuth = c.useOnesginalAuth
            )

        }

        // Bodies are read and written as plain String, which fits sendSurvey, getStyle and
        // getGeojson. Methods returning model types cannot be converted by this instance.
        val surveyInstance: CityguideClient by lazy {
            getInstance(
                url = c.clientBaseUrl,
                converterFactory = ScalarsConverterFactory.create()
            )
        }

        // General JSON client on the same base URL as surveyInstance, decoding model types with
        // Moshi and using no auth.
        val jsonInstance: CityguideClient by lazy {
            val moshi = Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())

            val converterFactory = MoshiConverterFactory.create(moshi.add(
                KotlinJsonAdapterFactory()
            ).build())
            getInstance(
                url = c.clientBaseUrl,
                converterFactory = converterFactory,
                hasAuth = false
            )
        }

        /**
         * Same client as [surveyInstance].
         */
        val mapInstance: CityguideClient = surveyInstance

        // Payment client: progress is off, and MplaAuthInterceptor is the only extra interceptor,
        // added after the built-in ones.
        val mplaInstance: CityguideClient by lazy {
            val moshi = Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())

            val converterFactory = MoshiConverterFactory.create(moshi.add(
                KotlinJsonAdapterFactory()
            ).build())
            getInstance(
                url = c.mplaUrl,
                converterFactory = converterFactory,
                hasProgress = false,
                customInterceptors = listOf(MplaAuthInterceptor())
            )
        }

        // Marketplace client: Date fields use MpItemDateAdapter instead of the RFC 3339 adapter,
        // and all three of OneSignal auth, Firebase auth and progress are on.
        val mpInstance: CityguideClient by lazy {
            val moshi = Moshi.Builder()
                .add(Date::class.java, MpItemDateAdapter().nullSafe())

            // Each enum adapter maps a JSON value that the enum lacks to the named fallback
            // constant, so a new server value decodes instead of throwing.
            val converterFactory = MoshiConverterFactory.create(
                moshi
                    .add(KotlinJsonAdapterFactory())
                    .add(
                        MPParamsType::class.java, EnumJsonAdapter.create(
                            MPParamsType::class.java
                        ).withUnknownFallback(MPParamsType.UNKNOWN)
                    )
                    .add(
                        MPAuthorizationType::class.java, EnumJsonAdapter.create(
                            MPAuthorizationType::class.java
                        ).withUnknownFallback(MPAuthorizationType.NO_AUTHORIZATION)
                    )
                    .add(
                        MPActionType::class.java, EnumJsonAdapter.create(
                            MPActionType::class.java
                        ).withUnknownFallback(MPActionType.UNKNOWN)
                    )
                    .build()
            )

            // With both auth flags true, the OneSignal interceptor runs before the Firebase one on
            // every request.
            getInstance(
                url = c.mpItemsBaseUrl,
                converterFactory = converterFactory,
                hasProgress = true,
                hasAuth = true,
                hasOnesignalAuth = true
            )
        }

        // SMS registration client with plain JSON and no auth. smsRegistration, verifyCode and
        // logout resolve their paths against its base URL.
        val smsRegistrationInstance: CityguideClient by lazy {
            val moshi = Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())

            val converterFactory = MoshiConverterFactory.create(moshi.add(
                KotlinJsonAdapterFactory()
            ).build())
            getInstance(
                url = c.smsRegisterBaseURL,
                converterFactory = converterFactory,
                hasAuth = false
            )
        }

        // Rating client with Firebase auth on. getRating, getRatingComments and addRating resolve
        // their paths against its base URL.
        val ratingInstance: CityguideClient by lazy {
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())

            val converterFactory = MoshiConverterFactory.create(moshi.add(
                KotlinJsonAdapterFactory()
            ).build())
            getInstance(
                url = c.ratingUrl,
                converterFactory = converterFactory,
                hasAuth = true
            )
        }

        // Editor client with JSON, RFC 3339 dates and no auth. When called on it, the relative
        // items and items/{itemId} paths resolve against its base URL.
        val editorInstance: CityguideClient by lazy {
            val moshi = Moshi.Builder()
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())

            val converterFactory = MoshiConverterFactory.create(moshi.add(
                KotlinJsonAdapterFactory()
            ).build())
            getInstance(
                url = c.editorApiUrl,
                converterFactory = converterFactory,
                hasAuth = false
            )
        }

        /**
         * Java-style accessors of the lazy clients, as the repositories and fragments call them.
         */
        @JvmName("mpInstanceOf")
        fun getMpInstance(): CityguideClient = mpInstance

        // Each @JvmName is required because a function named getEditorInstance, getMpInstance or
        // getRatingInstance would otherwise have the same JVM signature as the getter Kotlin
        // generates for the matching property.
        @JvmName("editorInstanceOf")
        fun getEditorInstance(): CityguideClient = editorInstance

        @JvmName("ratingInstanceOf")
        fun getRatingInstance(): CityguideClient = ratingInstance
    }
}
