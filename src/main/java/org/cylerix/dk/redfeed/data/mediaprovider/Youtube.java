/*
 * Builds a provider from the submission's oEmbed record, taking its thumbnail, link and title. The
 * link opens outside the app, and oEmbed data must be present.
 */
package org.cylerix.dk.redfeed.data.mediaprovider;

import android.content.Context;

import net.dean.jraw.models.OEmbed;
import net.dean.jraw.models.Submission;

public class Youtube extends MediaProvider {

    public Youtube(Context p_Context, Submission s) {
        super(p_Context);
        Parse(s);
    }

    private void Parse(Submission s){
        OEmbed oembed = s.getOEmbedMedia();
        this.setThumb(oembed.getThumbnail().getUrl().toString());
        openInternal = false;
        url = oembed.getUrl();
        title = oembed.getTitle();

    }
}
