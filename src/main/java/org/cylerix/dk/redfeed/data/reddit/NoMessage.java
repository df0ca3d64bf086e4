package org.cylerix.dk.redfeed.data.reddit;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.Message;

/**
 * Message subtype with no fields of its own, built from the given JSON.
 */
public class NoMessage extends Message {
    /**
     * Instantiates a Message object based on the JsonNode.
     *
     * @param data A JsonNode corresponding with the message.
     */
    public NoMessage(JsonNode data) {
        super(data);
    }
}
