package org.cylerix.dk.redfeed.data.reddit;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.meta.Model;
import net.dean.jraw.models.meta.SubmissionSerializer;

/**
 * Modelled as LINK kind with the submission serializer and validation disabled. It adds no fields
 * of its own.
 */
@Model(kind = Model.Kind.LINK, serializer = SubmissionSerializer.class, validate = false)
public class CustomSubmission extends PublicContribution {
    /**
     * Instantiates a Contribution object based on the JsonNode.
     *
     * @param data A JsonNode corresponding with the contribution.
     */
    public CustomSubmission(JsonNode data) {
        super(data);
    }
}
