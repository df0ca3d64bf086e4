package org.cylerix.dk.redfeed.data.reddit;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.Thing;

/**
 * Thing carrying a caller-supplied title, held apart from its JSON data node and read through
 * GetTitle.
 */
public class TitleBar extends Thing {

    private String title;
    /**
     * Creates an instance of this class based on the JsonNode.
     *
     * @param dataNode The backing JsonNode for this object.
     */
    public TitleBar(JsonNode dataNode, String p_title) {
        super(dataNode);
        title = p_title;
    }

    public String GetTitle(){ return title;}
}
