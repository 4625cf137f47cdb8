/*
 * Removal bar shown at the top while the ball is dragged: it inflates a layout, keeps its
 * rl_content child as the hit area, and switches that child's background between a drawable and
 * transparent.
 */
package com.lanrato.riversdk.global.floatview.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lanrato.riversdk.common.utils.ResourceUtils;

public class GlobalHiddenBar extends FrameLayout {
    private View mHiddenArea;

    public GlobalHiddenBar(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View barView = View.inflate(context, ResourceUtils.getLayoutId(context, "g1_sdk_floatview_hidden_bar"), null);
        mHiddenArea = barView.findViewById(ResourceUtils.getResourceId(context, "rl_content"));
        addView(barView);
    }

    /**
     * The child's measured width, which is 0 before the first measure or when the child is
     * missing.
     */
    public int getHiddenAreaWidth() {
        if (mHiddenArea != null) {
            return mHiddenArea.getMeasuredWidth();
        }
        return 0;
    }

    /**
     * This is the whole bar's measured height, not the child's.
     */
    public int getHiddenAreaHeight() {
        return getMeasuredHeight();
    }

    public View getHideView() {
        return mHiddenArea;
    }

    /**
     * 浮球进入可移除区域
     */
    public void showBackground() {
        if (mHiddenArea != null) {
            mHiddenArea.setBackgroundResource(ResourceUtils.getDrawableId(getContext(), "g1_sdk_floatview_hidden_area_bg"));
        }
    }

    /**
     * 浮球滑出可移除区域
     */
    public void hideBackground() {
        if (mHiddenArea != null) {
            mHiddenArea.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
