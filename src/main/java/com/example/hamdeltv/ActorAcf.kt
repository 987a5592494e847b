/*
 * Converts an image value given as a string or number into a string, or null otherwise.
 */
package com.example.hamdeltv

data class ActorAcf(
    val image: Any?
) {
    val imageUrl: String? get() = when (image) {
        is String -> if (image.isNotEmpty()) image else null
        is Int -> image.toString()
        is Double -> image.toInt().toString()
        else -> null
    }
}
