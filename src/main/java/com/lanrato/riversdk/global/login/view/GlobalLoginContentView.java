/*
 * Root login view that holds the login and register pages in one frame layout. Each page is
 * created by the inner factory the first time it is asked for and is found by its tag after that.
 * One page is visible at a time, tracked in showingView, and a stack records the order in which
 * pages were shown, holding each page at most once. A back press pops the current page and shows
 * the one below it, or closes the activity when the stack is empty. Lifecycle and activity-result
 * callbacks go only to the visible page.
 */
package com.lanrato.riversdk.global.login.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.view.IView;
import com.lanrato.riversdk.global.login.callback.LoginPresenter;

import java.util.Stack;

/**
 * 全局的登录页面，作为根View去管理其它登录相关界面（如登录页面，注册页面）
 *
 * 通过堆栈管理展示的页面，或通过tag直接展示界面
 */
public class GlobalLoginContentView extends IView {

    public static final String TAG = "GlobalLoginContentView";

    //用堆栈管理所有添加的View
    private Stack<IView> viewStack = new Stack<IView>();

    private FrameLayout flContentView;
    private ImageView ivSdkIcon;
    private ImageView ivSdkLogo;

    private LoginPresenter presenter;
    private ViewFactory viewFactory;

    //当前展示的界面
    private IView showingView;

    public GlobalLoginContentView(Activity context) {
        super(context);
        viewFactory = new ViewFactory();
        // The presenter must exist before initView, because addDefaultView makes the factory hand
        // it to the new login page; in the other order the page would get null. Both constructors
        // keep this order.
        presenter = new LoginPresenter(this);
        initView();
    }

    public GlobalLoginContentView(Activity context, Bundle savedInstanceState) {
        super(context, savedInstanceState);
        viewFactory = new ViewFactory();
        presenter = new LoginPresenter(this);
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView(){
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        setLayoutParams(lp);

        // Half-transparent black backdrop behind the centred content.
        setBackgroundColor(Color.parseColor("#80000000"));
        inflate(mActivity, ResourceUtils.getLayoutId(mActivity, "g1_sdk_login_content_view_layout"), this);

        ivSdkIcon = findViewById(ResourceUtils.getResourceId(getContext(), "iv_sdk_icon"));
        ivSdkLogo = findViewById(ResourceUtils.getResourceId(getContext(), "iv_sdk_logo"));
        flContentView = findViewById(ResourceUtils.getResourceId(getContext(), "fl_content_view"));

        modifySDKRes();

        // RiverSDK.HideSDKLogo defaults to false. When it is true, only the icon is hidden, and
        // INVISIBLE keeps its space in the layout; the logo stays.
        if(GameConfigManager.getInstance().getSdkConfig().getBoolData("RiverSDK.HideSDKLogo", false)){
            ivSdkIcon.setVisibility(View.INVISIBLE);
        }

        // Lets other code find this root view with findViewWithTag.
        setTag(TAG);

        addDefaultView();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


    private void addDefaultView(){
        showLoginView();
    }

    /**
     * 查找对应tag的View，没有的话进行创建，添加后展示对应tag的View
     */
    public void showLoginView(){
        // Find-or-create keeps one instance per tag, so repeated calls reuse the page and whatever
        // it holds.
        if(findChild(ViewFactory.TAG_LOGIN_VIEW) == null){
            addChild(viewFactory.createLoginView(ViewFactory.TAG_LOGIN_VIEW));
        }
        showView(ViewFactory.TAG_LOGIN_VIEW);
    }

    public void showRegisterView(){
        if(findChild(ViewFactory.TAG_REGISTER_VIEW) == null){
            addChild(viewFactory.createLoginView(ViewFactory.TAG_REGISTER_VIEW));
        }
        showView(ViewFactory.TAG_REGISTER_VIEW);
    }

    /**
     * 展示根据tag找到的或通过viewfactory创建的View
     */
    public void showView(String tag){
        // Works only for pages already added; an unknown tag gives null and nothing changes.
        View v = findChild(tag);

        //当前页面为空或未发生变更时返回
        if(v == null || v.equals(showingView)){
            return;
        }

        //当前展示的View隐藏
        if(showingView != null){
            showingView.setVisibility(GONE);
        }

        //展示新的View
        v.setVisibility(VISIBLE);
        // The cast needs every child found by tag to be an IView, which holds for pages added
        // through addChild.
        showingView = (IView) v;

        //展示的页面加入到堆栈顶部
        putView2Stack(showingView);
    }

    /**
     * 将新的View加入到堆栈的顶部，如果是已经展示过的界面，删除现有的并重新加入到顶部
     */
    public void putView2Stack(IView iView){
        // Example: showing login, register, then login gives the stack [login], then [login,
        // register], then [register, login].
        if(viewStack.contains(iView)){
            viewStack.remove(iView);
        }
        viewStack.add(iView);
    }

    public IView popViewFormStack(){
        IView iView = null;
        // An empty stack gives null instead of throwing EmptyStackException; peekViewFormStack
        // below does the same.
        if(!viewStack.empty()){
            iView = viewStack.pop();
        }
        return iView;
    }

    /**
     * 获取堆栈顶部的界面
     */
    public IView peekViewFormStack(){
        IView iView = null;
        if(!viewStack.empty()){
            iView = viewStack.peek();
        }
        return iView;
    }

    /**
     * 添加子View
     */
    public void addChild(IView iView){
        if (iView != null){
            flContentView.addView(iView);
        }
    }

    /**
     * 添加子view时设置布局属性
     */
    public void addChild(IView iView, FrameLayout.LayoutParams lp){
        // Both arguments must be non-null, or the view is not added.
        if(iView != null && lp != null){
            flContentView.addView(iView, lp);
        }
    }

    public void removeChild(View view){
        if(view != null){
            flContentView.removeView(view);
        }
    }

    /**
     * 通过tag标识查找子view
     */
    public View findChild(String tag){
        View child = null;
        // A null or empty tag returns null without searching; findViewWithTag also tests
        // flContentView itself and compares tags with equals.
        if(StringUtils.isNotEmpty(tag)){
            child = flContentView.findViewWithTag(tag);
        }
        return child;
    }

    @Override
    public void onClick(View v) {
        RiverDataMonitor.getInstance().trackViewClick(this,v);
    }

    @Override
    public void onCreate(Activity activity) {
        if(showingView != null){
            showingView.onCreate(activity);
        }
    }

    @Override
    public void onStart(Activity activity) {
        if(showingView != null){
            showingView.onStart(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        if(showingView != null){
            showingView.onResume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        if(showingView != null){
            showingView.onPause(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        if(showingView != null){
            showingView.onStop(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        if(showingView != null){
            showingView.onDestroy(activity);
        }
    }

    @Override
    public void onRestart(Activity activity) {
        if(showingView != null){
            showingView.onRestart(activity);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(showingView != null){
            showingView.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Example: with the stack at [login, register] and register showing, the pop removes
        // register, the peek gives login, and showView hides register and pushes login again. With
        // only [login] left, the pop empties the stack and the activity is closed. Each page's tag
        // must be the string it was looked up by.
        super.onBackPressed();
        //移除当前界面，展示堆栈顶部的界面，堆栈为空时关闭页面
        popViewFormStack();
        IView v = peekViewFormStack();
        if(v != null){
            showView(v.getTag().toString());
        }else {
            if(presenter != null){
                presenter.closeActivity(getActivity());
            }
        }
    }

    private void modifySDKRes(){
        if(ivSdkIcon != null){
            ivSdkIcon.setImageResource(ResourceUtils.getDrawableId(getActivity(), "g1_sdk_icon"));
        }
        if(ivSdkLogo != null){
            ivSdkLogo.setImageResource(ResourceUtils.getDrawableId(getActivity(), "g1_sdk_default_logo"));
        }
    }

    private class ViewFactory{
        public static final String TAG_LOGIN_VIEW = "GlobalLoginView";
        public static final String TAG_REGISTER_VIEW = "GlobalRegisterView";

        /**
         * An unknown tag returns null; addChild then ignores it and showView finds nothing to
         * show.
         */
        public IView createLoginView(String loginViewTag){
            IView iView = null;

            if(TAG_LOGIN_VIEW.equals(loginViewTag)){
                iView = GlobalLoginView.newInstance(getActivity(), presenter);
            }else if(TAG_REGISTER_VIEW.equals(loginViewTag)){
                iView = GlobalRegisterView.newInstance(getActivity(), presenter);
            }
            return iView;
        }
    }
}
