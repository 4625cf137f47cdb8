package com.lanrato.riversdk.core.popup;

/**
 * One ad of the popup: shown for its event between its start and end time (epoch ms).
 */
public class PopupAdInfo {
    private String popupId;
    private String eventName;
    private long adStartTime;
    private long adEndTime;

    public String getPopupId() {
        return popupId;
    }

    public String getEventName() {
        return eventName;
    }

    public long getAdStartTime() {
        return adStartTime;
    }

    public long getAdEndTime() {
        return adEndTime;
    }
}
