/*
 * Renders each saved account as a row with its name and a delete icon, and passes a tap on the
 * icon to the given DeleterListener. Rows are reused as the list scrolls, and view ids are
 * resolved by name through ResUtil.
 */
package com.mivivan.sdk.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivivan.sdk.Listener.DeleterListener;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.common.UserItem;

import java.util.List;

/**
 * 本地账号下拉列表：每行一个账号和删除按钮
 */
public class SelectUserItemAdapter extends ArrayAdapter<UserItem> {
    private final int mLayoutId;
    private final DeleterListener mDeleterListener;

    public SelectUserItemAdapter(Context context, int layoutId, List<UserItem> list, DeleterListener deleterListener) {
        super(context, layoutId, list);
        mLayoutId = layoutId;
        mDeleterListener = deleterListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The text and the click listener below are set again
        // on every call, so a reused row never keeps its previous account.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
        final UserItem userItem = getItem(position);
        ((TextView) view.findViewById(ResUtil.view(getContext(), "tv_username"))).setText(userItem.username);
        // A new listener is bound on every call, so a tap always deletes the account now shown in
        // this row, even when the row was first built for another position.
        view.findViewById(ResUtil.view(getContext(), "iv_delete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeleterListener.delete(userItem);
            }
        });
        return view;
    }
}
