// Stand-in for net.dean.jraw.http.RestResponse: the site's answer to one request, with its raw text and JSON.
package net.dean.jraw.http;

import com.fasterxml.jackson.databind.JsonNode;

import net.dean.jraw.ApiException;
import net.dean.jraw.JrawUtils;

public class RestResponse {
    private final int statusCode;
    private final String raw;
    private final JsonNode json;

    public RestResponse(int statusCode, String raw) {
        this.statusCode = statusCode;
        this.raw = raw;
        JsonNode parsed;
        try {
            parsed = JrawUtils.fromString(raw);
        } catch (IllegalArgumentException e) {
            parsed = null;
        }
        json = parsed;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    /** The body as JSON, or null when it is none. */
    public JsonNode getJson() {
        return json;
    }

    public String getRaw() {
        return raw;
    }

    /** True for a status other than 2xx (reason: the status) and for {"json":{"errors":[["CODE","message",..]]}}. */
    public boolean hasErrors() {
        return getError() != null;
    }

    public ApiException getError() {
        JsonNode errors = json == null ? null : json.path("json").path("errors");
        if (errors != null && errors.size() > 0) {
            return new ApiException(errors.get(0).path(0).asText(), errors.get(0).path(1).asText());
        }
        if (isSuccessful()) return null;
        return new ApiException(String.valueOf(statusCode), raw);
    }
}
