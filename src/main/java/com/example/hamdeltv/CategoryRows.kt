/*
 * Builds screen rows: the home layout's sections when isHome, otherwise one row per subcategory of
 * rootCatId; any exception while fetching is treated as having none.
 */
package com.example.hamdeltv

internal suspend fun MainActivity.loadCategoryRows(isHome: Boolean, rootCatId: Int): List<HomeRowModel> {
        if (isHome) {
            val sections = try {
                ApiClient.getReadService(this).getHomeLayout().sections.orEmpty()
            } catch (e: Exception) {
                emptyList()
            }
            return buildHomeRows(sections)
        }

        val subCats = try {
            ApiClient.getReadService(this).getSubCategories(rootCatId)
        } catch (e: Exception) {
            emptyList()
        }

        // Each subcategory row starts with type "CAT" and no items.
        return subCats.map { cat ->
            HomeRowModel(cat.id, htmlToText(cat.name), "CAT", ArrayList())
        }
    }
