/*
 * Turns an Imgur submission into a MediaProvider that opens in the app. Create is the path
 * GetMediaProvider uses; it returns a plain MediaProvider and rewrites single-image links into
 * size-suffixed thumbnail URLs. The constructor instead reads title, link and thumbnail from the
 * submission's oEmbed record.
 */
package org.cylerix.dk.redfeed.data.mediaprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.dean.jraw.models.OEmbed;
import net.dean.jraw.models.Submission;

public class Imgur extends MediaProvider {

    public Imgur(Context context, Submission s){
        super(context);
        Parse(s);
    }

    private void Parse(Submission s){
        OEmbed oembed = s.getOEmbedMedia();
        this.setThumb(oembed.getThumbnail().getUrl().toString());
        openInternal = true;
        // The oEmbed link is preferred, and the submission URL is used when the oEmbed link is
        // null.
        if(oembed.getUrl() != null)
            url = oembed.getUrl();
        else
            url = s.getUrl();
        title = oembed.getTitle();

    }

    public static MediaProvider Create(Context p_Context, Submission submission) {
        MediaProvider mp = new MediaProvider(p_Context);
        mp.title = submission.getTitle();
        mp.setThumb(submission.getThumbnail());
        mp.url = submission.getUrl();
        mp.openInternal = true;
        // Gallery, album and topic links keep the submission thumbnail and only set hasMeta.
        if(mp.url.contains("/gallery/")
                || mp.url.contains("/a/")
                || mp.url.contains("/topic/")
           )
            mp.hasMeta = true;
        else {
            if(mp.url.endsWith(".jpg")
                    || mp.url.endsWith(".png")
                    || mp.url.endsWith(".gif")
                    ){
                // Scans from the end so only the extension is cut. For example, a URL ending
                // abc.png is cut to end in abc, which gives the thumbnails abct.jpg, abcm.jpg and
                // abcl.jpg.
                char[] chars = mp.url.toCharArray();
                for(int i = chars.length - 1; i >= 0; i--){
                    if(chars[i] == '.'){
                        // Thumbnail variants are the image id with a size suffix
                        mp.url = mp.url.substring(0, i);
                        mp.setThumbSmall(mp.url + "t" + ".jpg");
                        mp.setThumb(mp.url + "m" + ".jpg");
                        mp.setThumbLarge(mp.url + "l" + ".jpg");
                        // Restores the original extension by copying the tail of the submission
                        // URL past the cut point.
                        mp.url += submission.getUrl().substring(mp.url.length());
                        break;
                    }
                }
            } else if(mp.url.endsWith(".gifv")){
                mp.type = MediaProvider.GIF;
                char[] chars = mp.url.toCharArray();
                for(int i = chars.length - 1; i >= 0; i--){
                    if(chars[i] == '.'){
                        // Thumbnail variants are the image id with a size suffix
                        mp.url = mp.url.substring(0, i);
                        mp.setThumb(mp.url + "t" + ".jpg");
                        mp.setThumb(mp.url + "m" + ".jpg");
                        mp.setThumbLarge(mp.url + "l" + ".jpg");
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(p_Context);
                        boolean prefer_gif = sharedPref.getBoolean("today_widget_settings_prefer_gif_over_gifv", false);
                        mp.url += prefer_gif ? ".gif": ".gifv";

                        break;
                    }
                }
            } else {
                // A URL with no known extension is treated as a bare image id, so .jpg is appended
                // to the target.
                mp.setThumbSmall(mp.url + "t" + ".jpg");
                mp.setThumb(mp.url + "m" + ".jpg");
                mp.setThumbLarge(mp.url + "l" + ".jpg");
                mp.url += ".jpg";
            }
        }
        return mp;
    }
}
