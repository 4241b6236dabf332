// Stand-in for the app's backend server, which can't be had here: the response envelope
// {status, data, message, title} that ApiInterface's callers read.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class Reply {
    private Reply() { }

    public static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("title", "Success");
        o.addProperty("message", message);
        return o;
    }

    public static JsonObject ok(String message, JsonElement data) {
        JsonObject o = ok(message);
        o.add("data", data);
        return o;
    }

    public static JsonObject fail(String title, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "fail");
        o.addProperty("title", title);
        o.addProperty("message", message);
        return o;
    }

    /** Thrown by a handler to answer with a fail envelope at once. */
    public static final class Fail extends RuntimeException {
        public final JsonObject body;

        public Fail(String title, String message) {
            super(message);
            body = fail(title, message);
        }
    }
}
