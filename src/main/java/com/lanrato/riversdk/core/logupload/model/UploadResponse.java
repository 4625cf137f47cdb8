/*
 * Turns the log-upload server's JSON reply into flags and values; failed builds a response for a
 * request that got no usable reply.
 */
package com.lanrato.riversdk.core.logupload.model;

import com.lanrato.riversdk.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to an upload request:
 * {"result":1,"msg":..,"data":{"upload":1,"uploadId":..,"token":..,"config":{..}}}.
 */
public class UploadResponse {
    private boolean success;
    private boolean uploadEnabled;
    private String message;
    private String uploadId;
    private String token;
    private UploadConfig config;

    public static UploadResponse parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        UploadResponse response = new UploadResponse();
        // optInt gives 0 for a missing or non-numeric result, so only an explicit 1 counts as
        // success. A body that is not a JSON object throws JSONException from the constructor
        // above instead.
        response.success = json.optInt("result") == 1;
        response.message = json.optString("msg");
        JSONObject data = json.optJSONObject("data");
        // Without a data object, uploadEnabled stays false and uploadId, token and config stay
        // null. Inside data, a missing uploadId or token becomes an empty string.
        if (data != null) {
            response.uploadEnabled = data.optInt("upload") == 1;
            response.uploadId = data.optString("uploadId");
            response.token = data.optString("token");
            JSONObject config = data.optJSONObject("config");
            if (config != null) {
                // Gson fills UploadConfig's fields by name from the config object.
                response.config = JsonUtils.getGson().fromJson(config.toString(), UploadConfig.class);
            }
        }
        return response;
    }

    public static UploadResponse failed(String message) {
        UploadResponse response = new UploadResponse();
        // success and uploadEnabled both stay false, so callers see a failure and no upload
        // wanted.
        response.message = message;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    public String getMessage() {
        return message;
    }

    public String getUploadId() {
        return uploadId;
    }

    public String getToken() {
        return token;
    }

    public UploadConfig getConfig() {
        return config;
    }
}
