/*
 * Binds a list of menu function entries into RecyclerView rows, each showing a name, an optional
 * red dot and an icon, and forwards row taps to a listener. The row layout and its view ids are
 * looked up by resource name through ResourceUtils, both when inflating and in the holder. The
 * adapter keeps the caller's list reference, so later changes to that list appear only after the
 * caller notifies the adapter. Set the click listener before rows are bound, because
 * onBindViewHolder reads it at bind time.
 */
package com.lanrato.riversdk.global.floatview.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.floatview.model.MenuFunctionInfo;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.global.floatview.listener.ItemClickListener;

import java.util.List;
import java.util.Map;

/**
 * 浮标Adapter
 */
public class GameHelperAdapter extends RecyclerView.Adapter<GameHelperAdapter.GameHelperHolder> {

    private Context mContext;
    private List<MenuFunctionInfo> mData;
    private ItemClickListener<MenuFunctionInfo> mListener;

    public GameHelperAdapter(Context context, List<MenuFunctionInfo> data) {
        this.mContext = context;
        this.mData = data;
    }


    @Override
    public GameHelperHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with the parent but not attached, so RecyclerView can add the row
        // itself and the parent's layout params still apply.
        View view = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "g1_sdk_game_helper_item"), parent, false);
        return new GameHelperHolder(mContext, view);
    }

    @Override
    public void onBindViewHolder(final GameHelperHolder holder, final int position) {
        final MenuFunctionInfo info = mData.get(position);
        // FUNCTION_NAME is the default, and a non-empty entry for the session language replaces
        // it. For example, with language "en" and lang names {"en":"Help"} the row shows "Help"; a
        // missing or empty entry keeps FUNCTION_NAME.
        holder.tvFunctionName.setText(info.getFUNCTION_NAME());
        Map<String, String> lang_names = info.getFUNCTION_LANG_NAME();
        if (lang_names != null) {
            String currentLang = UserSession.getInstance().getLanguage();
            String tempName = lang_names.get(currentLang);
            if (!TextUtils.isEmpty(tempName)) {
                holder.tvFunctionName.setText(tempName);
            }
        }

        // The dot shows only when the flag is exactly the string "1"; null, "0" or any other value
        // hides it. Both branches are needed so a recycled row does not keep an earlier item's
        // dot.
        if ("1".equals(info.getHAS_RED_POINT())) {
            holder.ivRedPoint.setVisibility(View.VISIBLE);
        } else {
            holder.ivRedPoint.setVisibility(View.GONE);
        }

        String iconUrl = info.getFUNCTION_ICON();
        if (!TextUtils.isEmpty(iconUrl)) {
            Drawable placeholder = mContext.getResources().getDrawable(ResourceUtils.getDrawableId(mContext, "g1_sdk_game_helper_item_bg"));
            // Glide is given the application context, so the request follows the application's
            // lifecycle rather than an activity's.
            Glide.with(mContext.getApplicationContext()).load(iconUrl).placeholder(placeholder).into(holder.ivFunctionLogo);
        } else {
            // A recycled row drops the previous item's load and icon.
            Glide.clear(holder.ivFunctionLogo);
            holder.ivFunctionLogo.setImageResource(ResourceUtils.getDrawableId(mContext, "g1_sdk_game_helper_item_bg"));
        }

        // No click handler is attached while no listener is set, so rows bound before
        // setOnItemClickLisnter is called do not react to taps until they are bound again.
        if (mListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RiverDataMonitor.getInstance().trackViewClick(this, v);
                    // The position passed on is the one captured when this row was bound.
                    mListener.onItemClick(holder.itemView, info, position);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Looks up the three row views once per inflated row so each bind can reuse them.
     */
    public static class GameHelperHolder extends RecyclerView.ViewHolder {

        TextView tvFunctionName;
        ImageView ivFunctionLogo;
        ImageView ivRedPoint;

        public GameHelperHolder(Context context, View itemView) {
            super(itemView);
            tvFunctionName = itemView.findViewById(ResourceUtils.getResourceId(context, "tv_funciton_name"));
            ivFunctionLogo = itemView.findViewById(ResourceUtils.getResourceId(context, "iv_function_logo"));
            ivRedPoint = itemView.findViewById(ResourceUtils.getResourceId(context, "iv_red_point"));
        }

    }

    public void setOnItemClickLisnter(ItemClickListener<MenuFunctionInfo> listener) {
        this.mListener = listener;
    }

}
