// Stand-in for net.dean.jraw.models.RedditObject (the API client library is served by no registry): a model that
// reads every value live from the JSON data node it wraps, so changes the app writes into the node are seen.
package net.dean.jraw.models;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.JrawUtils;

import java.util.Date;

public abstract class RedditObject {
    private final JsonNode data;

    public RedditObject(JsonNode data) {
        this.data = data;
    }

    public JsonNode getDataNode() {
        return data;
    }

    /** The field as text ("null" for a JSON null), or null when absent. */
    public String data(String field) {
        JsonNode value = data == null ? null : data.get(field);
        return value == null ? null : value.asText();
    }

    public <T> T data(String field, Class<T> type) {
        return JrawUtils.MAPPER.convertValue(data == null ? null : data.get(field), type);
    }

    /** The field, or null when it is absent or a JSON null. */
    protected JsonNode value(String field) {
        JsonNode value = data == null ? null : data.get(field);
        return value == null || value.isNull() ? null : value;
    }

    protected String text(String field) {
        JsonNode value = value(field);
        return value == null ? null : value.asText();
    }

    protected Boolean bool(String field) {
        JsonNode value = value(field);
        return value == null ? null : value.asBoolean();
    }

    protected Integer integer(String field) {
        JsonNode value = value(field);
        return value == null ? null : value.asInt();
    }

    /** A time field given in seconds. */
    protected Date date(String field) {
        JsonNode value = value(field);
        return value == null ? null : new Date((long) (value.asDouble() * 1000));
    }
}
