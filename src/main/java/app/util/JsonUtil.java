package app.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/** JSON to and from objects, with Gson. */
public final class JsonUtil {

    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /** The object that the JSON describes, or null when the text is empty or not that JSON. */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            Logger.warn("JsonUtil", "bad json for %s: %s", type.getSimpleName(), e.getMessage());
            return null;
        }
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }
}
