/*
 * Pairs a contribution listing with a JSON string; both start as null.
 */
package org.cylerix.dk.redfeed.data.reddit;

import net.dean.jraw.models.Listing;
import net.dean.jraw.models.PublicContribution;

public class SubmissionList {
    public Listing<PublicContribution> lst = null;
    public String json = null;
}
