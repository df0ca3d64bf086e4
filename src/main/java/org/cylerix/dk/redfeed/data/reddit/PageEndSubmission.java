/*
 * A contribution from a JSON node that also carries a page number and an ad flag, both fixed at
 * construction. The annotation registers it as the LINK kind with the submission serializer and
 * validation off.
 */
package org.cylerix.dk.redfeed.data.reddit;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.meta.Model;
import net.dean.jraw.models.meta.SubmissionSerializer;

@Model(kind = Model.Kind.LINK, serializer = SubmissionSerializer.class, validate = false)
public class PageEndSubmission extends PublicContribution {
    final private int pageNumber;
    final private boolean showAd;
    public PageEndSubmission(JsonNode data, int p_PageNumber, boolean p_ShowAd) {
        super(data);
        pageNumber = p_PageNumber;
        showAd = p_ShowAd;
    }

    public int getPageNumber(){ return pageNumber; }
    public boolean canShowAd() { return showAd; }
}
