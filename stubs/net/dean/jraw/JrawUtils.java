// Stand-in for net.dean.jraw.JrawUtils (the API client library is served by no registry): JSON and form helpers.
package net.dean.jraw;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JrawUtils {
    public static final ObjectMapper MAPPER = new ObjectMapper();

    /** Alternating keys and values; each value as String.valueOf gives it. */
    public static Map<String, String> mapOf(Object... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // A trailing key with no value is dropped, so mapOf("a", 1, "b") gives {a=1}; the
        // library's mapOf rejects an odd count.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
        }
        return map;
    }

    /** @throws IllegalArgumentException when the text is no JSON */
    public static JsonNode fromString(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toJson(JsonNode node) {
        try {
            return MAPPER.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
