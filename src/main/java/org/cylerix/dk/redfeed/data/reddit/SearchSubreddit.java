package org.cylerix.dk.redfeed.data.reddit;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.Thing;

/**
 * Thing subtype with no fields of its own, built from the given JSON.
 */
public class SearchSubreddit extends Thing {
    /**
     * Creates an instance of this class based on the JsonNode.
     *
     * @param dataNode The backing JsonNode for this object.
     */
    public SearchSubreddit(JsonNode dataNode) {
        super(dataNode);
    }
}
