/*
 * Builds JSON response objects, either empty or with an integer code stored under the action key.
 */
package kz.obmerex.signservice.fabric;

import org.json.simple.JSONObject;

public class SignServiceFabric {

    public static JSONObject createJSONResponse() {
        return new JSONObject();
    }

    public static JSONObject createJSONResponse(int code) {
        JSONObject jsonObject = new JSONObject();
        // For example, code 1 gives an object whose action entry is 1.
        jsonObject.put("action", code);
        return jsonObject;
    }

}
