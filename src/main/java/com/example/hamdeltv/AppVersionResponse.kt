/*
 * Maps a version-check JSON object onto Kotlin fields through Gson @SerializedName names, keeping
 * download_url and download_link as two separate nullable fields.
 */
package com.example.hamdeltv

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    @SerializedName("version_code")   val versionCode : Int     = 0,
    @SerializedName("version_name")   val versionName : String? = null,
    @SerializedName("force_update")   val forceUpdate : Boolean = false,
    @SerializedName("download_url")   val downloadUrl : String? = null,
    @SerializedName("download_link")  val downloadLink: String? = null,
    @SerializedName("message")        val message     : String? = null
)
