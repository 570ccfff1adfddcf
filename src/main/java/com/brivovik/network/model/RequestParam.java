package com.brivovik.network.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one request. A key added again replaces its value.
 */
public class RequestParam {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public RequestParam() {
    }

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    /**
     * The parameters as the JSON object that goes over the socket. Lists and maps become JSON
     * arrays and objects, a null value stays as JSON null.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            try {
                json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
            } catch (JSONException e) {
                // only a NaN or infinite number lands here; it is left out
            }
        }
        return json;
    }
}
