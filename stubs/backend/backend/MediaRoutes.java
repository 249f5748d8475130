/*
 * Stand-in for the app's web services: the media categories' content (RSSActivity /
 * RSSFragmentTablet, VideosActivity / VideosTabletFragment, WebActivity / WebFragmentTablet,
 * MediaPlayerService), answered in the form in which that code reads it.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaRoutes {

    private MediaRoutes() {
    }

    /** Thumbnails already drawn, by file name. */
    private static final Map<String, byte[]> THUMBS = new ConcurrentHashMap<String, byte[]>();

    public static void register(Router r) {
        r.pattern("/rss/{file}", MediaRoutes::feed);
        r.pattern("/feeds/videos/{user}", MediaRoutes::videos);
        r.pattern("/thumbs/{file}", MediaRoutes::thumb);
        r.pattern("/radio/{file}", MediaRoutes::stream);
        r.pattern("/{site}/index.html", MediaRoutes::site);
    }

    /** GET /rss/{file}.xml (an "rss" category's url): the feed file data/{file}.xml as RSS 2.0. */
    static Response feed(Request r) throws Exception {
        String file = r.pathParams.get("file");
        File f = new File(State.get().dataDir, file);
        if (!file.matches("[A-Za-z0-9_-]+\\.xml") || !f.isFile()) {
            return Response.notFound(r);
        }
        return new Response(200, "application/rss+xml; charset=utf-8", Files.readAllBytes(f.toPath()));
    }

    /**
     * GET /feeds/videos/{user} (a "youtube" category's user): {"user", "videos": [{id, title,
     * thumbnail}]}, the user's videos from data/videos.json in their order; 404 for an unknown user.
     */
    static Response videos(Request r) {
        String user = r.pathParams.get("user");
        JsonObject users = State.get().seed("videos.json").getAsJsonObject().getAsJsonObject("users");
        if (!users.has(user)) {
            return Response.error(404, "Unknown user: " + user);
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : users.getAsJsonArray(user)) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            v.addProperty("thumbnail", "http://" + r.host + "/thumbs/" + v.get("id").getAsString() + ".png");
            out.add(v);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("user", user);
        answer.add("videos", out);
        return Response.json(answer);
    }

    /** GET /thumbs/{id}.png: a 16:9 placeholder thumbnail. */
    static Response thumb(Request r) {
        String file = r.pathParams.get("file");
        byte[] png = THUMBS.get(file);
        if (png == null) {
            png = Images.png(320, 180, Images.Shape.TRIANGLE, "#C62828");
            THUMBS.put(file, png);
        }
        return Response.png(png);
    }

    /**
     * GET /radio/{name}.mp3 (an "audio" category's url): a short MPEG-1 Layer III stream, 128 kbit/s
     * at 44.1 kHz, of silent frames (a frame header and empty side information).
     */
    static Response stream(Request r) {
        if (!r.pathParams.get("file").endsWith(".mp3")) {
            return Response.notFound(r);
        }
        int frameLength = 144 * 128000 / 44100;
        byte[] body = new byte[frameLength * 40];
        for (int i = 0; i < body.length; i += frameLength) {
            body[i] = (byte) 0xFF;
            body[i + 1] = (byte) 0xFB;
            body[i + 2] = (byte) 0x90;
        }
        return new Response(200, "audio/mpeg", body);
    }

    /**
     * GET /{site}/index.html (a "web" category's url, the advertiser's web page): the
     * page of the advertiser whose webB is that site, from its configuration's info.
     */
    static Response site(Request r) {
        State state = State.get();
        String path = "/" + r.pathParams.get("site") + "/";
        synchronized (state) {
            for (JsonObject c : state.configs.values()) {
                String web = c.getAsJsonObject("config").get("webB").getAsString();
                if (web.endsWith(path)) {
                    JsonObject info = c.getAsJsonObject("info");
                    String html = "<html><head><meta charset='UTF-8'><title>" + info.get("title").getAsString()
                            + "</title></head><body><h1>" + info.get("title").getAsString() + "</h1><p>"
                            + info.get("description").getAsString() + "</p><p>" + info.get("address").getAsString()
                            + "<br>" + info.get("phone").getAsString() + "</p></body></html>";
                    return Response.text(200, Response.HTML, html);
                }
            }
        }
        return Response.notFound(r);
    }
}
