/*
 * Error codes for the global module, added to the inherited base codes: not initialized, network
 * failure and bad parameters, all of them negative.
 */
package com.lanrato.riversdk.global.config;

import com.lanrato.riversdk.core.constant.BaseErrorCodes;

public class GlobalErrorKeys extends BaseErrorCodes {

    public static int ERROR_CODE_NOT_INITIALIZED = -900101;

    public static int ERROR_CODE_NETWORK = -900111;

    public static int ERROR_CODE_PARAMS = -900200;
}
