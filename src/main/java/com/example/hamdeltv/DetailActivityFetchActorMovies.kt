package com.example.hamdeltv

/**
 * An actor with more than 50 posts gets only 50 back.
 */
internal suspend fun DetailActivity.fetchActorMovies(actor: ActorModel): List<MovieModel> {
        // Use the read-only service; fetches up to 50 posts of this actor.
        val api = ApiClient.getReadService(this)
        return api.getPostsByActor(actor.id, 50)
}
