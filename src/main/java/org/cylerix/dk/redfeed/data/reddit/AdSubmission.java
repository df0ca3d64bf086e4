package org.cylerix.dk.redfeed.data.reddit;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.PublicContribution;

/**
 * Listing entry built from raw JSON. It adds nothing to PublicContribution beyond its own type.
 */
public class AdSubmission extends PublicContribution {
    /**
     * Instantiates a Contribution object based on the JsonNode.
     *
     * @param data A JsonNode corresponding with the contribution.
     */
    public AdSubmission(JsonNode data) {
        super(data);
    }
}
