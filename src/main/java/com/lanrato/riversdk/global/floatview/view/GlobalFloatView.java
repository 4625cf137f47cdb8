/*
 * Draws a draggable floating ball inside an extra full-screen FrameLayout attached to the
 * activity's decor view, together with a removal bar at the top of that container. The constructor
 * builds the views, measures the content area and places the ball on the left or right edge using
 * margins stored in shared preferences. While a finger drags, the ball's layout margins follow it
 * and the removal bar is shown. On release the ball is hidden if dropped on the bar; otherwise it
 * snaps to an edge, its margins are saved, and a short touch counts as a click. A delayed task on
 * a shared handler switches the ball to its clinging look, and orientation or content-size changes
 * re-measure and re-place it.
 */
package com.lanrato.riversdk.global.floatview.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.DisPlayUtil;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.floatview.presenter.FloatViewFunctionApi;
import com.lanrato.riversdk.core.floatview.watcher.ViewSizeListener;
import com.lanrato.riversdk.core.floatview.watcher.ViewWatcher;
import com.lanrato.riversdk.core.floatview.model.FunctionInfo;
import com.lanrato.riversdk.core.floatview.view.FloatLogo;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.global.floatview.FloatViewManager;
import com.lanrato.riversdk.global.floatview.handler.GameHelperFunctionHandler;

import java.util.List;

/**
 * 浮球view
 */
@SuppressWarnings("deprecation")
public class GlobalFloatView extends FrameLayout implements ViewSizeListener {
    public static final String TAG = GlobalFloatView.class.getSimpleName();

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * initializes this class and is shared by all instances; each instance removes only its own
     * runnable from it.
     */
    private static Handler handler = new Handler();
    //手指在X轴上的起始位置
    private float mTouchStartX = -1;
    //手指在Y轴上的起始位置
    private float mTouchStartY;
    //屏宽
    private int mScreenWidth;
    //屏高
    private int mScreenHeigh;
    //手指当前在屏幕上的X坐标
    private float mNowX;
    //手指当前在屏幕上的Y坐标
    private float mNowY;
    //参照点:手指按下时浮球的初始位置
    int initLeftMargin;
    /**
     * Captured on ACTION_DOWN; during a drag the new margin is this value plus the finger's raw
     * delta.
     */
    int initTopMargin;

    /**
     * 手指移动距离大于UP_DISTANCE时视为滑动，不触发点击
     */
    private static final int UP_DISTANCE = 10;

    private static final int MOVE_DISTANCE = 20;

    //浮球自动粘边时间间隔
    private static final int TIME = 5 * 1000;
    private static final int LONG_TIME = 10 * 1000;
    //浮球滑动动画Y轴方向的起始位置和结束位置
    private int mMoveStartY = -1;
    /**
     * -1 means no recorded slide; moveLogo sets both, ACTION_MOVE clears both, and show() replays
     * a recorded slide in reverse when both are set.
     */
    private int mMoveEndY = -1;

    private Activity mActivity;

    private boolean mIsMove = false;
    //是否是被粘边后的状态
    private boolean mIsCling = false;
    //是否显示中
    private boolean mIsShowing = false;

    //浮球初始布局，控件的位置和宽高
    private FrameLayout.LayoutParams mFloatViewParams;
    /**
     * The activity's android.R.id.content view; it supplies the screen size and is the view the
     * ViewWatcher observes for size changes.
     */
    private ViewGroup mActivityContentView;
    private ViewWatcher mWatcher;
    private FrameLayout mRootView;
    private GlobalHiddenBar mHiddenBar;
    private FloatLogo mFloatLogo;
    private FunctionInfo mFunctionInfo;

    // - Left = 1;     - Right = 2
    private int mPosition = 1;

    /**
     * Set to true only on API 28+, in landscape, when a display cutout is reported;
     * needAdjustToRight and needAdjustToLeft return false while it is false.
     */
    private boolean needAdaptNorchScreen;
    private OrientationEventListener orientationEventListener;

    /**
     * Static, so every constructor overwrites it for all instances with 110 dp in pixels.
     */
    public static float RADIUS = 100;

    private FloatViewFunctionApi mPresenter;
    /**
     * 长时间没有手指动作后，让浮球靠边粘贴
     */
    protected Runnable clingBoundaryRunnable = new Runnable() {
        @Override
        public void run() {
            suspendClingBoundary();
        }
    };

    /**
     * Leaves every field unset; methods that use mFloatViewParams, mFloatLogo or mHiddenBar need
     * the two-argument constructor.
     */
    public GlobalFloatView(Activity context) {
        super(context);
    }

    @SuppressWarnings("ResourceType")
    public GlobalFloatView(Activity context, FunctionInfo function) {
        super(context);
        LogHelper.e(TAG, "FloatView functionInfo=" + StringUtils.toDisplayString(function));
        this.mActivity = context;
        this.mFunctionInfo = function;
        // For example, at a density of 3 this is 110 × 3 = 330 px.
        RADIUS = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());

        mPresenter = new GameHelperFunctionHandler();
        // Order matters: the view starts GONE, and getSreenSize must fill mScreenWidth and
        // mScreenHeigh before addAllViews uses them to pick and place the starting side.
        initView();
        getSreenSize();
        addAllViews();
    }

    /**
     * 异性屏适配
     */
    private void judgeNeedAdaptNorchScreen() {
        // DisplayCutout needs API 28. The check runs only in landscape and only if the root insets
        // exist, which they do not before the view tree is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 横屏状态
            if (!DisPlayUtil.isScreenPortrait(mActivity)) {
                // 获取到当前窗口的Insets
                WindowInsets insets = mRootView.getRootWindowInsets();
                if (insets != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        int safeInsetLeft = cutout.getSafeInsetLeft();
                        if (safeInsetLeft > 0) {
                            // A cutout on the left (left safe inset above 0) starts the ball on
                            // the right side, 2; otherwise it starts on the left, 1.
                            mPosition = 2;
                        } else {
                            mPosition = 1;
                        }
                        //在横屏反向的时候需要固定浮球边距
                        needAdaptNorchScreen = true;

                        //监听屏幕变化
                        orientationEventListener = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_NORMAL) {
                            // The previous and current sides are kept so setFloatViewPostition
                            // runs only when the side changes, not on every sensor callback.
                            private int previousPosition = mPosition;
                            private int currentPosition = mPosition;

                            @Override
                            public void onOrientationChanged(int orientation) {
                                if (orientation == ORIENTATION_UNKNOWN) {
                                    return;
                                }
                                //设置浮标左右位置
                                //0-180度左边；其他按屏幕旋转之后的右边处理。
                                if (orientation > 0 && orientation < 180) {
                                    currentPosition = 1;
                                } else {
                                    currentPosition = 2;
                                }
                                if (previousPosition != currentPosition) {
                                    //旋转之后刷新位置
                                    setFloatViewPostition(currentPosition);
                                }
                                previousPosition = currentPosition;
                            }
                        };

                        // 判断当前OrientationListener是否支持当前手机
                        if (orientationEventListener.canDetectOrientation()) {
                            LogHelper.d(TAG, "Can detect orientation");
                            orientationEventListener.enable();
                        } else {
                            LogHelper.d(TAG, "Cannot detect orientation");
                            orientationEventListener.disable();
                        }
                    }
                }
            }
        }
    }

    private void initView() {
        setVisibility(View.GONE);
    }

    /**
     * 获取窗口大小
     */
    private void getSreenSize() {
        // The content view's size can disagree with the current orientation, so width and height
        // are swapped to match it. For example, a landscape screen reporting 1080×2340 becomes
        // width 2340 and height 1080. If the view is not laid out yet both sizes are 0. The real
        // screen size is used only when an exception is thrown.
        try {
            mActivityContentView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            int width = mActivityContentView.getWidth();
            int height = mActivityContentView.getHeight();
            boolean isScreenPortrait = DisPlayUtil.isScreenPortrait(mActivity);

            if (!isScreenPortrait && width < height) {
                mScreenWidth = height;
                mScreenHeigh = width;
            } else if (isScreenPortrait && width > height) {
                mScreenWidth = height;
                mScreenHeigh = width;
            } else {
                mScreenWidth = width;
                mScreenHeigh = height;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.e(TAG, "getSreenSize error:" + e.getMessage());
            // 获取整个屏幕的宽和高
            int[] screenSize = DisPlayUtil.getRealScreenSize(mActivity);
            mScreenWidth = screenSize[0];
            mScreenHeigh = screenSize[1];
        }
    }

    /**
     * 添加浮球View
     */
    private void addAllViews() {
        // The container must exist before the cutout check, because that check reads insets from
        // mRootView.
        mRootView = getFloatViewContentView((FrameLayout) mActivity.getWindow().getDecorView());
        judgeNeedAdaptNorchScreen();

        initHiddenBar();

        mFloatViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // Added after the hidden bar, so the ball is drawn above it in the shared FrameLayout.
        mRootView.addView(GlobalFloatView.this, mFloatViewParams);

        initLogo();
        //旋转屏幕后浮球动态进行位置保存及恢复
        int x = SharedPrefUtils.getInt(mActivity, "RIVERSDK_FLOATVIEW_SP_STORAGE", "LAST_X_POSITION", 0);
        // A saved X at or below half the width picks the left side unless a left cutout forces the
        // right. With width 2000, x = 1000 gives left and 1001 gives right; a missing value (0)
        // gives left.
        int position = (x <= mScreenWidth / 2 && !needAdjustToRight()) ? 1 : 2;
        setFloatViewPostition(position);
    }

    /**
     * 根据位置设置Logo的margin
     *
     * @param position 位置
     */
    private void setFloatViewPostition(int position) {
        // Values other than 1 and 2 are ignored. The saved Y is restored, defaulting to the
        // vertical centre, and X is pinned exactly to the chosen edge.
        if (position != 1 && position != 2) {
            return;
        }

        //获取浮球的宽(因为是正方形)(单位dp)
        int floatViewSize = DisPlayUtil.dpToPx(mActivity, mFloatLogo.getParams().getWidth());
        //上次浮球距离top的距离(默认为屏幕垂直方向的中间)
        int anchorToTop = (mScreenHeigh - floatViewSize) / 2;

        //获取保存的位置设置
        int lX = SharedPrefUtils.getInt(mActivity, "RIVERSDK_FLOATVIEW_SP_STORAGE", "LAST_X_POSITION", 0);
        int lY = SharedPrefUtils.getInt(mActivity, "RIVERSDK_FLOATVIEW_SP_STORAGE", "LAST_Y_POSITION", anchorToTop);

        // Both valid positions overwrite leftMargin just below, so only the saved Y survives.
        mFloatViewParams.leftMargin = lX;
        mFloatViewParams.topMargin = lY;

        if (position == 1) {
            mFloatViewParams.leftMargin = 0;
        } else if (position == 2) {
            // 浮标横摆至右侧
            mFloatViewParams.leftMargin = mScreenWidth - floatViewSize;
        }

        //如果已经是粘边状态，设置状态为粘边状态另外还要改变方向
        if (mIsCling && mPosition != position) {
            if (position == 1) {
                mFloatLogo.setState(2);
            } else {
                mFloatLogo.setState(3);
            }
            mFloatLogo.refresh(position);
        }

        mPosition = position;
        setLayoutParams(mFloatViewParams);
    }

    /**
     * 存放浮球的View
     *
     * @param rootGroup 窗口的DecorView
     * @return 浮球所在父容器
     **/
    private FrameLayout getFloatViewContentView(FrameLayout rootGroup) {
        // A container with this id that already exists is reused, so later float views share it. A
        // new container is inset by the status bar and any visible navigation bar, so the ball's
        // margins are measured from inside that area.
        FrameLayout contentGroup = rootGroup.findViewById(ResourceUtils.getResourceId(mActivity, "g1_floatview_contentview_id"));
        if (contentGroup != null) {
            return contentGroup;
        }

        contentGroup = new FrameLayout(mActivity);
        contentGroup.setId(ResourceUtils.getResourceId(mActivity, "g1_floatview_contentview_id"));
        FrameLayout.LayoutParams lp = new LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        if (DisPlayUtil.isStatusBarVisible(mActivity)) {
            lp.topMargin = DisPlayUtil.getStatusHeight(mActivity);
        }

        if (DisPlayUtil.isSupportNavBar(mActivity)) {
            //虚拟按键此时可见，需设置底部边距
            if (DisPlayUtil.isNavBarVisible(mActivity)) {
                lp.bottomMargin = DisPlayUtil.getNavBarHeight(mActivity);
            }
        }
        contentGroup.setLayoutParams(lp);
        rootGroup.addView(contentGroup);
        return contentGroup;
    }

    /**
     * 添加浮球隐藏区
     */
    private void initHiddenBar() {
        // Full width and wrap-content height at the top of the container; it starts GONE and
        // becomes visible only during a drag.
        mHiddenBar = new GlobalHiddenBar(mActivity);
        FrameLayout.LayoutParams barParams = new LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        mRootView.addView(mHiddenBar, barParams);
        mHiddenBar.setVisibility(View.GONE);
    }

    /**
     * 是否需要调整到右侧
     */
    private boolean needAdjustToRight() {
        // getRootWindowInsets or getDisplayCutout can return null; the resulting exception is
        // caught and the method returns false.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout dc = getRootWindowInsets().getDisplayCutout();
                // 横屏状态
                return needAdaptNorchScreen && (dc.getSafeInsetLeft() > 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否需要调整到左侧
     */
    private boolean needAdjustToLeft() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout dc = getRootWindowInsets().getDisplayCutout();
                // 横屏状态
                return needAdaptNorchScreen && (dc.getSafeInsetRight() > 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判断是否隐藏
     */
    private boolean isHideLogo() {
        // Hit test against the bar's horizontally centred area. With width 2000 and area width
        // 400, leftMargin must be between 800 and 1200, and topMargin between 0 and the bar's
        // height. On a hit the ball is hidden, the manager is marked dismissed and a statistic is
        // sent.
        if ((mFloatViewParams.leftMargin >= mScreenWidth / 2 - mHiddenBar.getHiddenAreaWidth() / 2)
                && (mFloatViewParams.leftMargin <= mScreenWidth / 2 + mHiddenBar.getHiddenAreaWidth() / 2)
                && (mFloatViewParams.topMargin >= 0)
                && (mFloatViewParams.topMargin <= mHiddenBar.getHiddenAreaHeight())) {
            hide();
            FloatViewManager.getInstance().setDismissed(true);

            if (mPresenter != null) {
                mPresenter.statisticClick(mActivity, "1", "隐藏图标", "hide_window");
            }
            return true;
        }
        return false;
    }

    /**
     * 展示action bar
     */
    private void showBar() {
        // Each move applies the same hit test as isHideLogo and only switches the bar's highlight
        // on or off.
        if (mHiddenBar != null) {
            mHiddenBar.setVisibility(View.VISIBLE);
            //设置HiddenBar的上边距，防水滴屏
            setHiddenBarTopMarginIfNeed();
            //判断是否在可移除边界内
            if ((mFloatViewParams.leftMargin >= mScreenWidth / 2 - mHiddenBar.getHiddenAreaWidth() / 2)
                    && (mFloatViewParams.leftMargin <= mScreenWidth / 2 + mHiddenBar.getHiddenAreaWidth() / 2)
                    && (mFloatViewParams.topMargin >= 0)
                    && (mFloatViewParams.topMargin <= mHiddenBar.getHiddenAreaHeight())) {
                mHiddenBar.showBackground();
            } else {
                mHiddenBar.hideBackground();
            }
        }
    }

    /**
     * 设置HiddenBar距离根边距的距离
     */
    private void setHiddenBarTopMarginIfNeed() {
        // Portrait only, on API 28+. It returns early when insets are missing, the cutout has no
        // rects, or the hide view's screen location has a zero coordinate, meaning it is not
        // placed yet. If that point lies inside the first cutout rect, the bar's existing params
        // get the safe top inset as top margin.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mHiddenBar.getLayoutParams();
        // 异性屏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && DisPlayUtil.isScreenPortrait(mActivity)) {
            WindowInsets windowInsets = mRootView.getRootWindowInsets();
            if (windowInsets == null) {
                return;
            }
            DisplayCutout cutout = windowInsets.getDisplayCutout();
            if (cutout != null) {
                List<Rect> rects = cutout.getBoundingRects();
                if (rects == null || rects.size() == 0) {
                    return;
                }
                View hideView = mHiddenBar.getHideView();
                int[] location = new int[2];
                hideView.getLocationOnScreen(location);
                if (location[0] == 0 || location[1] == 0) {
                    // 首次尚未确定位置
                    return;
                }

                // 水滴屏幕：被挖孔影响，需要将布局重新上移到挖孔的下方
                if (rects.get(0).contains(location[0], location[1])) {
                    params.topMargin = cutout.getSafeInsetTop();
                }
            }
        }
    }

    /**
     * 隐藏action bar
     */
    private void hideBar() {
        if (mHiddenBar != null) {
            mHiddenBar.setVisibility(View.GONE);
        }
    }

    /**
     * 添加浮球
     */
    private void initLogo() {
        // The icon URL is read from mFunctionInfo, so it must be non-null here.
        mFloatLogo = new FloatLogo.Builder()
                .setLogoResName("g1_sdk_floatview_logo")
                .setLogoParams(50)
                .setHideLeftLogoResName("g1_sdk_floatview_logo_hide_left")
                .setHideRightLogoResName("g1_sdk_floatview_logo_hide_right")
                .setRedPointPicResName("g1_sdk_floatview_redpoint")
                .setRedPointMargin(5)
                .setRedPointParams(7)
                .setLogoImgUrl(mFunctionInfo.getSdk_icon())
                .build(mActivity);
        addView(mFloatLogo);
    }

    /**
     * 点击事件处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used so the deltas are not affected by the view moving under
        // the finger. Every event returns true, so this view keeps receiving the whole gesture.
        mNowX = event.getRawX();
        mNowY = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                //当按下的时候， 停止计时器
                removeRunnable();
                mIsMove = false;
                mTouchStartX = event.getRawX();
                mTouchStartY = event.getRawY();
                initLeftMargin = mFloatViewParams.leftMargin;
                initTopMargin = mFloatViewParams.topMargin;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                //当手指上抬的时候，确定浮标状态，开始计时
                judgeLogoPosition();
                // The hide check runs before snapping, so a ball dropped on the bar is hidden
                // where it was dropped and its position is not saved.
                if (isHideLogo()) {
                    return true;
                }

                //靠边贴近窗口
                suspendMoveEnd();
                //关闭悬浮bar窗口
                hideBar();
                mIsMove = false;
                // It counts as a click only if the finger moved no more than 10 px on both axes.
                // For example, dx 8 and dy 12 is a drag, so there is no click.
                if (!isOverSmallDistance(event)) {
                    handleLogoClick();
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Starting a drag discards any slide recorded by moveLogo, so show() will not
                // replay it.
                mMoveStartY = -1;
                mMoveEndY = -1;
                //显示action bar
                showBar();
                mFloatLogo.setState(1);
                mIsMove = true;
                updateViewPosition();
                break;
            }
        }
        return true;
    }

    private boolean isOverSmallDistance(MotionEvent event) {
        return (Math.abs(event.getRawX() - mTouchStartX) > UP_DISTANCE
                || Math.abs(event.getRawY() - mTouchStartY) > UP_DISTANCE);

    }

    /**
     * 处理logo点击事件，并统计点击事件
     */
    public void handleLogoClick() {
        // A tap on a clinging ball only restores the normal state; the helper opens only on a tap
        // while not clinging.
        if (mIsCling) {
            mIsCling = false;
            mFloatLogo.setState(1);
        } else {
            if (mPresenter != null) {
                RiverDataMonitor.getInstance().trackViewClick(this, GlobalFloatView.this);
                mPresenter.openGameHelper(mActivity, mFunctionInfo);
            }
        }
    }

    /**
     * 更新浮球位置
     */
    private void updateViewPosition() {
        // 更新浮动窗口位置参数
        mFloatViewParams.leftMargin = (int) (mNowX - mTouchStartX) + initLeftMargin;
        mFloatViewParams.topMargin = (int) (mNowY - mTouchStartY) + initTopMargin;
        // 浮标不得超出屏幕
        viewMoveRestrict();
        setLayoutParams(mFloatViewParams);
    }

    /**
     * 浮标不得超出屏幕
     */
    private void viewMoveRestrict() {
        // Clamps leftMargin to [0, width − size] and topMargin to [0, height − size].
        int floatViewSize = DisPlayUtil.dpToPx(mActivity, mFloatLogo.getParams().getWidth());
        if (mFloatViewParams.leftMargin > mScreenWidth - floatViewSize) {
            mFloatViewParams.leftMargin = mScreenWidth - floatViewSize;
        } else if (mFloatViewParams.leftMargin <= 0) {
            mFloatViewParams.leftMargin = 0;
        }

        if (mFloatViewParams.topMargin >= (mScreenHeigh - floatViewSize)) {
            mFloatViewParams.topMargin = (mScreenHeigh - floatViewSize);
        } else if (mFloatViewParams.topMargin <= 0) {
            mFloatViewParams.topMargin = 0;
        }
    }

    /**
     * 拖拽结束,处理边界问题
     */
    public void suspendMoveEnd() {
        // A cutout side forces the snap side; otherwise the ball snaps by screen half. With width
        // 2000, a leftMargin of 999 snaps to 0 and 1000 snaps right. Each branch also unclings
        // the ball and records its side.
        if (needAdjustToRight()) {
            //动态设置位置(左侧距离、上次移动位置)
            int floatViewSize = DisPlayUtil.dpToPx(mActivity, mFloatLogo.getParams().getWidth());
            mFloatViewParams.leftMargin = mScreenWidth - floatViewSize;
            mIsCling = false;
            mPosition = 2;
            mFloatLogo.setState(1);
            mFloatLogo.refresh(mPosition);

        } else if (needAdjustToLeft() || (mScreenWidth / 2) > mFloatViewParams.leftMargin) {
            // 靠左
            mFloatViewParams.leftMargin = 0;
            mIsCling = false;
            mPosition = 1;
            mFloatLogo.setState(1);
            mFloatLogo.refresh(mPosition);
        } else {
            // 靠右
            int floatViewSize = DisPlayUtil.dpToPx(mActivity, mFloatLogo.getParams().getWidth());
            mFloatViewParams.leftMargin = mScreenWidth - floatViewSize;
            mIsCling = false;
            mPosition = 2;
            mFloatLogo.setState(1);
            mFloatLogo.refresh(mPosition);
        }
        // Applies the new margins, restarts the 5-second cling timer and persists the margins that
        // addAllViews and setFloatViewPostition restore later.
        setLayoutParams(mFloatViewParams);
        timerAgain();
        saveMovePostion();
    }

    /**
     * 保存位置参数，后续定位使用
     */
    private void saveMovePostion() {
        // Same preference file and keys that addAllViews and setFloatViewPostition read.
        SharedPrefUtils.saveInt(mActivity, "RIVERSDK_FLOATVIEW_SP_STORAGE", "LAST_X_POSITION", mFloatViewParams.leftMargin);
        SharedPrefUtils.saveInt(mActivity, "RIVERSDK_FLOATVIEW_SP_STORAGE", "LAST_Y_POSITION", mFloatViewParams.topMargin);
    }

    /**
     * 重新计时
     */
    private void timerAgain() {
        if (handler != null) {
            // Removing before posting keeps at most one cling task pending.
            handler.removeCallbacks(clingBoundaryRunnable);
            handler.postDelayed(clingBoundaryRunnable, TIME);
        }
    }

    /**
     * 粘附边界,隐藏在边界,只保留一部分
     */
    private void suspendClingBoundary() {
        // show() resets the state to 1 and posts this runnable again, so while the ball is shown
        // this repeats every 5 seconds. The clinging state for the current side is applied after
        // show(), and mIsCling is set last because show() clears it.
        show();
        if (mFloatLogo != null) {
            if (mPosition == 1) {
                mFloatLogo.setState(2);
            } else if (mPosition == 2) {
                mFloatLogo.setState(3);
            }
            mFloatLogo.refresh(mPosition);
        }
        setLayoutParams(mFloatViewParams);
        mIsCling = true;
    }

    /**
     * 移除悬浮球粘边的runnable
     */
    public void removeRunnable() {
        handler.removeCallbacks(clingBoundaryRunnable);
    }

    /**
     * 判断当前浮标的位置
     */
    private void judgeLogoPosition() {
        // With width 2000, a leftMargin below 1000 is left (1); 1000 and above is right (2).
        if ((mScreenWidth / 2) > mFloatViewParams.leftMargin) {
            mPosition = 1;
        } else {
            mPosition = 2;
        }
    }


    //横竖屏变化以后只能在onConfigurationChanged中去获取参数
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogHelper.d(TAG, "onConfigurationChanged");

        // Skipped while the manager marks the ball dismissed, or after destory has cleared
        // mFloatLogo.
        if (FloatViewManager.getInstance().isDismissed()) {
            return;
        }
        if (mFloatLogo == null) {
            return;
        }

        show();
        removeRunnable();
        // The screen is re-measured, then Y is clamped if it now lies below the new height. For
        // example, Y 1500 going into height 1080 with size 150 becomes 930.
        getSreenSize();
        int floatViewSize = DisPlayUtil.dpToPx(mActivity, mFloatLogo.getParams().getWidth());
        int lastX = mFloatViewParams.leftMargin;
        int lastY = mFloatViewParams.topMargin;
        if (lastY > mScreenHeigh) {
            lastY = mScreenHeigh - floatViewSize;
        }

        // Both orientations apply the same placement: a right-side ball is pinned to the new right
        // edge and a left-side ball keeps its old X.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (mPosition == 2) {
                    mFloatViewParams.leftMargin = mScreenWidth - floatViewSize;
                    mFloatViewParams.topMargin = lastY;
                } else {
                    mFloatViewParams.leftMargin = lastX;
                    mFloatViewParams.topMargin = lastY;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (mPosition == 2) {
                    mFloatViewParams.leftMargin = mScreenWidth - floatViewSize;
                    mFloatViewParams.topMargin = lastY;
                } else {
                    mFloatViewParams.leftMargin = lastX;
                    mFloatViewParams.topMargin = lastY;
                }
                break;
        }
        setLayoutParams(mFloatViewParams);
        // show() above posted the runnable and removeRunnable cancelled it, so this leaves exactly
        // one pending.
        handler.postDelayed(clingBoundaryRunnable, TIME);
    }

    //显示浮标
    public void show() {
        // The cling timer is reposted after clearing, the red dot is refreshed from the presenter,
        // and the size watcher is started. A recorded slide is replayed from its end back to its
        // start, without cancelling cling.
        removeRunnable();
        setVisibility(View.VISIBLE);
        if (mFloatLogo != null) {
            setLogoRedPointState();
            mFloatLogo.setState(1);
            mIsCling = false;
            mFloatLogo.show();
        }
        handler.postDelayed(clingBoundaryRunnable, TIME);
        initWatcher();
        if (mMoveStartY != -1 && mMoveEndY != -1) {
            moveLogo(mMoveEndY, mMoveStartY, false);
            mMoveStartY = -1;
            mMoveEndY = -1;
        }
    }

    private void setLogoRedPointState() {
        if (mPresenter != null && mPresenter.hasRedPoint(mFunctionInfo)) {
            mFloatLogo.setRedPointState(true);
        } else {
            mFloatLogo.setRedPointState(false);
        }
    }

    //隐藏浮标
    public void hide() {
        // Cancels the cling timer and disposes the watcher, so size changes no longer reach
        // onViewSizeChanged; mIsShowing is left unchanged.
        LogHelper.e(TAG, "----------------hide-----------------");
        hideBar();

        removeRunnable();
        mIsMove = false;
        setVisibility(View.GONE);
        if (mFloatLogo != null) {
            mFloatLogo.hide();
        }
        disposeWatcher();
    }

    /**
     * This flag changes only through setShowing and destory, not through show or hide.
     */
    public boolean isShowing() {
        return mIsShowing;
    }

    public void setShowing(boolean showing) {
        this.mIsShowing = showing;
    }

    /**
     * 监听根视图变化,触发事件
     */
    private void initWatcher() {
        // Keeps at most one watcher, and needs the content view captured by getSreenSize.
        if (mWatcher == null && mActivityContentView != null) {
            mWatcher = new ViewWatcher(mActivityContentView);
            mWatcher.setListener(this);
            mWatcher.start();
        }
    }

    private void disposeWatcher() {
        if (mWatcher != null) {
            mWatcher.dispose();
            mWatcher = null;
        }
    }

    @Override
    public void onViewSizeChanged(View listenerView, int width, int height) {
        // Only the width is updated; the height stays as last measured. The ball snaps to an edge
        // only while the showing flag is set.
        mScreenWidth = width;
        if (!mIsShowing) {
            return;
        }
        suspendMoveEnd();
    }

    /**
     * 滑动Logo
     *
     * @param startY            开始的Y轴方向位置
     * @param endY              结束的Y轴方向位置
     * @param clingAfterMoveEnd 滑动结束后是否取消粘边
     */
    public void moveLogo(int startY, final int endY, final boolean clingAfterMoveEnd) {
        // The endpoints are recorded so show() can replay the slide in reverse. topMargin is
        // animated over 800 ms, and each frame checks mFloatLogo because destory may clear it
        // mid-animation. Cling is cleared only on the final value, when requested and currently
        // clinging.
        this.mMoveStartY = startY;
        this.mMoveEndY = endY;

        ValueAnimator valueAnimator = ValueAnimator.ofInt(startY, endY);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 动画执行时，mFloatLogo可能已被销毁置空
                if (mFloatLogo != null) {
                    int value = (Integer) animation.getAnimatedValue();
                    mFloatViewParams.topMargin = value;
                    setLayoutParams(mFloatViewParams);
                    if (value == endY && clingAfterMoveEnd && mIsCling) {
                        //取消粘边
                        mIsCling = false;
                        mFloatLogo.setState(1);
                    }
                }
            }
        });
        valueAnimator.setDuration(800);
        valueAnimator.setTarget(this);
        valueAnimator.start();
    }

    public void setFunctionInfo(FunctionInfo info) {
        this.mFunctionInfo = info;
    }

    public void destory() {
        // Clears the flags and references, disables the orientation listener and cancels the cling
        // timer. After this, touch handling, show and setFloatViewPostition must not run, because
        // they dereference the cleared fields directly.
        GlobalFloatView.this.clearAnimation();
        mFloatLogo.clearAnimation();
        mHiddenBar.clearAnimation();
        mIsMove = false;
        mIsCling = false;
        mIsShowing = false;
        mFloatLogo = null;
        mHiddenBar = null;
        mFunctionInfo = null;
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        this.removeRunnable();
    }
}
