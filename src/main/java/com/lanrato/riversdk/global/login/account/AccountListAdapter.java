/*
 * Backs a list view of saved login accounts, one row per LoginAccount with its account name and a
 * delete icon. The adapter keeps the caller's list and removes entries from it when a delete icon
 * is tapped. It then reports the removal to an AccountActionListener, and reports emptiness too
 * once the list is empty. Rows are recycled through a view holder stored in each row's tag.
 */
package com.lanrato.riversdk.global.login.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.login.model.LoginAccount;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;

import java.util.ArrayList;

/**
 * 账号列表
 */
public class AccountListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The same list object the caller passed in, so deletions made here change the caller's list
     * directly.
     */
    private ArrayList<LoginAccount> accounts;
    private AccountActionListener listener;

    public AccountListAdapter(Context context, ArrayList<LoginAccount> accounts, AccountActionListener listener) {
        this.context = context;
        this.accounts = accounts;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift after each deletion.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AccountViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent. A holder is created only for new rows, and is reused
            // through the tag when the list hands back a recycled convertView.
            convertView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context, "g1_sdk_login_item_account_list"), null);
            holder = new AccountViewHolder();
            holder.accountText = convertView.findViewById(ResourceUtils.getResourceId(context, "tvAccount"));
            holder.deleteButton = convertView.findViewById(ResourceUtils.getResourceId(context, "ivDelete"));
            convertView.setTag(holder);
        } else {
            holder = (AccountViewHolder) convertView.getTag();
        }

        final String accountName = accounts.get(position).getAccount();
        holder.accountText.setText(accountName);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RiverDataMonitor.getInstance().trackViewClick(this, v);
                // Removes the entry at the position captured when this row was bound, and
                // refreshes before notifying, so the listener sees the list already without it.
                // empty() fires only once the last entry is gone.
                LoginAccount account = accounts.remove(position);
                AccountListAdapter.this.notifyDataSetChanged();
                if (AccountListAdapter.this.listener != null) {
                    AccountListAdapter.this.listener.delete(account);
                }
                if (accounts.isEmpty() && AccountListAdapter.this.listener != null) {
                    AccountListAdapter.this.listener.empty();
                }
            }
        });
        return convertView;
    }

    /**
     * 用于减少查找布局文件时的调用，提高性能
     */
    private static class AccountViewHolder {
        TextView accountText;
        ImageView deleteButton;
    }

    public interface AccountActionListener {
        void delete(LoginAccount loginAccount);

        void empty();
    }
}
