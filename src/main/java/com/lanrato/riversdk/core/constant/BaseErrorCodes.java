package com.lanrato.riversdk.core.constant;

/**
 * Set-up faults the SDK can report, shared by every edition.
 */
public class BaseErrorCodes {
    public static final int PACKAGE_NAME_ERROR = -900001;
    public static final int SIGNATURE_ERROR = -900002;
    public static final int GOOGLE_SERVICE_ERROR = -900003;
}
