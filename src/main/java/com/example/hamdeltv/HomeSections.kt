/*
 * Fetches home layout sections, treating a null section list as empty.
 */
package com.example.hamdeltv

internal suspend fun MainActivity.loadHomeSections(): List<HomeSectionModel> {
        return ApiClient.getReadService(this).getHomeLayout().sections.orEmpty()
    }
