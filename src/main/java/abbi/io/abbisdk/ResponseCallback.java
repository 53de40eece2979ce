/*
 * Receives a response's JSON and headers on success, or JSON and an Error on failure.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ResponseCallback {
    void onSuccess(JSONObject json, Map<String, List<String>> headers);

    void onFailure(JSONObject json, Error error);
}
