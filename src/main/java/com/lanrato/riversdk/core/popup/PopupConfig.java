package com.lanrato.riversdk.core.popup;

import java.util.List;

/**
 * The "sdkPopup" config of the enter-server answer: the page shown, its ads and the show limits.
 */
public class PopupConfig {
    private String popupLink;
    private int maxTimesInDay;
    /**
     * Hours between two shows.
     */
    private int showInterval;
    /**
     * Seconds until the shown window closes; 0 keeps it open.
     */
    private int autoDismiss;
    private List<PopupAdInfo> adList;

    public List<PopupAdInfo> getAdInfoList() {
        return adList;
    }

    public String getPopupLink() {
        return popupLink;
    }

    public int getMaxTimesInDay() {
        return maxTimesInDay;
    }

    public int getShowInterval() {
        return showInterval;
    }

    public int getAutoDismiss() {
        return autoDismiss;
    }
}
