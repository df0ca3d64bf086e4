package org.cylerix.dk.redfeed.data.reddit;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.PublicContribution;

/**
 * Listing entry built from raw JSON. It adds no fields, only its own type.
 */
public class NativeAdSubmission extends PublicContribution {
    /**
     * Instantiates a Contribution object based on the JsonNode.
     *
     * @param data A JsonNode corresponding with the contribution.
     */
    public NativeAdSubmission(JsonNode data) {
        super(data);
    }
}
