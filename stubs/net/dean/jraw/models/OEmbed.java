// Stand-in for net.dean.jraw.models.OEmbed: the oEmbed description of a post's embedded media.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Getters read the wrapped oEmbed JSON node and give null for absent fields; a malformed thumbnail
 * address throws IllegalArgumentException.
 */
public class OEmbed extends RedditObject {
    public OEmbed(JsonNode data) {
        super(data);
    }

    public String getProviderName() {
        return text("provider_name");
    }

    public String getTitle() {
        return text("title");
    }

    public String getUrl() {
        return text("url");
    }

    public Thumbnail getThumbnail() {
        String url = text("thumbnail_url");
        return url == null ? null : new Thumbnail(url);
    }

    public static class Thumbnail {
        private final URL url;

        Thumbnail(String url) {
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public URL getUrl() {
            return url;
        }
    }
}
