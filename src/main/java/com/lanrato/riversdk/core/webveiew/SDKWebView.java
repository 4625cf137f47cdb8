/*
 * A WebView subclass that configures itself when it is built: each constructor runs init, which
 * stores the context, applies the WebSettings and cookie policy through initSetting, and installs
 * a FileChooserWebChromeClient and an SDKWebViewClient, each optionally carrying a ProgressBar or
 * loading Dialog. Callers then load pages through load or loadData, call page functions through
 * invokeJSMethod, and forward activity results to the chrome client. An optional GestureDetector,
 * created by setWebviewScroolCallback, turns vertical flings into ScrollCallback calls from
 * onTouchEvent. onDestroy tears down the view and both clients, so it must be the last call; it
 * nulls the client fields that the setters and onActivityResult check.
 */
package com.lanrato.riversdk.core.webveiew;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.webveiew.view.IExtendView;

import java.util.HashMap;

/**
*  功能说明 : WebView基类
*/
public class SDKWebView extends WebView{

   public static final String TAG = "SDKWebView";

   /**上下文*/
   protected Context mContext;

   /**WebChromeClient*/
   protected FileChooserWebChromeClient webChromeClient;
   /**WebViewClient*/
   protected SDKWebViewClient webViewClient;

   /**
    * Stays null until setWebviewScroolCallback receives a non-null callback; while it is null,
    * onTouchEvent skips gesture detection.
    */
   protected GestureDetector mGestureDetector;

   protected IExtendView extendView;

   /**
    * Constructors accept only a MutableContextWrapper, and closePage unwraps one ContextWrapper
    * layer when looking for an Activity.
    */
   public SDKWebView(MutableContextWrapper context){
      super(context, null);
      init(context, null, null);
   }
   public SDKWebView(MutableContextWrapper context, ProgressBar progressBar){
      super(context, null);
      init(context, progressBar, null);
   }
   public SDKWebView(MutableContextWrapper context, Dialog processDialog){
      super(context, null);
      init(context, null, processDialog);
   }
   protected void init(Context context, ProgressBar progressBar, Dialog processDialog){
      // Software rendering is forced for this view before anything else is configured.
      setLayerType(LAYER_TYPE_SOFTWARE, null);

      // mContext must be assigned before initSetting runs, because initSetting reads the
      // application info and cache directory from it.
      mContext = context;
      initSetting();

      setHorizontalScrollBarEnabled(false);
      setVerticalScrollBarEnabled(false);

      // Without a progress bar the chrome client is built from the context alone; setProgressBar
      // can still attach one later.
      if(progressBar != null){
         webChromeClient = new FileChooserWebChromeClient(mContext, progressBar);
      }else{
         webChromeClient = new FileChooserWebChromeClient(mContext);
      }
      this.setWebChromeClient(webChromeClient);

      if(processDialog != null){
         webViewClient = new SDKWebViewClient(mContext, processDialog);
      }else{
         webViewClient = new SDKWebViewClient(mContext);
      }
      this.setWebViewClient(webViewClient);
      // Remove Java interfaces
      removeJavascriptInterfaces(this);

   }

   /**
    * 设置{@link #webChromeClient}使用的进度条
    * @param progressBar 进度条
    */
   public void setProgressBar(ProgressBar progressBar){
      // Once onDestroy has nulled the client, this does nothing.
      if(webChromeClient!= null){
         webChromeClient.progressBar = progressBar;
      }
   }

   /**
    * 设置{@link #webViewClient}使用的进度条对话框
    * @param progressDialog 进度条
    */
   public void setProgressDialog(ProgressDialog progressDialog){
      if(webViewClient!= null){
         webViewClient.loadingDialog = progressDialog;
      }
   }
   
   /* webview scrolll */
   protected class FlingListener extends GestureDetector.SimpleOnGestureListener {

      private ScrollCallback callback;
      public FlingListener(ScrollCallback callback) {
          super();
          this.callback = callback;
      }
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          // Flings with a missing start or end event, or with more than one pointer, are ignored.
          if (e1 == null || e2 == null)
              return false;
          if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
              return false;
          else {
              try {
                  // e1 is the down event and e2 the last move, so a positive difference means the
                  // finger moved up. For example, 300 to 250 gives 50, which is above the 20-pixel
                  // threshold and reports onScrollDown, while 250 to 300 gives -50 and reports
                  // onScrollUp. Moves within 20 pixels report nothing, and every path returns
                  // false so the fling is never claimed as handled.
                  if (e1.getY() - e2.getY() > 20) {
                      if (callback != null)
                          callback.onScrollDown();
                      return false;
                  } else if (e1.getY() - e2.getY() < -20) {
                      if (callback != null)
                          callback.onScrollUp();
                      return false;
                  }
              } catch (Exception e) {
                 e.printStackTrace();
              }
              return false;
          }
      }
  }

   /**
    * 初始化WebView的参数设置
    */
   @SuppressLint("SetJavaScriptEnabled")
   public void initSetting() {
      WebSettings settings = getSettings();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         // Remote debugging of web contents follows the app's debuggable flag, so it is on only in
         // debuggable builds.
         boolean debuggable = (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
         WebView.setWebContentsDebuggingEnabled(debuggable);
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // From Lollipop on, pages loaded over HTTPS may not load HTTP subresources.
         settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      }
      CookieManager.getInstance().setAcceptCookie(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // From Lollipop third-party cookies are off by default, so they are enabled for this view
         // here.
         CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
      }

      settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
      settings.setDefaultTextEncodingName("UTF-8");
      settings.setSupportMultipleWindows(true);

      settings.setJavaScriptEnabled(true);
      settings.setJavaScriptCanOpenWindowsAutomatically(true);
      settings.setDomStorageEnabled(true);

      settings.setSupportZoom(true);// 支持缩放
      settings.setBuiltInZoomControls(true);// 设置出现缩放工具
      // Wide viewport together with overview mode makes pages honour their viewport meta tag and
      // start zoomed out to fit the screen width.
      settings.setUseWideViewPort(true);
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
         // Pinch zoom stays available through the built-in controls, while the on-screen zoom
         // buttons are hidden.
         settings.setDisplayZoomControls(false);
      }
      settings.setLoadWithOverviewMode(true);

      // 10485760 bytes is 10 × 1024 × 1024, a 10 MB application cache kept in the app's cache
      // directory.
      settings.setAppCacheMaxSize(10485760L);
      settings.setAppCacheEnabled(true);
      settings.setAppCachePath(mContext.getApplicationContext().getCacheDir().getAbsolutePath());
      settings.setAllowFileAccess(true);
      settings.setLoadsImagesAutomatically(true);
   
   }

   /**
    * 同步Cookie
    */
   private void syncCookie() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          CookieManager.getInstance().flush();
          
      } else {
         CookieSyncManager.createInstance(mContext);
         CookieSyncManager.getInstance().sync();
      }
   }

   /**
    * load URL
    * @param url 链接
    */
   public void load(String url) {
      // The URL is stored as the view tag before loading, so the tag holds the last requested
      // address. Empty input only logs a warning and leaves the current page as it is.
      if (StringUtils.isNotEmpty(url)) {
         this.setTag(url);
         this.loadUrl(url);
      } else {
         LogHelper.w(TAG, "loadUrl the url is empty!");
      }
   }

   /**
    * load URL
    * @param url 链接
    * @param headers 带的参数
    */
   public void load(String url, HashMap<String, String> headers) {
      // Works like load(String), but also passes the extra request headers to loadUrl.
      if (StringUtils.isNotEmpty(url)) {
         this.setTag(url);
         this.loadUrl(url, headers);
      } else {
         LogHelper.w(TAG, "loadUrl the url is empty!");
      }
   }

   /**
    * load Data
    * @param data 数据
    */
   public void loadData(String data) {
      // The raw HTML becomes the tag and is loaded as UTF-8 with no base URL, so relative links
      // inside it have nothing to resolve against.
      if (StringUtils.isNotEmpty(data)) {
         this.setTag(data);
         this.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
      } else {
         LogHelper.w(TAG, "loadData the data is empty!");
      }
   }

   /**
    * 释放WebView前
    */
   public void onDestroy() {
      // The chrome client is released first, while the view still exists.
      if (webChromeClient != null) {
         webChromeClient.onDestory();
      }

      // Loading empty content replaces the current page before the view is detached and stopped.
      this.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);

      ViewGroup parentView = (ViewGroup)this.getParent();
      if (parentView != null) {
         parentView.removeView(this);
      }

      this.removeAllViews();
      this.stopLoading();

      // JavaScript and both clients are switched off before destroy, so no callbacks reach the old
      // clients during teardown.
      this.getSettings().setJavaScriptEnabled(false);
      this.setWebChromeClient(null);
      this.setWebViewClient(null);

      this.clearHistory();

      freeMemory();
      this.destroy();

      // Nulling these fields turns setProgressBar, setProgressDialog and onActivityResult into
      // no-ops after destruction.
      webChromeClient = null;
      webViewClient = null;
   }

   /**
    * onActivityResult
    * @param activity 容器activity
    * @param requestCode requestCode
    * @param resultCode resultCode
    * @param intent 返回数据
    */
   public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
      // The host Activity has to forward its results here; after onDestroy nothing is forwarded.
      if (webChromeClient != null) {
         webChromeClient.onActivityResult(activity, requestCode, resultCode, intent);
      }
   }

   /**
    * Remove Java interfaces
    * @param webView WebView
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   private static final void removeJavascriptInterfaces(WebView webView) {
      try {
         // Only API levels 11 through 16 remove the three named interfaces. Any failure is printed
         // rather than thrown, so construction continues.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
         }
      } catch (Throwable tr) {
         tr.printStackTrace();
      }
   }

   /**
    * invokeJSMethod
    * @param methodName 方法名
    * @param params 参数
    */
    public void invokeJSMethod(final String methodName, final String params) {
       LogHelper.i(TAG, "invokeJSMethod methodName = " + methodName + " params =" + params);
       // A null or empty method name makes this a no-op.
       if(StringUtils.isEmpty(methodName)){
         return;
       }
       // params is inserted unchanged between the parentheses, so callers must pass already-quoted
       // JavaScript arguments. For example, methodName "show" with params "'a',1" yields
       // javascript:show('a',1), and null params yields javascript:show().
       String url = "javascript:"+ methodName + "(" + (params == null ? "" : params) + ")";
       LogHelper.i(TAG, "invokeJSMethod url = " + url);
       // From KitKat the string goes to evaluateJavascript and the result is only logged; earlier
       // versions load it as a javascript: URL, which returns nothing.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
           evaluateJavascript(url, new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String value) {
                LogHelper.i(TAG, "invokeJSMethod onReceiveValue value = " + value);
            }
        });
       } else {
           loadUrl(url);
       }
    }

   /**
    * goBackPage
    * 返回上一个页面
    */
    public void goBackPage() {
       // Both navigation methods do nothing when there is no history entry in that direction.
       if (canGoBack()) {
          goBack();
       }
    }

   /**
    * goForwardPage
    * 向前页面
    */
    public void goForwardPage() {
       if (canGoForward()) {
          goForward();
       }
    }

   /**
    * closePage
    * 关闭页面
    **/
    public void closePage() {
       if(mContext != null){
          // The context is unwrapped one level, and finish is called only if that base context is
          // an Activity; otherwise nothing happens.
          Context context = mContext;
          if(mContext instanceof ContextWrapper){
             context = ((ContextWrapper)mContext).getBaseContext();
          }
          if (context instanceof Activity) {
             ((Activity) context).finish();
           }
       }
    }

   /**
    * reloadPage
    * 重新加载页面
    */
    public void reloadPage() {
       reload();
    }

    /**
     * set webview scroll callback
     * */
    public void setWebviewScroolCallback(ScrollCallback callback) {
        // A null callback leaves any existing detector in place, while a non-null one replaces the
        // previous detector.
        if(callback != null)
            mGestureDetector = new GestureDetector(new FlingListener(callback));
    }

   @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector != null) {
            // The detector sees every event first, and the WebView's own handling runs only when
            // the detector returns false, which onFling always does.
            return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

   /**
    * scroll callback interface
    * */
    public interface ScrollCallback{
        void onScrollUp();
        void onScrollDown();
    }

   /**
    * 扩展View
    * @param extendView
    */
    public void setExtendView(IExtendView extendView) {
       // Only stored for getExtendView to return; nothing else in this class reads it.
       this.extendView = extendView;
    }

   /**
    * 获取扩展View
    */
    public IExtendView getExtendView() {
       return extendView;
    }
}
