// Stand-in for net.dean.jraw.http.HttpRequest (the API client library is served by no registry): one request to the
// site, made by the mutable Builder (GET unless set otherwise) and sent by RedditClient.execute.
package net.dean.jraw.http;

import net.dean.jraw.Endpoints;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {
    private final String method;
    private final String path;
    private final Map<String, String> query;
    private final Map<String, String> form;

    private HttpRequest(Builder builder) {
        method = builder.method;
        path = builder.path;
        query = new LinkedHashMap<>(builder.query);
        form = builder.form;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getQuery() {
        return query;
    }

    /** The form body, or null for a request without body. */
    public Map<String, String> getForm() {
        return form;
    }

    public static class Builder {
        private String method = "GET";
        private String path = "/";
        private final Map<String, String> query = new LinkedHashMap<>();
        private Map<String, String> form;

        /** The endpoint's verb and path, its {placeholders} filled with the arguments in order. */
        public Builder endpoint(Endpoints endpoint, Object... args) {
            String uri = endpoint.getUri();
            for (Object arg : args) {
                int start = uri.indexOf('{');
                if (start < 0) break;
                uri = uri.substring(0, start) + arg + uri.substring(uri.indexOf('}', start) + 1);
            }
            method = endpoint.getVerb();
            path = uri;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder get() {
            return method("GET", null);
        }

        public Builder post() {
            return post(new LinkedHashMap<String, String>());
        }

        public Builder post(Map<String, String> form) {
            return method("POST", form);
        }

        public Builder put(Map<String, String> form) {
            return method("PUT", form);
        }

        public Builder delete() {
            return method("DELETE", null);
        }

        private Builder method(String method, Map<String, String> form) {
            this.method = method;
            this.form = form;
            return this;
        }

        public Builder query(Map<String, String> query) {
            this.query.putAll(query);
            return this;
        }

        public Builder query(String key, String value) {
            query.put(key, value);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
