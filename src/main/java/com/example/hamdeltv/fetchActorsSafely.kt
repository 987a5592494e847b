/*
 * Batch-fetches actors for a comma-separated id string, returning an empty list on any exception.
 */
package com.example.hamdeltv

internal suspend fun fetchActorsSafely(api: ApiService, idsStr: String): List<ActorModel> =
    try {
        api.getActorsBatch(idsStr)
    } catch (_: Exception) {
        emptyList()
    }
