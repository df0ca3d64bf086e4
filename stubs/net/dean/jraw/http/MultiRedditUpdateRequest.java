// Stand-in for net.dean.jraw.http.MultiRedditUpdateRequest: what MultiRedditManager.createOrUpdate sends for one
// multireddit; a field left unset is not sent.
package net.dean.jraw.http;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.models.MultiReddit;

import java.util.List;
import java.util.Locale;

public class MultiRedditUpdateRequest {
    private final String owner;
    private final String multiName;
    private final ObjectNode model;

    private MultiRedditUpdateRequest(Builder builder) {
        owner = builder.owner;
        multiName = builder.multiName;
        model = builder.model.deepCopy();
    }

    public String getOwner() {
        return owner;
    }

    public String getMultiName() {
        return multiName;
    }

    /** The "model" JSON the site takes: display_name, description_md, visibility, subreddits [{"name"}]. */
    public String getModel() {
        return JrawUtils.toJson(model);
    }

    public static class Builder {
        private final String owner;
        private final String multiName;
        private final ObjectNode model = JrawUtils.MAPPER.createObjectNode();

        public Builder(String owner, String multiName) {
            this.owner = owner;
            this.multiName = multiName;
        }

        public Builder description(String description) {
            model.put("description_md", description);
            return this;
        }

        public Builder displayName(String displayName) {
            model.put("display_name", displayName);
            return this;
        }

        public Builder subreddits(List<String> subreddits) {
            ArrayNode array = model.putArray("subreddits");
            for (String name : subreddits) array.addObject().put("name", name);
            return this;
        }

        public Builder visibility(MultiReddit.Visibility visibility) {
            model.put("visibility", visibility.name().toLowerCase(Locale.ROOT));
            return this;
        }

        public MultiRedditUpdateRequest build() {
            return new MultiRedditUpdateRequest(this);
        }
    }
}
