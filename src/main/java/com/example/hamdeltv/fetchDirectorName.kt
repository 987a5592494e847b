package com.example.hamdeltv

internal suspend fun fetchDirectorName(movie: MovieModel, api: ApiService): String {
    // A missing director becomes "-", which is non-numeric and so returned unchanged.
    val dirRaw = movie.acf?.safeDirector?.trim() ?: "-"
    // A purely numeric director value is an actor id that still has to be resolved to a name
    if (!(dirRaw.matches(Regex("\\d+")))) return dirRaw
    return try {
        val actors = api.getActorsBatch(dirRaw)
        actors.firstOrNull()?.name ?: "-"
    } catch (_: Exception) {
        "-"
    }
}
