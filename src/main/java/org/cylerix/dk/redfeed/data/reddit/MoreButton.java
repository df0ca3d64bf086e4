package org.cylerix.dk.redfeed.data.reddit;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.Thing;
import net.dean.jraw.models.meta.Model;

public class MoreButton extends Thing {

    /**
     * Kind supplied by the caller, kept separately from the JSON data and read back through
     * GetKind.
     */
    private Model.Kind kind;
    /**
     * Creates an instance of this class based on the JsonNode.
     *
     * @param dataNode The backing JsonNode for this object.
     */

    public MoreButton(JsonNode dataNode, Model.Kind kind) {
        super(dataNode);
        this.kind = kind;
    }

    public Model.Kind GetKind(){return kind;}
}
