// Stand-in for the catalogue server, for tests and local runs: the catalogue read from catalog.json
// (posts, genres, categories, people) and the JSON the app's models read from it.
package stubs;

import com.google.gson.*;
import java.time.LocalDate;
import java.util.*;
import java.util.function.*;

final class Catalog {
    final JsonObject data;
    final Map<Integer, JsonObject> posts = new LinkedHashMap<>(), genres = new LinkedHashMap<>(), cats = new LinkedHashMap<>(), people = new LinkedHashMap<>();
    final Map<Integer, Integer> views = new HashMap<>();
    final String base;

    Catalog(JsonObject data, String base) {
        this.data = data;
        this.base = base;
        for (JsonElement e : data.getAsJsonArray("posts")) add(e.getAsJsonObject());
        JsonObject f = data.getAsJsonObject("fill"); // generated movies, enough to page through lists
        for (int i = 0; f != null && i < f.get("count").getAsInt(); i++) {
            JsonObject p = f.getAsJsonObject("template").deepCopy();
            p.addProperty("id", f.get("first_id").getAsInt() + i);
            p.addProperty("fa", str(p, "fa") + " " + (i + 1));
            p.addProperty("en", str(p, "en") + " " + (i + 1));
            p.addProperty("year", p.get("year").getAsInt() + i % 20);
            p.addProperty("date", LocalDate.parse(str(p, "date")).minusDays(i).toString());
            for (Map.Entry<String, JsonElement> c : f.getAsJsonObject("cycle").entrySet()) {
                JsonArray all = c.getValue().getAsJsonArray(), one = new JsonArray();
                one.add(all.get(i % all.size()));
                p.add(c.getKey(), one);
            }
            add(p);
        }
        Map<String, Map<Integer, JsonObject>> into = Map.of("genres", genres, "categories", cats, "people", people);
        into.forEach((k, m) -> data.getAsJsonArray(k).forEach(e -> m.put(id(e.getAsJsonObject()), e.getAsJsonObject())));
    }

    private void add(JsonObject p) {
        posts.put(id(p), p);
        views.put(id(p), p.has("views") ? p.get("views").getAsInt() : 0);
    }

    static final Gson GSON = new Gson();

    /** A JSON object from key, value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonArray arr(JsonElement... items) {
        return GSON.toJsonTree(items).getAsJsonArray();
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    static boolean has(JsonObject p, String key, int id) {
        return p.has(key) && p.getAsJsonArray(key).contains(new JsonPrimitive(id));
    }

    /** A post is in a category when one of its categories is that category or lies below it. */
    boolean inCategory(JsonObject p, int cat) {
        if (p.has("cats")) for (JsonElement e : p.getAsJsonArray("cats"))
            for (int c = e.getAsInt(); c != 0 && cats.containsKey(c); c = cats.get(c).get("parent").getAsInt()) if (c == cat) return true;
        return false;
    }

    /** Newest first (date, then id), filtered. */
    List<JsonObject> recent(Predicate<JsonObject> filter) {
        return posts.values().stream().filter(filter)
                .sorted(Comparator.comparing((JsonObject p) -> str(p, "date")).thenComparing(Catalog::id).reversed()).toList();
    }

    List<JsonObject> mostViewed() {
        return posts.values().stream().filter(p -> views.get(id(p)) > 0)
                .sorted(Comparator.comparing((JsonObject p) -> -views.get(id(p))).thenComparing(Catalog::id)).toList();
    }

    private JsonArray refs(JsonObject p, String key, Map<Integer, JsonObject> from, Function<JsonObject, JsonObject> view) {
        JsonArray out = new JsonArray();
        if (p.has(key)) for (JsonElement e : p.getAsJsonArray(key)) if (from.containsKey(e.getAsInt())) out.add(view.apply(from.get(e.getAsInt())));
        return out;
    }

    private long count(Predicate<JsonObject> p) {
        return posts.values().stream().filter(p).count();
    }

    JsonObject genre(JsonObject g) {
        return obj("id", id(g), "name", str(g, "name"), "slug", str(g, "slug"), "count", count(p -> has(p, "genres", id(g))));
    }

    JsonObject category(JsonObject c) {
        return obj("id", id(c), "name", str(c, "name"), "slug", str(c, "slug"), "parent", c.get("parent"),
                "count", count(p -> inCategory(p, id(c))), "showOnHome", c.get("home"));
    }

    JsonObject person(JsonObject a) {
        return obj("id", id(a), "name", str(a, "name"), "image", base + "img/person/" + id(a) + ".png",
                "media_count", count(p -> has(p, "actors", id(a)) || has(p, "directors", id(a))));
    }

    /** A post as MovieModel reads it. Directors carry only their numeric id: the app resolves names via actors/batch. */
    JsonObject movie(JsonObject p) {
        int id = id(p);
        String type = str(p, "type"), media = base + "media/", date = str(p, "date") + "T10:00:00Z";
        JsonObject m = obj("id", id, "title_fa", str(p, "fa"), "title_en", str(p, "en"), "content_type", type,
                "poster", base + "img/poster/" + id + ".png", "backdrop", base + "img/backdrop/" + id + ".png",
                "imdb_rating", str(p, "imdb"), "imdb_id", str(p, "imdb_id"), "year", str(p, "year"), "duration", str(p, "duration"),
                "is_dubbed", p.has("dub") && p.get("dub").getAsBoolean(), "is_subbed", p.has("sub") && p.get("sub").getAsBoolean(),
                "story", str(p, "story"), "genres", refs(p, "genres", genres, g -> g), "categories", refs(p, "cats", cats, this::category),
"directors", refs(p, "directors", people, d -> obj("id", id(d))),
                "actors", refs(p, "actors", people, this::person), "created_at", date, "updated_at", date);
        if ("movie".equals(type)) {
            m.addProperty("online_link", media + "p" + id + "/index.m3u8");
            m.add("download_links", arr(obj("link", media + "p" + id + "/movie.mp3", "quality", "480p")));
        } else if ("series".equals(type)) {
            JsonArray seasons = new JsonArray();
            for (JsonElement se : p.getAsJsonArray("seasons")) {
                int n = se.getAsJsonObject().get("n").getAsInt();
                JsonArray eps = new JsonArray();
                for (int e = 1, eid = id * 1000 + n * 100 + 1; e <= se.getAsJsonObject().get("episodes").getAsInt(); e++, eid++)
                    eps.add(obj("id", eid, "episode_number", e, "title", "قسمت " + e, "poster", base + "img/episode/" + eid + ".png",
                            "online_link_serial", media + "e" + eid + "/index.m3u8",
                            "download_links", arr(obj("link", media + "e" + eid + "/episode.mp3", "quality", "480p"))));
                seasons.add(obj("id", id * 100 + n, "season_number", n, "name", "فصل " + n, "episodes", eps));
            }
            m.add("seasons", seasons);
        } else if ("music".equals(type)) {
            JsonArray tracks = new JsonArray(), names = p.getAsJsonArray("tracks");
            for (int t = 0, tid = id * 100 + 1; t < names.size(); t++, tid++) {
                JsonObject tr = obj("music-name", names.get(t), "poster", base + "img/track/" + tid + ".png", "qualities", arr(obj(
                        "quality-music-select", "128", "quality-music", "128 kbps", "dl-music-link", media + "t" + tid + "/track.mp3")));
                // The last track has only its download link, so both ways to a track's URL are used.
                if (t < names.size() - 1) tr.addProperty("online_link", media + "t" + tid + "/index.m3u8");
                tracks.add(tr);
            }
            m.add("download_links", tracks);
        }
        return m;
    }
}
