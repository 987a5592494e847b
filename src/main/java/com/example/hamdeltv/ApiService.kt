/*
 * Describes the backend HTTP API the TV app calls, as a Retrofit interface whose suspend methods
 * Retrofit turns into requests at run time, each returning the decoded body or throwing when the
 * call fails. Paths are relative, so they resolve against the base URL the Retrofit builder sets.
 * Protected calls take the Authorization value as a plain argument, because nothing here stores a
 * token between calls. Catalog listings page with count and offset pairs, and several filters
 * share one recent-posts endpoint.
 */
package com.example.hamdeltv

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Kotlin default arguments are filled in at the call site, so Retrofit always receives count,
 * offset, per_page and platform values; only nullable parameters left null are dropped from the
 * request.
 */
interface ApiService {

    // -------------------------------------------------------------------------
    // Authentication
    // -------------------------------------------------------------------------

    @POST("api/v1/auth/token/")
    suspend fun loginUser(@Body request: LoginRequest): LoginResponse

    @POST("api/v1/auth/register/")
    suspend fun registerUser(@Body request: RegisterRequest): SimpleResponse

    /**
     * The token string is sent verbatim as the header value, so any scheme prefix must already be
     * part of it.
     */
    @GET("api/v1/auth/me/")
    suspend fun getUserProfile(@Header("Authorization") token: String): UserProfile

    @POST("api/v1/auth/otp/send/")
    suspend fun sendOtp(@Body request: SendOtpRequest): SimpleResponse

    /**
     * verifyOtp is the second step after sendOtp and yields the same LoginResponse type as
     * loginUser, so both sign-in routes end in the same response shape.
     */
    @POST("api/v1/auth/otp/verify/")
    suspend fun verifyOtp(@Body request: VerifyOtpRequest): LoginResponse

    @GET("api/v1/auth/vip-status/")
    suspend fun checkVipStatus(@Header("Authorization") token: String): VipStatusResponse

    /**
     * Both arguments are optional, so devices can be looked up by token or by mobile; a null
     * header or query is omitted, and with neither set the request carries no identifying value.
     */
    @GET("api/v1/auth/devices/")
    suspend fun getActiveDevices(
        @Header("Authorization") token: String? = null,
        @Query("mobile") mobile: String? = null
    ): List<DeviceItem>

    /**
     * A null token drops the Authorization header entirely, leaving the request body as the only
     * input.
     */
    @POST("api/v1/auth/devices/remove/")
    suspend fun removeDevice(
        @Header("Authorization") token: String? = null,
        @Body request: ManageDeviceRequest
    ): SimpleResponse

    // -------------------------------------------------------------------------
    // App Config / Version Check
    // -------------------------------------------------------------------------

    @GET("api/v1/catalog/app-config/")
    suspend fun checkAppVersion(@Query("platform") platform: String = "tv"): AppVersionResponse

    // -------------------------------------------------------------------------
    // Home Layout
    // -------------------------------------------------------------------------

    @GET("api/v1/catalog/home-layout/")
    suspend fun getHomeLayout(): HomeLayoutResponse

    // -------------------------------------------------------------------------
    // Categories
    // -------------------------------------------------------------------------

    @GET("api/v1/catalog/categories/")
    suspend fun getSubCategories(
        @Query("parent") parentId: Int,
        @Query("home") home: Int? = null,
        @Query("per_page") perPage: Int = 50
    ): List<CategoryModel>

    // -------------------------------------------------------------------------
    // Posts / Movies
    // -------------------------------------------------------------------------

    @GET("api/v1/catalog/posts/recent/")
    suspend fun getRecentPosts(
        @Query("count") count: Int = 20,
        @Query("type") type: String? = null,
        @Query("offset") offset: Int = 0
    ): List<MovieModel>

    /**
     * Paging is offset based: the third page of 20 items is count=20, offset=40.
     */
    @GET("api/v1/catalog/posts/most-viewed/")
    suspend fun getMostViewedPosts(
        @Query("count") count: Int = 20,
        @Query("offset") offset: Int = 0
    ): List<MovieModel>

    /**
     * The category ID fills the path segment, while count and offset go in the query string.
     */
    @GET("api/v1/catalog/posts/by-category/{category_id}/")
    suspend fun getPostsByCategory(
        @Path("category_id") categoryId: Int,
        @Query("count") count: Int = 20,
        @Query("offset") offset: Int = 0
    ): List<MovieModel>

    // Posts Filtering
    @GET("api/v1/catalog/posts/by-genre/{genre_id}/")
    suspend fun getPostsByGenre(
        @Path("genre_id") genreId: Int,
        @Query("count") count: Int = 20,
        @Query("offset") offset: Int = 0
    ): List<MovieModel>

    /**
     * Year, country, director and type filters all reuse the recent-posts path and differ only in
     * the added query key; getPostsByYear(5) requests posts/recent/?year=5&count=20&offset=0, with
     * yearId sent under the key year.
     */
    @GET("api/v1/catalog/posts/recent/")
    suspend fun getPostsByYear(
        @Query("year") yearId: Int,
        @Query("count") count: Int = 20,
        @Query("offset") offset: Int = 0
    ): List<MovieModel>

    @GET("api/v1/catalog/posts/recent/")
    suspend fun getPostsByCountry(
        @Query("country") countryId: Int,
        @Query("count") count: Int = 20,
        @Query("offset") offset: Int = 0
    ): List<MovieModel>

    @GET("api/v1/catalog/posts/recent/")
    suspend fun getPostsByDirector(
        @Query("director") directorId: Int,
        @Query("count") count: Int = 20,
        @Query("offset") offset: Int = 0
    ): List<MovieModel>

    // به دست آوردن لیست همه ژانرها
    @GET("api/v1/catalog/genres/")
    suspend fun getAllGenres(
        @Query("per_page") count: Int = 100
    ): List<GenreModel>

    /**
     * Returns one MovieModel, not a list, for the given ID.
     */
    @GET("api/v1/catalog/posts/{id}/")
    suspend fun getPostDetails(@Path("id") id: Int): MovieModel

    /**
     * The term is URL-encoded by Retrofit; this call has no count or offset, so the server decides
     * how many results come back.
     */
    @GET("api/v1/catalog/posts/search/")
    suspend fun searchPosts(
        @Query("term") query: String
    ): List<MovieModel>

    /**
     * All IDs travel as a single query value, so the caller must join them into one string before
     * calling.
     */
    @GET("api/v1/catalog/actors/batch/")
    suspend fun getActorsBatch(
        @Query("ids") ids: String
    ): List<ActorModel>

    @GET("api/v1/catalog/posts/recent/")
    suspend fun getPostsByType(
        @Query("type") type: String,
        @Query("count") count: Int = 20,
        @Query("offset") offset: Int = 0
    ): List<MovieModel>

    /**
     * Takes no paging arguments, unlike the other list calls.
     */
    @GET("api/v1/catalog/posts/{id}/similar/")
    suspend fun getSimilarPosts(@Path("id") id: Int): List<MovieModel>

    // -------------------------------------------------------------------------
    // Comments / Interactions
    // -------------------------------------------------------------------------

    @GET("api/v1/interactions/comments/")
    suspend fun getComments(@Query("media_id") mediaId: Int): List<CommentModel>

    /**
     * The response is the stored CommentModel, which the caller can show without refetching the
     * list.
     */
    @POST("api/v1/interactions/comments/")
    suspend fun sendComment(
        @Header("Authorization") token: String,
        @Body request: PostCommentRequest
    ): CommentModel

    // -------------------------------------------------------------------------
    // Actors
    // -------------------------------------------------------------------------

    @GET("api/v1/catalog/actors/{id}/movies/")
    suspend fun getPostsByActor(
        @Path("id") actorId: Int,
        @Query("count") count: Int = 20,
        @Query("offset") offset: Int = 0
    ): List<MovieModel>

    // -------------------------------------------------------------------------
    // History / Favorites
    // -------------------------------------------------------------------------

    @GET("api/v1/interactions/history/")
    suspend fun getUserHistory(@Header("Authorization") token: String): List<HistoryItem>

    /**
     * Returns the created HistoryItem rather than a status, so the caller receives the server's
     * stored record.
     */
    @POST("api/v1/interactions/history/")
    suspend fun addToHistory(
        @Header("Authorization") token: String,
        @Body request: AddHistoryRequest
    ): HistoryItem

    @GET("api/v1/interactions/favorites/")
    suspend fun getUserFavorites(@Header("Authorization") token: String): List<FavoriteItem>

    @POST("api/v1/interactions/favorites/")
    suspend fun addToFavorites(
        @Header("Authorization") token: String,
        @Body request: FavoriteRequest
    ): FavoriteItem

    /**
     * The item to remove is named by the media_id query, and no request body is sent.
     */
    @DELETE("api/v1/interactions/favorites/")
    suspend fun removeFromFavorites(
        @Header("Authorization") token: String,
        @Query("media_id") mediaId: Int
    ): SimpleResponse

    // -------------------------------------------------------------------------
    // Notifications
    // -------------------------------------------------------------------------

    @GET("api/v1/interactions/notifications/")
    suspend fun getNotificationList(
        @Header("Authorization") token: String? = null
    ): List<NotificationItem>
}
