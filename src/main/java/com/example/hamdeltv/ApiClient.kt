/*
 * Builds and caches the app's HTTP stack. The main Retrofit ApiService uses an OkHttp client that
 * adds a bearer token, keeps cookies per host, retries failed GETs and renews the access token
 * after a 401. A separate read ApiService can target a read host and repeat GETs on the primary
 * base URL when that host fails or answers 5xx. Both clients share userToken, loaded lazily from
 * SessionManager, and one Gson setup whose list deserializers turn malformed lists into empty or
 * partial lists instead of errors. Renewal runs under refreshLock, and tokenGeneration lets
 * concurrent 401s share a single refresh; resetClient and resetReadService drop cached services so
 * the next get call rebuilds them.
 */
package com.example.hamdeltv

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import okhttp3.ConnectionPool
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Every field is process-wide, so all callers share the token, the cookie store and the cached
 * services.
 */
object ApiClient {

    /**
     * Built once by getService and reused until resetClient sets it back to null.
     */
    private var retrofit: Retrofit? = null
    /**
     * Access token read by the header interceptors of both clients; when it is null or empty, each
     * request reloads it from SessionManager.
     */
    var userToken: String? = null
    private var readService: ApiService? = null
    /**
     * Monitor for refreshAccessToken, so only one token refresh runs at a time across threads.
     */
    private val refreshLock = Any()
    private val authFlowMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Plain client for the refresh call. It has none of the interceptors below, so the refresh
     * request carries no bearer header, and a 401 on it cannot start another refresh.
     */
    private val authFlowClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    /**
     * Extra tries after the first for a GET that fails with IOException; 1 means two attempts in
     * all.
     */
    private const val RETRY_ATTEMPTS = 1
    /**
     * Bumped after each successful refresh. Example: two requests start at 0 and both get a 401;
     * the first refreshes and sets 1, and the second then sees 1 != 0 and reuses the token instead
     * of refreshing again.
     */
    @Volatile private var tokenGeneration: Int = 0
    /**
     * Cookies keyed by host name only. Each response with cookies replaces the whole list for its
     * host, and loading returns that list without filtering by path or expiry.
     */
    internal val cookieStore = ConcurrentHashMap<String, List<Cookie>>()

    /**
     * Drops both cached services, so the next getService and getReadService calls rebuild their
     * clients from current settings.
     */
    @Synchronized
    fun resetClient() {
        retrofit = null
        readService = null
    }

    @Synchronized
    fun getService(context: Context): ApiService {
        // Only the first call, or the first after resetClient, reads the base URL; later calls
        // reuse the built Retrofit whatever context they pass.
        if (retrofit == null) {
            val cm = ConfigManager(context)
            val currentBaseUrl = cm.getBaseUrl()
            // Logs full bodies. It sits before the header interceptor added below, so it sees each
            // request before User-Agent, Accept and the bearer header are set.
            val httpLoggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
                redactHeader("Authorization")
            }

            // Interceptors run in the order added: retry wraps token refresh, which wraps logging,
            // which wraps the header step, so a refreshed request passes through the header step
            // again.
            val httpClient = OkHttpClient.Builder()
                .addInterceptor(createRetryInterceptor())
                .addInterceptor(createTokenRefreshInterceptor(context))
                .addInterceptor(httpLoggingInterceptor)
                .cookieJar(object : CookieJar {
                    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                        cookieStore[url.host] = cookies
                    }

                    override fun loadForRequest(url: HttpUrl): List<Cookie> {
                        return cookieStore[url.host] ?: emptyList()
                    }
                })
                .addInterceptor { chain ->
                    val original = chain.request()
                    // Uses header, so these fixed values replace any the caller set under the same
                    // names.
                    val request = original.newBuilder()
                        .header("User-Agent", "Mozilla/5.0 (Android TV)")
                        .header("Accept", "application/json")
                        .header("Cache-Control", "no-cache")
                        .apply {
                            if (userToken.isNullOrEmpty()) {
                                userToken = SessionManager(context).getToken()
                            }
                            // Login, OTP, register and refresh endpoints get no bearer header even
                            // when a token is stored.
                            if (!isAuthFlowUrl(original.url.encodedPath)) {
                                val t = userToken
                                if (!t.isNullOrEmpty()) {
                                    header("Authorization", "Bearer $t")
                                }
                            }
                        }
                        .build()
                    chain.proceed(request)
                }
                .protocols(listOf(Protocol.HTTP_1_1))
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .connectionPool(ConnectionPool(4, 5, TimeUnit.SECONDS))
                .build()

            val gson = createGson()

            retrofit = Retrofit.Builder()
                .baseUrl(currentBaseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        }
        // Each call returns a new service proxy, but all of them share the one cached Retrofit and
        // its OkHttpClient.
        return retrofit!!.create(ApiService::class.java)
    }

    /**
     * Substring test on the encoded path, so any path containing a fragment counts; a path ending
     * auth/token/refresh/ matches both the first fragment and the last.
     */
    internal fun isAuthFlowUrl(encodedPath: String): Boolean {
        return encodedPath.contains("auth/token") ||
            encodedPath.contains("auth/otp/") ||
            encodedPath.contains("auth/register") ||
            encodedPath.contains("token/refresh")
    }

    /**
     * Retries only GET; any other method rethrows its first IOException at once. For a GET,
     * attempt 0 fails and loops, then attempt 1 fails and rethrows, so the caller sees the second
     * error. HTTP error statuses arrive as responses, not exceptions, and are not retried here.
     */
    private fun createRetryInterceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val isIdempotent = request.method == "GET"
        var lastErr: IOException? = null
        repeat(RETRY_ATTEMPTS + 1) { attempt ->
            try {
                return@Interceptor chain.proceed(request)
            } catch (e: IOException) {
                lastErr = e
                if (!isIdempotent || attempt >= RETRY_ATTEMPTS) {
                    throw e
                }
            }
        }
        throw lastErr ?: IOException("request failed")
    }

    /**
     * Auth-flow paths pass straight through, so a 401 from login or refresh never starts a
     * refresh.
     */
    private fun createTokenRefreshInterceptor(context: Context): Interceptor {
        val appContext = context.applicationContext
        return Interceptor { chain ->
            val request = chain.request()
            if (isAuthFlowUrl(request.url.encodedPath)) {
                return@Interceptor chain.proceed(request)
            }

            // Read before sending, so refreshAccessToken can tell whether another thread renewed
            // the token while this request was in flight.
            val generationAtStart = tokenGeneration
            val response = chain.proceed(request)
            if (response.code != 401) {
                return@Interceptor response
            }
            val session = SessionManager(appContext)
            val rt = session.getRefreshToken()
            // Noted before refreshing, because it decides below whether a failed refresh clears
            // the session.
            val hadRefreshToken = !rt.isNullOrEmpty()

            // A refresh that got no answer keeps the session: its network error goes to the caller.
            val newAccess = try { refreshAccessToken(appContext, generationAtStart) } catch (e: IOException) { response.close(); throw e }
            // With a new token, the 401 is closed and the request is sent once more. A second 401
            // comes back as is, because this retry goes down the chain rather than through this
            // interceptor again.
            if (!newAccess.isNullOrEmpty()) {
                response.close()
                val retried = request.newBuilder()
                    .header("Authorization", "Bearer $newAccess")
                    .build()
                return@Interceptor chain.proceed(retried)
            }

            // A stored refresh token could not renew access, so the local session is cleared; with
            // no refresh token nothing is cleared. In both cases the original 401 goes back to the
            // caller.
            if (hadRefreshToken) {
                session.clearLocalSession()
            }
            response
        }
    }

    /**
     * If the generation moved since the request was sent, it returns the in-memory or stored token
     * without a network call. Otherwise it refreshes, and bumps the generation only on success.
     */
    private fun refreshAccessToken(context: Context, generationAtRequest: Int): String? {
        synchronized(refreshLock) {
            if (tokenGeneration != generationAtRequest) {
                return ApiClient.userToken ?: SessionManager(context).getToken()
            }
            val refreshToken = SessionManager(context).getRefreshToken()
            val newTokens = performTokenRefresh(context, refreshToken)
            if (!newTokens.isNullOrEmpty()) {
                tokenGeneration++
                return newTokens
            }
            return null
        }
    }

    /**
     * Returns null with no call when there is no refresh token. An IOException propagates, so the
     * session is kept. A non-2xx status, empty body, unparsable JSON or missing access field all
     * yield null, which the interceptor treats as a failed refresh.
     */
    private fun performTokenRefresh(context: Context, refreshToken: String?): String? {
        if (refreshToken.isNullOrEmpty()) return null
        return try {
            val json = JSONObject().put("refresh", refreshToken).toString()
            val request = Request.Builder()
                .url(buildAuthFlowUrl(context, "api/v1/auth/token/refresh/"))
                .header("Accept", "application/json")
                .post(json.toRequestBody(authFlowMediaType))
                .build()
            val response = authFlowClient.newCall(request).execute()
            val body = response.use {
                if (it.isSuccessful) it.body?.string() else null
            }
            if (body.isNullOrEmpty()) return null
            val obj = JSONObject(body)
            val access = obj.optString("access", "")
            if (access.isEmpty()) return null
            val refresh = obj.optString("refresh", "")
            // The refresh token is passed only if the server returned a new one, and null
            // otherwise.
            SessionManager(context).updateTokens(access, if (refresh.isNotEmpty()) refresh else null)
            access
        } catch (e: IOException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Falls back to AppConfig.BASE_URL when the configured base is blank or not https, then adds a
     * slash if one is missing, so a base ending in api gives api/ followed by path.
     */
    private fun buildAuthFlowUrl(context: Context, path: String): String {
        val cm = ConfigManager(context)
        var base = cm.getBaseUrl()
        if (base.isBlank() || !base.startsWith("https://")) base = AppConfig.BASE_URL
        if (!base.endsWith("/")) base += "/"
        return base + path
    }

    /**
     * Clears only the read service; the main Retrofit stays cached.
     */
    fun resetReadService() {
        readService = null
    }

    @Synchronized
    fun getReadService(context: Context): ApiService {
        readService?.let { return it }

        val cm = ConfigManager(context)
        if (!AppConfig.hasReadHost) {
            // result unused; called for its side effect
            cm.getReadBaseUrl()
        }
        val primaryBase = cm.getBaseUrl()

        // With a dedicated read host, reads target it; otherwise they go to the primary base URL.
        val readBase = if (AppConfig.hasReadHost) AppConfig.READ_BASE_URL else primaryBase

        // Null when the read base and primary base match apart from trailing slashes, which makes
        // the fallback interceptor a pass-through.
        val fallbackBase =
            primaryBase.takeUnless {
                it.trimEnd('/') == readBase.trimEnd('/')
            }

        // Retry wraps fallback, which wraps the header step. So a fallback request also gets
        // headers, and a GET that throws IOException on both hosts is tried a second time.
        val readClient = OkHttpClient.Builder()
            .addInterceptor(createRetryInterceptor())
            .addInterceptor(createReadFallbackInterceptor(fallbackBase))
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(4, 5, TimeUnit.SECONDS))
            .dispatcher(
                Dispatcher().apply {
                    // Caps concurrent asynchronous calls per host at four; the dispatcher does not
                    // limit synchronous execute calls.
                    maxRequestsPerHost = 4
                },
            )
            .addInterceptor { chain ->
                val original = chain.request()
                val builder = original.newBuilder()
                    .header("Accept", "application/json")
                    .header("User-Agent", "Mozilla/5.0 (Android TV)")
                if (userToken.isNullOrEmpty()) {
                    userToken = SessionManager(context).getToken()
                }
                val t = userToken
                // Unlike the main client, this one keeps an Authorization header the caller
                // already set.
                if (!t.isNullOrEmpty() && !original.headers.names().contains("Authorization")) {
                    builder.header("Authorization", "Bearer $t")
                }
                chain.proceed(builder.build())
            }
            .build()

        val gson = createGson()
        val service = Retrofit.Builder()
            .baseUrl(readBase)
            .client(readClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)

        readService = service
        return service
    }

    /**
     * Affects only GETs. A request already aimed at the fallback host passes through unchanged, as
     * does any request when the fallback base is missing or its host cannot be parsed.
     */
    private fun createReadFallbackInterceptor(fallbackBase: String?): Interceptor =
        Interceptor { chain ->
            val request = chain.request()
            val fb = fallbackBase?.trim()?.trimEnd('/')
            if (fb.isNullOrEmpty() || request.method != "GET") {
                return@Interceptor chain.proceed(request)
            }
            val fallbackHost = runCatching { URI(fb).host }.getOrNull()
            if (fallbackHost.isNullOrEmpty() || request.url.host.equals(fallbackHost, ignoreCase = true)) {
                return@Interceptor chain.proceed(request)
            }

            // An IOException on the read host leaves this null, which routes the call to the
            // fallback.
            var primaryResponse: Response? = null
            try {
                primaryResponse = chain.proceed(request)
            } catch (_: IOException) {
                // سرور خواندن در دسترس نیست؛ به سرور اصلی برو
            }

            // اگر پاسخ معتبر بود، همان را برگردان
            if (primaryResponse != null && primaryResponse.code < 500) {
                return@Interceptor primaryResponse
            }
            // اگر پاسخ ناقص یا دارای خطای سمت سرور بود، ساکتش کن
            primaryResponse?.close()

            // --- Fallback به سرور اصلی ---
            val fallbackUrl = buildString {
                // Keeps the path and query but swaps scheme, host and port for the fallback base.
                // A request for /api/v1/movies/ with query page=2 becomes the fallback base plus
                // /api/v1/movies/?page=2; trimming the base's slash avoids a double slash.
                append(fb)
                append(request.url.encodedPath)
                request.url.encodedQuery?.let { append('?').append(it) }
            }
            chain.proceed(
                request.newBuilder()
                    .url(fallbackUrl)
                    .build(),
            )
        }

    /**
     * Lenient parsing accepts some malformed JSON. Each adapter is registered for one exact List
     * type, so only fields of exactly those types use the tolerant deserializers.
     */
    private fun createGson(): Gson {
        return GsonBuilder()
            .setLenient()
            .registerTypeAdapter(object : TypeToken<List<@JvmSuppressWildcards Int>>() {}.type, SafeIntListDeserializer())
            .registerTypeAdapter(object : TypeToken<List<@JvmSuppressWildcards String>>() {}.type, SafeStringListDeserializer())
            .registerTypeAdapter(object : TypeToken<List<@JvmSuppressWildcards SeasonModel>>() {}.type, SafeGeneralListDeserializer<SeasonModel>())
            .registerTypeAdapter(object : TypeToken<List<@JvmSuppressWildcards FilmRow>>() {}.type, SafeGeneralListDeserializer<FilmRow>())
            .registerTypeAdapter(object : TypeToken<List<@JvmSuppressWildcards DownloadItem>>() {}.type, SafeGeneralListDeserializer<DownloadItem>())
            .registerTypeAdapter(object : TypeToken<List<@JvmSuppressWildcards EpisodeModel>>() {}.type, SafeGeneralListDeserializer<EpisodeModel>())
            .registerTypeAdapter(object : TypeToken<List<@JvmSuppressWildcards MovieModel>>() {}.type, SafeGeneralListDeserializer<MovieModel>())
            .create()
    }

    /**
     * Any value that is not an array gives an empty list. One element that fails to deserialize
     * empties the whole list rather than dropping just that element.
     */
    class SafeGeneralListDeserializer<T> : JsonDeserializer<List<T>> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<T> {
            val list = mutableListOf<T>()
            try {
                if (json.isJsonArray) {
                    val jsonArray = json.asJsonArray
                    // typeOfT is the registered List type, and its first type argument supplies
                    // the element class, since T is erased at runtime.
                    val itemType = (typeOfT as ParameterizedType).actualTypeArguments[0]
                    for (element in jsonArray) {
                        val item = context.deserialize<T>(element, itemType)
                        list.add(item)
                    }
                }
            } catch (e: Exception) {
                return emptyList()
            }
            return list
        }
    }

    /**
     * Bad elements are dropped one at a time: [1, "2", "x"] gives [1, 2], because asInt parses
     * numeric strings and the failure on "x" is ignored. A lone number or numeric string becomes a
     * one-element list, and an object gives an empty list.
     */
    class SafeIntListDeserializer : JsonDeserializer<List<Int>> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<Int> {
            val list = mutableListOf<Int>()
            try {
                if (json.isJsonArray) {
                    val jsonArray = json.asJsonArray
                    for (element in jsonArray) {
                        try {
                            list.add(element.asInt)
                        } catch (e: Exception) {
                            // Ignore
                        }
                    }
                } else if (json.isJsonPrimitive) {
                    val primitive = json.asJsonPrimitive
                    if (primitive.isNumber) list.add(primitive.asInt)
                    // اگر رشته بود و عدد بود اضافه کن
                    if (primitive.isString) {
                        val sVal = primitive.asString.toIntOrNull()
                        if (sVal != null) list.add(sVal)
                    }
                }
            } catch (e: Exception) {
                // Ignore
            }
            return list
        }
    }

    /**
     * Array elements become text through asString, so numbers and booleans inside arrays are kept.
     * The first object element stops the loop, and the items read so far are returned: ["a", {},
     * "b"] gives ["a"]. A lone boolean or object gives an empty list.
     */
    class SafeStringListDeserializer : JsonDeserializer<List<String>> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<String> {
            val list = mutableListOf<String>()
            try {
                if (json.isJsonArray) {
                    val jsonArray = json.asJsonArray
                    for (element in jsonArray) {
                        list.add(element.asString)
                    }
                } else if (json.isJsonPrimitive && !json.asJsonPrimitive.isBoolean) {
                    list.add(json.asString)
                }
            } catch (e: Exception) {
                // Ignore
            }
            return list
        }
    }
}
