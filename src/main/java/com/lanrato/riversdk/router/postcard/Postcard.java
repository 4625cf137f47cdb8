/*
 * Carries one route request: the path and group kept in the inherited RouteInfo, a Bundle of
 * extras, integer flags, an optional service and a tag. The with* setters return the same card, so
 * calls chain, and the value setters write into the extras Bundle. navigation and both navigate
 * overloads end by handing the card to the Router singleton, together with an optional Context and
 * NavigationCallback.
 */
package com.lanrato.riversdk.router.postcard;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.lanrato.riversdk.router.Router;
import com.lanrato.riversdk.router.annotation.model.RouteInfo;
import com.lanrato.riversdk.router.json.JsonUtil;
import com.lanrato.riversdk.router.registry.NavigationCallback;
import com.lanrato.riversdk.router.template.IServices;

import java.io.Serializable;

/**
 * 路由卡片
 */
public class Postcard extends RouteInfo {

    // Base
    private Bundle extras;
    /**
     * -1 means no flags set; addFlags then starts from 0, so -1 followed by addFlags(0x10) gives 0x10.
     */
    private int flags = -1;   // Flags of route

    // Navigation
    private IServices service;
    /**
     * Free label; set by withTag and read back by getTag.
     */
    private String tag;

    /**
     * A null Bundle is replaced with an empty one, so the with* value setters never write into
     * null.
     */
    public Postcard(String path, String group, Bundle extras) {
        this.setPath(path);
        this.setGroup(group);
        this.extras = (null == extras ? new Bundle() : extras);
    }

    public Postcard() {
        // Leaves path and group null.
        this(null, null);
    }

    public Postcard(String path, String group) {
        this(path, group, null);
    }

    public Bundle getExtras() {
        return extras;
    }

    /**
     * 替换参数，传入null时保持原参数
     */
    public Postcard withExtras(Bundle extras) {
        // Ignoring null keeps the rule that extras is never null, which every put below relies on.
        if (null != extras) {
            this.extras = extras;
        }
        return this;
    }

    public IServices getService() {
        return service;
    }

    public Postcard withService(IServices service) {
        // Stored as given; null clears a previously set service.
        this.service = service;
        return this;
    }

    /**
     * 以JSON字符串形式存入对象
     */
    public Postcard withObject(String key, Object value) {
        // A null value is stored under the key as an empty string rather than being left out,
        // because toJson returns "" for null.
        extras.putString(key, JsonUtil.toJson(value));
        return this;
    }

    public Postcard withString(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    public Postcard withBoolean(String key, boolean value) {
        extras.putBoolean(key, value);
        return this;
    }

    public Postcard withInt(String key, int value) {
        extras.putInt(key, value);
        return this;
    }

    public Postcard withParcelable(String key, Parcelable value) {
        extras.putParcelable(key, value);
        return this;
    }

    public Postcard withSerializable(String key, Serializable value) {
        extras.putSerializable(key, value);
        return this;
    }

    public Postcard withBundle(String key, Bundle value) {
        extras.putBundle(key, value);
        return this;
    }

    /**
     * Getter
     */
    public String getTag() {
        return tag;
    }

    public Postcard withTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * set flags
     */
    public Postcard withFlags(int flags) {
        // Replaces the whole value; passing -1 returns the card to the unset state.
        this.flags = flags;
        return this;
    }

    /**
     * add flag
     */
    public Postcard addFlags(int flag) {
        // ORs into the current value; the unset -1 counts as no flags.
        flags = (flags == -1 ? 0 : flags) | flag;
        return this;
    }


    /**
     * Get the flags
     */
    public int getFlags() {
        // Returns -1 when neither withFlags nor addFlags has set a value.
        return flags;
    }

    // Navigation

    /**
     * 路由跳转
     */
    public Object navigation() {
        // Navigates with a null Context and no callback.
        return navigate(null);
    }

    public Object navigate(Context context) {
        return navigate(context, null);
    }

    public Object navigate(Context context, NavigationCallback callback) {
        // Every navigation overload ends here, passing this card to the Router singleton with -1
        // as the third argument.
        return Router.getInstance().navigate(context, this, -1, callback);
    }
}
