package org.cylerix.dk.redfeed.data.reddit;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.meta.Model;
import net.dean.jraw.models.meta.SubmissionSerializer;

/**
 * Same LINK-kind model annotation as CustomSubmission, with validation disabled. It adds no
 * fields.
 */
@Model(kind = Model.Kind.LINK, serializer = SubmissionSerializer.class, validate = false)
public class NoSubmission extends PublicContribution {
    /**
     * Instantiates a Contribution object based on the JsonNode.
     *
     * @param data A JsonNode corresponding with the contribution.
     */
    public NoSubmission(JsonNode data) {
        super(data);
    }
}
