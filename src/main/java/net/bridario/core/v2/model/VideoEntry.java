/*
 * Holds a video's caption, thumbnail URL and a full watch URL built from its id.
 */
package net.bridario.core.v2.model;

public class VideoEntry {
    private String text;
    private String urlThumb;
    private String videoId;

    public VideoEntry(String text, String id, String urlThumb) {
        this.text = text;
        // The constructor prefixes the given id, so id "abc" becomes a watch URL ending in
        // "v=abc"; setVideoId stores its argument as is, with no prefix added.
        this.videoId = "http://www.youtube.com/watch?v=" + id;
        this.urlThumb = urlThumb;
    }

    public String getText() {
        return this.text;
    }

    public String getUrlThumb() {
        return this.urlThumb;
    }

    public String getVideoId() {
        return this.videoId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrlThumb(String urlThumb) {
        this.urlThumb = urlThumb;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
