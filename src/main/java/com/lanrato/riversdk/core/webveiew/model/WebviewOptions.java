/*
 * Carries four display switches and an exit animation resource from the caller to the web screen
 * as one Parcelable. Built with the no-argument constructor, every switch is false and the
 * animation is 0.
 */
package com.lanrato.riversdk.core.webveiew.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How WebViewActivity shows a page; passed as the Parcelable extra "WEBVIEW_OPTIONS".
 */
public class WebviewOptions implements Parcelable {

    private boolean fullScreen;

    private boolean transparentBackground;

    private boolean hideTitleBar;

    private boolean backToFinish;

    /** anim resource played when the screen closes; 0 for none */
    private int exitAnimation;

    public WebviewOptions() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: four bytes, then an int.
     * Changing one method without the other shifts every later field.
     */
    protected WebviewOptions(Parcel in) {
        // Any non-zero byte reads as true, which matches the 1 or 0 written in writeToParcel.
        fullScreen = in.readByte() != 0;
        transparentBackground = in.readByte() != 0;
        hideTitleBar = in.readByte() != 0;
        backToFinish = in.readByte() != 0;
        exitAnimation = in.readInt();
    }

    /**
     * Parcelable requires this static CREATOR; Android uses it to rebuild the options from the
     * intent extra.
     */
    public static final Creator<WebviewOptions> CREATOR = new Creator<WebviewOptions>() {
        @Override
        public WebviewOptions createFromParcel(Parcel in) {
            return new WebviewOptions(in);
        }

        @Override
        public WebviewOptions[] newArray(int size) {
            return new WebviewOptions[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (fullScreen ? 1 : 0));
        dest.writeByte((byte) (transparentBackground ? 1 : 0));
        dest.writeByte((byte) (hideTitleBar ? 1 : 0));
        dest.writeByte((byte) (backToFinish ? 1 : 0));
        dest.writeInt(exitAnimation);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the options hold no file descriptors.
        return 0;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isTransparentBackground() {
        return transparentBackground;
    }

    public void setTransparentBackground(boolean transparentBackground) {
        this.transparentBackground = transparentBackground;
    }

    public boolean isHideTitleBar() {
        return hideTitleBar;
    }

    public void setHideTitleBar(boolean hideTitleBar) {
        this.hideTitleBar = hideTitleBar;
    }

    public boolean isBackToFinish() {
        return backToFinish;
    }

    public void setBackToFinish(boolean backToFinish) {
        this.backToFinish = backToFinish;
    }

    public int getExitAnimation() {
        return exitAnimation;
    }

    public void setExitAnim(int exitAnimation) {
        this.exitAnimation = exitAnimation;
    }
}
