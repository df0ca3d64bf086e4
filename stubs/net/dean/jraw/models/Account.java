// Stand-in for net.dean.jraw.models.Account: a user (kind t2); its full name is the user name.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

public class Account extends Thing {
    public Account(JsonNode data) {
        super(data);
    }

    public Integer getLinkKarma() {
        return integer("link_karma");
    }

    public Integer getCommentKarma() {
        return integer("comment_karma");
    }
}
