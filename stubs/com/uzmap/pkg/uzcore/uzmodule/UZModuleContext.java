/*
 * Stand-in for the hybrid-app engine: one script call, made from its JSON arguments and the
 * script's callback.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject args;
    private BiConsumer<JSONObject, JSONObject> callback;

    /**
     * @param callback receives ret, and err (null on success)
     */
    public UZModuleContext(JSONObject args, BiConsumer<JSONObject, JSONObject> callback) {
        this.args = args;
        this.callback = callback;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return args.optJSONArray(name);
    }

    public Object optObject(String name) {
        return args.opt(name);
    }

    public void success(JSONObject ret, boolean delete) {
        error(ret, null, delete);
    }

    /**
     * Hands ret and err to the callback; after a call with delete true it hears nothing more.
     */
    public void error(JSONObject ret, JSONObject err, boolean delete) {
        if (callback != null) {
            callback.accept(ret, err);
        }
        if (delete) {
            callback = null;
        }
    }
}
