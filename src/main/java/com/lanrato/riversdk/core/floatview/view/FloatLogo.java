/*
 * Builds the floating button as a FrameLayout holding the logo image with a red-point image laid
 * over its top corner. The Builder fills a Params object, and build creates the view, which starts
 * in state 1 with the red point hidden at the top right. setState swaps the image when the button
 * docks at an edge or is restored. refresh moves the red point to the side facing the screen, and
 * setRedPointState shows or hides it.
 */
package com.lanrato.riversdk.core.floatview.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanrato.riversdk.common.utils.DisPlayUtil;
import com.lanrato.riversdk.common.utils.ResourceUtils;

/**
 * The floating button's image with its red point. State 1 is the whole button, 2 and 3 the
 * half-hidden images used while it clings to the left or right edge.
 */
public class FloatLogo extends FrameLayout {

    private Params mParams;
    private ImageView mLogoView;
    private ImageView mRedPointView;
    private int mState;

    /**
     * Private, so a FloatLogo is made only through Builder.build; it keeps the Builder's own
     * Params object by reference.
     */
    private FloatLogo(Activity activity, Params params) {
        super(activity);
        this.mParams = params;
        // Params sizes are dp and pass through dpToPx before becoming layout sizes; a size never
        // set on the Builder stays 0.
        int logoSize = DisPlayUtil.dpToPx(activity, params.logoSize);
        mLogoView = new ImageView(activity);
        addView(mLogoView, new LayoutParams(logoSize, logoSize));

        int pointSize = DisPlayUtil.dpToPx(activity, params.redPointSize);
        mRedPointView = new ImageView(activity);
        mRedPointView.setImageResource(ResourceUtils.getDrawableId(activity, params.redPointPicResName));
        // Stays hidden until setRedPointState(true) is called.
        mRedPointView.setVisibility(View.GONE);
        addView(mRedPointView, new LayoutParams(pointSize, pointSize));

        // mState starts at 0, so this first setState(1) passes the unchanged-state check and loads
        // the full logo.
        setState(1);
        // Places the red point at the top right, the side used for position 1.
        refresh(1);
    }

    /**
     * Sizes are in dp.
     */
    public Params getParams() {
        return mParams;
    }

    public void setState(int state) {
        // Skipping an unchanged state keeps repeated calls from restarting the image load.
        if (mState == state) {
            return;
        }
        mState = state;
        if (state == 2 || state == 3) {
            // Cancels any Glide load still running into the logo view, so a late URL image cannot
            // replace the half-hidden image set next.
            Glide.clear(mLogoView);
            mLogoView.setImageResource(ResourceUtils.getDrawableId(getContext(),
                    state == 2 ? mParams.hideLeftLogoResName : mParams.hideRightLogoResName));
            return;
        }
        // Any state other than 2 or 3, including 1, shows the full logo.
        int logoRes = ResourceUtils.getDrawableId(getContext(), mParams.logoResName);
        // Without a URL the bundled logo is shown. With a URL, the bundled logo is the placeholder
        // while Glide loads the URL, using the application context rather than the activity.
        if (TextUtils.isEmpty(mParams.logoImgUrl)) {
            mLogoView.setImageResource(logoRes);
        } else {
            Glide.with(getContext().getApplicationContext()).load(mParams.logoImgUrl).placeholder(logoRes).into(mLogoView);
        }
    }

    /**
     * Puts the red point on the side facing the screen: right of the button at the left edge (1),
     * left of it at the right edge (2).
     */
    public void refresh(int position) {
        int margin = DisPlayUtil.dpToPx(getContext(), mParams.redPointMargin);
        LayoutParams params = (LayoutParams) mRedPointView.getLayoutParams();
        // Any position other than 2 falls to the right side.
        params.gravity = Gravity.TOP | (position == 2 ? Gravity.LEFT : Gravity.RIGHT);
        // The same margin is set on the left, right and top; FrameLayout applies only the left or
        // right one, according to the gravity chosen above.
        params.setMargins(margin, margin, margin, 0);
        mRedPointView.setLayoutParams(params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setRedPointState(boolean show) {
        mRedPointView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static class Params {
        private String logoResName;
        private String hideLeftLogoResName;
        private String hideRightLogoResName;
        private String redPointPicResName;
        private String logoImgUrl;
        private int logoSize;
        private int redPointSize;
        private int redPointMargin;

        /**
         * Returns the logo size in dp, not pixels.
         */
        public int getWidth() {
            return logoSize;
        }
    }

    public static class Builder {
        private Params params = new Params();

        public Builder setLogoResName(String name) {
            params.logoResName = name;
            return this;
        }

        public Builder setLogoParams(int sizeDp) {
            params.logoSize = sizeDp;
            return this;
        }

        public Builder setHideLeftLogoResName(String name) {
            params.hideLeftLogoResName = name;
            return this;
        }

        public Builder setHideRightLogoResName(String name) {
            params.hideRightLogoResName = name;
            return this;
        }

        public Builder setRedPointPicResName(String name) {
            params.redPointPicResName = name;
            return this;
        }

        public Builder setRedPointMargin(int marginDp) {
            params.redPointMargin = marginDp;
            return this;
        }

        public Builder setRedPointParams(int sizeDp) {
            params.redPointSize = sizeDp;
            return this;
        }

        public Builder setLogoImgUrl(String url) {
            params.logoImgUrl = url;
            return this;
        }

        /**
         * Each build receives the same Params object, so two views built from one Builder share
         * settings, and later Builder calls change both.
         */
        public FloatLogo build(Activity activity) {
            return new FloatLogo(activity, params);
        }
    }
}
