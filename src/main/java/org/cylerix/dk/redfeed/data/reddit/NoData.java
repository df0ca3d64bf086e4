package org.cylerix.dk.redfeed.data.reddit;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.PublicContribution;

/**
 * Contribution subtype with no fields of its own, built from the given JSON.
 */
public class NoData extends PublicContribution {
    /**
     * Instantiates a Contribution object based on the JsonNode.
     *
     * @param data A JsonNode corresponding with the contribution.
     */
    public NoData(JsonNode data) {
        super(data);
    }
}
