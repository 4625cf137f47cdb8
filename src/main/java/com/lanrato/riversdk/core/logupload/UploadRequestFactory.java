package com.lanrato.riversdk.core.logupload;

import com.lanrato.riversdk.common.encrypt.SignUtils;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.core.constant.ApiConstants;
import com.lanrato.riversdk.core.logupload.model.UploadResponse;
import com.lanrato.riversdk.core.model.DataMap;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.net.NetManager;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Requests to the log-upload server: whether logs are wanted (with the upload id, token and
 * config), and the address the chunks go to.
 */
public class UploadRequestFactory {
    private static final String PATH_CONFIG = "sdkLog/getConfig";
    private static final String PATH_UPLOAD = "sdkLog/upload";

    /**
     * Runs on the calling thread; a failed request gives an unsuccessful response with the reason.
     */
    public static UploadResponse requestUpload(String uploadId) {
        Map<String, String> params = buildCommonParams();
        params.put("uploadId", uploadId);
        try (Response response = NetManager.getInstance().requestSync(ApiConstants.SDK_BASE_URL + PATH_CONFIG, params)) {
            if (!response.isSuccessful()) {
                return UploadResponse.failed(response.code() + " " + response.message());
            }
            return UploadResponse.parse(response.body().string());
        } catch (Exception e) {
            return UploadResponse.failed(e.toString());
        }
    }

    static String getUploadUrl() {
        return ApiConstants.SDK_BASE_URL + PATH_UPLOAD;
    }

    /**
     * gameId, uid, device, timeStamp and sign = sign(gameId + uid + timeStamp + SECRETKEY).
     */
    static Map<String, String> buildCommonParams() {
        DataMap config = GameConfigManager.getInstance().getConfigData();
        String gameId = config.getStringData("PRODUCTID");
        String uid = GameConfigManager.getInstance().getUserId();
        String timeStamp = ActivityUtils.getTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("gameId", gameId);
        params.put("uid", uid);
        params.put("device", GameConfigManager.getInstance().getDeviceId());
        params.put("timeStamp", timeStamp);
        params.put("sign", SignUtils.sign(gameId + uid + timeStamp + config.getStringData("SECRETKEY")));
        return params;
    }

    /**
     * chunkSize is in KB; a partly filled last part counts as one.
     */
    public static int getTotalParts(long fileLength, int chunkSize) {
        long partSize = chunkSize * 1024L;
        return (int) ((fileLength + partSize - 1) / partSize);
    }
}
