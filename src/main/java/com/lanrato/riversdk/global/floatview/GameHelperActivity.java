/*
 * Screen that lists the floating menu's functions. onCreate loads the layout and window setup,
 * reports the open, wraps the SWITCH callback, then copies the manager's cached function info into
 * mList without bind_award entries. initView builds the list and background after that. getData
 * must run before initView, because initView reads mFunctionInfo for the background and hands
 * mList to the adapter. Item clicks go to a GameHelperFunctionHandler together with the full info,
 * and onDestroy puts the SWITCH callback back.
 */
package com.lanrato.riversdk.global.floatview;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.DisPlayUtil;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.activity.BaseActivity;
import com.lanrato.riversdk.core.callback.FailureCallback;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.floatview.model.FunctionInfo;
import com.lanrato.riversdk.core.floatview.model.MenuFunctionInfo;
import com.lanrato.riversdk.core.floatview.presenter.FloatViewFunctionApi;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.util.WindowUtils;
import com.lanrato.riversdk.global.floatview.adapter.GameHelperAdapter;
import com.lanrato.riversdk.global.floatview.handler.GameHelperFunctionHandler;
import com.lanrato.riversdk.global.floatview.listener.ItemClickListener;
import com.lanrato.riversdk.global.business.ActionRequests;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GameHelperActivity extends BaseActivity implements ItemClickListener<MenuFunctionInfo> {

    public static final String TAG = GameHelperActivity.class.getSimpleName();

    public final static String EXTRAT_FUNCTION_INFO = "EXTRAT_FUNCTION_INFO";

    /**
     * Entries whose FUNCTION_TYPE equals this value are dropped in getData.
     */
    public static final String BIND_AWARD = "bind_award";

    private ImageView ivBg;
    private ImageView btnClose;
    private RecyclerView rvFuntions;

    private FunctionInfo mFunctionInfo;
    /**
     * The adapter receives this same list instance; getData clears and refills it in place.
     */
    private List<MenuFunctionInfo> mList = new ArrayList<>();
    private GameHelperAdapter mAdapter;
    private FloatViewFunctionApi mPresenter;
    // The SWITCH callback this screen wrapped, and its wrapper; onDestroy puts the first back.
    private FailureCallback mSwitchCallback;
    private SDKCallback mSwitchWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "g1_sdk_activity_game_helper"));
        WindowUtils.initWindow(getWindow());
        // Reported once per creation of the screen, not on each resume.
        ActionRequests.reportClick(this,"1","打开浮层","open_window");
        handleSwtichLoginAccount();
        getData();
        initView();
    }
    /**
     * Wraps the registered SWITCH callback so an account switch first finishes this screen, then
     * forwards the same status code and response. If no callback is registered, nothing is wrapped
     * and this screen stays open across a switch. onDestroy puts the wrapped callback back.
     */
    private void handleSwtichLoginAccount() {
        // 切换帐号时需要finish该页面
        SDKCallbackInstance.SDKCallbackType eventType = SDKCallbackInstance.SDKCallbackType.SWITCH;
        final FailureCallback failureCallback
                = SDKCallbackInstance.getInstance().getCallback(eventType);
        if(failureCallback != null) {
            SDKCallback sdkCallback = new SDKCallback() {
                @Override
                public void onResult(int statusCode, Map<String, String> response) {
                    LogHelper.d(TAG, "handleSwtichLoginAccount GameHelperActivity finish");
                    // finish only requests closing, so the original callback runs while this
                    // screen still exists, before onDestroy restores it.
                    GameHelperActivity.this.finish();
                    failureCallback.onResult(statusCode, response);
                }
            };
            // The wrapper replaces the process-wide SWITCH callback, so any account switch while
            // this screen is open passes through it.
            SDKCallbackInstance.getInstance().setCallback(eventType, sdkCallback);
            mSwitchCallback = failureCallback;
            mSwitchWrapper = sdkCallback;
        }
    }

    private void initView() {
        ivBg = findViewById(ResourceUtils.getResourceId(this, "iv_bg"));
        btnClose = findViewById(ResourceUtils.getResourceId(this, "btn_close"));
        rvFuntions = findViewById(ResourceUtils.getResourceId(this, "rv_funtions"));
        mPresenter = new GameHelperFunctionHandler();

        // Orientation is read once at creation: portrait gives a single-column list, landscape a
        // two-column grid.
        if(DisPlayUtil.isScreenPortrait(this)) {
            rvFuntions.setLayoutManager(new LinearLayoutManager(this));
        }else{
            rvFuntions.setLayoutManager(new GridLayoutManager(this, 2));
        }

        mAdapter = new GameHelperAdapter(this, mList);
        rvFuntions.setAdapter(mAdapter);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RiverDataMonitor.getInstance().trackViewClick(this,v);
                GameHelperActivity.this.finish();
            }
        });

        mAdapter.setOnItemClickLisnter(this);
        // mFunctionInfo is null when the manager has no cached info. The list is then empty and
        // the layout's own background stays.
        if (mFunctionInfo !=null) {
            String bgUrl = mFunctionInfo.getSdk_bg_url();
            if (!TextUtils.isEmpty(bgUrl)) {
                // Glide is given the application context, so the load follows the application's
                // lifecycle rather than this activity's.
                Glide.with(getApplicationContext()).load(bgUrl).into(ivBg);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from whatever mList already holds; the data itself is not reloaded on resume.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restores the wrapped callback unless another one was registered meanwhile.
        SDKCallbackInstance.SDKCallbackType eventType = SDKCallbackInstance.SDKCallbackType.SWITCH;
        if (mSwitchWrapper != null && SDKCallbackInstance.getInstance().getCallback(eventType) == mSwitchWrapper) {
            SDKCallbackInstance.getInstance().setCallback(eventType, mSwitchCallback);
        }
    }

    private void getData() {
        mList.clear();
        // Snapshot taken at creation; later changes to the manager's info do not reach this
        // screen.
        mFunctionInfo = FloatViewManager.getInstance().getFunctionInfo();
        if (mFunctionInfo == null) {
            return;
        }
        List<MenuFunctionInfo> functionLists = mFunctionInfo.getFunction_lists();
        if (functionLists == null) {
            return;
        }
        for (MenuFunctionInfo info : functionLists) {
            //不显示绑定奖励
            if (!BIND_AWARD.equals(info.getFUNCTION_TYPE())) {
                mList.add(info);
            }
        }
    }

    //item点击事件
    @Override
    public void onItemClick(View view, MenuFunctionInfo item, int position) {
        LogHelper.i(TAG, "onClick MenuFunctionInfo = " + StringUtils.objectToString(item));
        // The handler gets the full function info as well as the clicked item.
        mPresenter.onMenuItemClick(this, mFunctionInfo, item);
    }
}
