/*
 * Turns a JSON genre array into GenreModel objects and accepts either plain string names or full
 * objects. Gson calls it wherever it is registered for List<GenreModel>. It returns an empty list
 * rather than null for input it cannot use.
 */
package com.example.hamdeltv

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class FlexibleGenreListDeserializer : JsonDeserializer<List<GenreModel>> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): List<GenreModel> {
        val genres = mutableListOf<GenreModel>()
        // A null, object or scalar payload yields an empty list.
        if (json == null || !json.isJsonArray) return genres

        json.asJsonArray.forEach { element ->
            if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                val name = element.asString
                // A bare string such as "Drama" becomes GenreModel(0, "Drama", null, 0), so it
                // carries id 0 and count 0.
                genres.add(GenreModel(id = 0, name = name, slug = null, count = 0))
            } else if (element.isJsonObject) {
                val obj = element.asJsonObject
                // Missing or JSON null fields fall back to 0, or to an empty name.
                fun field(key: String) = obj.get(key)?.takeUnless { it.isJsonNull }
                val id = field("id")?.asInt ?: 0
                val name = field("name")?.asString ?: ""
                val slug = field("slug")?.asString
                val count = field("count")?.asInt ?: 0
                genres.add(GenreModel(id = id, name = name, slug = slug, count = count))
            }
        }
        return genres
    }
}
