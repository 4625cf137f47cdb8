/*
 * Chain handler that recognises purchase results whose message matches the shared message pattern.
 * It takes the matched sub code, lets rewriteMessage adjust the parameters, and rewrites the
 * result's status in place. Status -1 stands for cancel and 0 for failure. Returning false leaves
 * unmatched results to other handlers.
 */
package com.lanrato.riversdk.core.purchase.google.handler;

import android.util.Pair;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.callback.result.purchase.PurchaseCallbackResult;
import com.lanrato.riversdk.core.util.PurchaseMessageParser;

import java.util.Map;

public class GoogleUnitedHandler extends BaseChainHandler {


    private static final String TAG = "GoogleUnitedHandler";


    @Override
    public boolean process(PurchaseCallbackResult result) {
        int callbackStatus = result.getStatusCode();
        Map<String, String> resultParams = result.getParams();
        String originalMsg = resultParams.get("msg");

        LogHelper.e(TAG, "onProcess the originalMsg:" + originalMsg);

        Pair matchResult = PurchaseMessageParser.matchPattern(originalMsg);

        LogHelper.e(TAG, "onProcess the pattern match result:" + StringUtils.stringify(matchResult));


        if (matchResult != null) {
            // If the matched text is not a number, -100 remains, which can never equal 1, so the
            // result is treated as a failure. The handler still claims it.
            int subCode = -100;
            try {
                subCode = Integer.parseInt((String) matchResult.first);
            } catch (Exception e) {
                e.printStackTrace();
            }

            dispatchResult(callbackStatus, subCode, originalMsg, resultParams, result);
            return true;
        } else {
            return false;
        }
    }


    private void dispatchResult(int callbackStatus, int subCode, String originalMsg, Map<String, String> resultParams,
                                PurchaseCallbackResult originalResult) {
        // The message is rewritten using the original status, before that status is overwritten
        // below.
        rewriteMessage(callbackStatus, originalMsg, resultParams);
        // Example: status 20030 with sub code 1 becomes a cancel (-1); the same sub code with
        // status 500 becomes a failure (0).
        if (callbackStatus >= 20000 && subCode == 1) {
            //onCancel
            applyResult(-1, resultParams, originalResult);
        } else {
            //onFail
            applyResult(0, resultParams, originalResult);
        }
    }


    /**
     * Mutates the caller's result object instead of creating a new one.
     */
    private void applyResult(int callbackStatus, Map<String, String> resultParams, PurchaseCallbackResult originalResult) {
        originalResult.setStatusCode(callbackStatus);
        originalResult.setParams(resultParams);
    }

}
