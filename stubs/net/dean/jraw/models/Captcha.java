// Stand-in for net.dean.jraw.models.Captcha: a captcha the site made, known by its "iden"; its image is served at
// <base>captcha/<iden>.png.
package net.dean.jraw.models;

import net.dean.jraw.RedditClient;

import java.net.MalformedURLException;
import java.net.URL;

public class Captcha {
    private final String iden;

    public Captcha(String iden) {
        this.iden = iden;
    }

    public String getId() {
        return iden;
    }

    public URL getImageUrl() {
        try {
            return new URL(RedditClient.baseUrl() + "captcha/" + iden + ".png");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
