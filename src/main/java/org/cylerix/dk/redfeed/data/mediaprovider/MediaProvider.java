/*
 * Holds what the app needs to show and open a link: title, three thumbnail sizes, target URL,
 * whether it opens in the app, a fallback drawable and a WEB/GIF type. It is built either from a
 * Submission or from a raw URL. The Submission path first picks a provider and then may set a
 * placeholder drawable from the raw thumbnail field.
 */
package org.cylerix.dk.redfeed.data.mediaprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.Serializable;

import net.dean.jraw.models.Submission;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Telemetry;

public class MediaProvider implements Serializable {
    public String title;
    private String thumb;
    private String thumbSmall;
    private String thumbLarge;
    public String url;
    public boolean openInternal;
    /**
     * Set only for the placeholder thumbnail kinds handled in GetMediaProvider; otherwise it stays
     * 0.
     */
    public int resourceThumb = 0;
    public boolean hasMeta = false;
    /**
     * Only the oEmbed video case and Imgur .gifv links set GIF.
     */
    public int type = WEB;

    public static final int GIF = 1;
    public static final int WEB = 0;

    /**
     * The context is not stored, so every field keeps its declared default.
     */
    public MediaProvider(Context p_Context){

    }

    /**
     * Tries, in order, the oEmbed provider name, an imgur.com domain, a .pdf URL (which opens
     * outside the app), and finally a generic in-app link.
     */
    public static MediaProvider GetMediaProvider(Context p_Context, Submission s)
    {
        Telemetry.logMessage("MediaProvider parsing");
        MediaProvider mediaProvider = null;
        if(s.getOEmbedMedia() != null){
            String provider = s.getOEmbedMedia().getProviderName();
            // A null provider name skips the switch and leaves mediaProvider null for the fallback
            // below.
            if(provider != null)
            switch (provider)
            {
                case "Youtube":
                case "YouTube":
                    mediaProvider = new Youtube(p_Context, s);
                    break;
                case "Imgur":
                    mediaProvider = Imgur.Create(p_Context, s);
                    break;
                default:
                    Log.d("MediaProvider", "Unknown provider " + provider);
                    mediaProvider = new MediaProvider(p_Context);
                    mediaProvider.title = s.getTitle();
                    // A GIF oEmbed thumbnail is replaced by the submission's own thumbnail.
                    if(!s.getOEmbedMedia().getThumbnail().getUrl().toString().endsWith(".gif")){
                        mediaProvider.setThumb(s.getOEmbedMedia().getThumbnail().getUrl().toString());
                    } else {
                        mediaProvider.setThumb(s.getThumbnail());
                    }
                    mediaProvider.url = s.getUrl();
                    mediaProvider.openInternal = true;
                    // An oEmbed type of video marks the item GIF; any other type, or a missing
                    // one, gives WEB.
                    if(s.getOEmbedMedia().getDataNode().get("type") != null && s.getOEmbedMedia().getDataNode().get("type").asText().equals("video")) {
                        mediaProvider.type = GIF;
                    } else
                        mediaProvider.type = WEB;
                    break;
            }

        } else if(s.getDomain() != null && s.getDomain().contains("imgur.com")){
          mediaProvider = Imgur.Create(p_Context, s);
        } else if(s.getUrl() != null && s.getUrl().endsWith(".pdf")) {
            mediaProvider = new MediaProvider(p_Context);
            mediaProvider.title = s.getTitle();
            mediaProvider.setThumb(s.getThumbnail());
            mediaProvider.url = s.getUrl();
            mediaProvider.openInternal = false;
        } else {
            mediaProvider = new MediaProvider(p_Context);
            mediaProvider.title = s.getTitle();
            mediaProvider.setThumb(s.getThumbnail());
            mediaProvider.url = s.getUrl();
            mediaProvider.openInternal = true;
        }
        // This is reached only when oEmbed data exists but has no provider name.
        if(mediaProvider == null) {
            mediaProvider = new MediaProvider(p_Context);
            mediaProvider.title = s.getTitle();
            mediaProvider.setThumb(s.getThumbnail());
            mediaProvider.url = s.getUrl();
            mediaProvider.openInternal = true;
        }
        // For thumbnail kinds other than URL or NONE: nsfw gets the NSFW drawable unless the NSFW
        // preference is on, self and default get their own drawables, and other values leave
        // resourceThumb unchanged.
        if(s.getThumbnailType() != Submission.ThumbnailType.URL &&
                s.getThumbnailType() != Submission.ThumbnailType.NONE
                ){
            String thumbnail = s.getDataNode().get("thumbnail").asText();
            if(thumbnail.compareTo("nsfw") == 0) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(p_Context);
                boolean show_nsfw = sharedPref.getBoolean("today_widget_settings_content_fetch_nsfw", false);
                if(!show_nsfw) {
                    mediaProvider.resourceThumb = R.drawable.nsfw;
                }
            }
            else if(thumbnail.compareTo("self") == 0)
                mediaProvider.resourceThumb = R.drawable.self;
            else if(thumbnail.compareTo("default") == 0)
                mediaProvider.resourceThumb = R.drawable.ic_no_image;
        }
        return mediaProvider;
    }

    /**
     * ext is the lowercased text after the last dot, or the whole URL when there is no dot. For
     * example, photo.PNG gives png, which maps to image/png and so opens in the app.
     */
    public static MediaProvider GetMediaProvider(Context p_Context, String p_URL)
    {
        Telemetry.logMessage("MediaProvider parsing url");
        String ext = p_URL.substring(p_URL.lastIndexOf('.') + 1).toLowerCase();
        if(ext.length() == 0){
        }
        if(ext.equals("svg")){
        }
        // Open internally only when the extension maps to an image or video MIME type
        boolean open_internal = true;
        if(!ext.equals("gifv")){ // gifv has no MIME type but is always opened internally
            String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            // Unknown extensions and non-image, non-video types open outside the app.
            if(mime_type == null) {
                open_internal = false;
            } else if(mime_type.contains("image") || mime_type.contains("video"))
                open_internal = true;
            else
                open_internal = false;
        }

        MediaProvider mp = new MediaProvider(p_Context);
        // An untitled item that uses the URL itself as its thumbnail.
        mp.title = "";
        mp.setThumb(p_URL);
        mp.url = p_URL;
        mp.openInternal = open_internal;
        return mp;
    }

    public String getThumb() {
        return thumb;
    }

    /**
     * Fills all three sizes with one URL, so distinct small or large thumbnails must be set after
     * this call.
     */
    public void setThumb(String thumb) {
        this.thumb = thumb;
        this.thumbSmall = thumb;
        this.thumbLarge = thumb;
    }

    public String getThumbSmall() {
        return thumbSmall;
    }

    public void setThumbSmall(String thumbSmall) {
        this.thumbSmall = thumbSmall;
    }

    public String getThumbLarge() {
        return thumbLarge;
    }

    public void setThumbLarge(String thumbLarge) {
        this.thumbLarge = thumbLarge;
    }
}
