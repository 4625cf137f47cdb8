/*
 * Holds two distinct integer constants for use as request codes.
 */
package org.cocos2dx.javascript.util;

public class RequestCodeDefine
{
    public static final int REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION = 1000;

    public static final int INSTALL_PACKAGES_REQUEST_CODE = 1001;


}
