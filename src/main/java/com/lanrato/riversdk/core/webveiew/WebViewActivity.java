/*
 * Shows a web page in an Activity by handing almost everything to an IContentView created through
 * reflection. init picks the content view class from the CONTENT_VIEW_PATH extra, falling back to
 * DefaultWebContentView, and builds it with this Activity and a DataBundle of the intent extras.
 * onCreate installs that view, reads its WebviewOptions and reports onViewShow to the registered
 * WEBVIEW callback. Each lifecycle, back-press and result method then forwards to the content
 * view, and onDestroy removes the callback and reports onViewDismiss.
 */
package com.lanrato.riversdk.core.webveiew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.activity.BaseActivity;
import com.lanrato.riversdk.core.callback.FailureCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.model.DataBundle;
import com.lanrato.riversdk.common.utils.ReflectionUtils;
import com.lanrato.riversdk.core.util.WindowUtils;
import com.lanrato.riversdk.core.webveiew.model.WebviewOptions;
import com.lanrato.riversdk.core.webveiew.utils.WebViewHelper;
import com.lanrato.riversdk.core.webveiew.view.IContentView;

/**
* 功能说明 : 通用webView页面
*/
public class WebViewActivity extends BaseActivity {

    public static final String TAG = WebViewActivity.class.getSimpleName();


    /**
     * These are intent extra keys. This class reads only URL_PRELOADED and CONTENT_VIEW_PATH
     * itself, but every extra reaches the content view through the DataBundle.
     */
    public static final String URL = "URL";
    public static final String URL_PRELOADED = "URL_PRELOADED";
    public static final String WEBVIEW_OPTIONS = "WEBVIEW_OPTIONS";
    public static final String WEBVIEW_PATH = "WEBVIEW_PATH";

    public static final String CONTENT_VIEW_PATH = "CONTENT_VIEW_PATH";

    public static final String JS_METHOD_CLASS_PATH = "JS_METHOD_CLASS_PATH";
    public static final String ACTIVITY_PRESENTER_CLASS_PATH = "ACTIVITY_PRESENTER_CLASS_PATH";

    public static final String INJECT_OBJECT_NAME = "INJECT_OBJECT_NAME";
    public static final String EXTEND_VIEW_PATH = "EXTEND_VIEW_PATH";
    public static final String PRELOAD_WEBVIEW_TAG = "PRELOAD_WEBVIEW_TAG";

    /**WebView选项*/
    private WebviewOptions options;

    private IContentView iContentView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // init must run before setContentView and before the options are read, since both use the
        // content view it creates.
        init();
        setContentView(iContentView);

        // When the intent marks the URL as preloaded, the content view's onCreate is not called.
        if(!getIntent().getBooleanExtra(URL_PRELOADED, false)) {
            iContentView.onCreate(this);
        }

        // options is kept because finish reads the exit animation from it.
        options = iContentView.getWebviewOptions();

        if (options.isFullScreen()) {
            WindowUtils.setFullScreen(this.getWindow());
        }

        showCallback();
        WebViewHelper.setup(this);
    }
    
    private void init() {

        String contentViewClassPath = getIntent().getStringExtra(CONTENT_VIEW_PATH);
        // A missing class name, a class that cannot be loaded or linked, or one that does not
        // implement IContentView all fall back to the default content view.
        if(StringUtils.isEmpty(contentViewClassPath) || !isContentViewClass(contentViewClassPath)){
            contentViewClassPath = "com.lanrato.riversdk.core.webveiew.view.DefaultWebContentView";
        }
        LogHelper.d(TAG, "init contentViewClassPath = " + contentViewClassPath);
        // The chosen class needs a constructor taking (Activity, DataBundle), and the intent
        // extras are copied into the bundle it receives.
        Class classes[] = {Activity.class, DataBundle.class};
        DataBundle dataBundle = new DataBundle();
        dataBundle.putBundle(getIntent().getExtras());
        // instantiate the content view class by reflection
        iContentView = (IContentView)ReflectionUtils.newInstance(contentViewClassPath, classes, new Object[]{this, dataBundle});
    }

    private boolean isContentViewClass(String classPath) {
        try {
            // Passing false loads the class without running its static initializers, so the check
            // does not trigger class initialization.
            Class<?> cls = Class.forName(classPath, false, getClassLoader());
            return IContentView.class.isAssignableFrom(cls);
        } catch (ClassNotFoundException e) {
            LogHelper.w(TAG, "content view class not found: " + classPath);
            return false;
        } catch (LinkageError e) {
            LogHelper.w(TAG, "content view class cannot be linked: " + classPath);
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(iContentView != null){
            iContentView.onNewIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        LogHelper.d(TAG, "onStart");
        super.onStart();
        if(iContentView != null){
            iContentView.onStart(this);
        }
    }

    @Override
    protected void onPause(){
        LogHelper.d(TAG, "onPause");
        super.onPause();
        if(iContentView != null){
            iContentView.onPause(this);
        }
    }

    @Override
    protected void onStop() {
        LogHelper.d(TAG, "onStop");
        super.onStop();
        if(iContentView != null){
            iContentView.onStop(this);
        }
    }

    @Override
    protected void onResume(){
        LogHelper.d(TAG, "onResume");
        super.onResume();
        if(iContentView != null){
            iContentView.onResume(this);
        }
    }

    @Override
    protected void onRestart() {
        LogHelper.d(TAG, "onRestart");
        super.onRestart();
        if(iContentView != null){
            iContentView.onRestart(this);
        }
    }

    @Override
    protected void onDestroy() {
        LogHelper.d(TAG, "onDestroy");
        super.onDestroy();

        // The callback is removed rather than just read as in showCallback, so onViewDismiss fires
        // at most once for each registered callback.
        dissmissCallback();
        if(iContentView != null){
            iContentView.onDestroy(this);
        }
    }

    @Override
    public void onBackPressed() {
        LogHelper.d(TAG, "onBackPressed");

        // Back presses go entirely to the content view when it exists; the default back behaviour
        // runs only when it is null.
        if(iContentView != null){
            iContentView.onBackPressed();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogHelper.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        if(iContentView != null){
            iContentView.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * 显示回调
     */
    private void showCallback() {
        FailureCallback callback = SDKCallbackInstance.getInstance().getCallback(SDKCallbackInstance.SDKCallbackType.WEBVIEW);
        if(callback != null){
            callback.onViewShow();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // An exit animation of 0 means none is set; otherwise the closing transition uses it, with
        // no enter animation.
        if (options.getExitAnimation() != 0) {
            overridePendingTransition(0, options.getExitAnimation());
        }
    }
    /**
     * 关闭回调
     */
    private void dissmissCallback() {
        FailureCallback callback = SDKCallbackInstance.getInstance().removeCallback(SDKCallbackInstance.SDKCallbackType.WEBVIEW);
        if(callback != null){
            callback.onViewDismiss();
        }
    }

    /**
     * 获取{@link #iContentView}
     * @return {@link #iContentView}
     */
    protected IContentView getContentView(){
        return this.iContentView;
    }

}
