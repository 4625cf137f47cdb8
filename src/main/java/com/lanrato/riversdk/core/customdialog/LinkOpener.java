package com.lanrato.riversdk.core.customdialog;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opens the links of custom dialogs, in the SDK's web view or in the browser.
 */
public interface LinkOpener {
    void openWebview(Activity activity, String url, boolean isCustomLink, boolean needGlobal, Bundle extras);

    void openBrowser(Activity activity, String url, boolean isCustomLink, boolean needGlobal);
}
