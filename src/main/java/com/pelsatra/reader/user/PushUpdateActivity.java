/*
 * Shows a list of push-notification toggles held in the items list, with two buttons that switch
 * every entry on or off. initView fills items with ten unchecked entries and attaches PushAdapter,
 * which binds each entry's checked flag to a row checkbox. Every change, from a row tap or a bulk
 * button, goes through setItemChecked. That method updates the flags, redraws the whole list and
 * then calls onCatalogPending, which enables or disables the two bulk buttons from the new state.
 */
package com.pelsatra.reader.user;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseActivity;
import com.pelsatra.reader.entity.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送更新界面
 */

public class PushUpdateActivity extends BaseActivity {

    @BindView(R.id.openAll) TextView mOpenAll;
    @BindView(R.id.closeAll) TextView mCloseAll;
    @BindView(R.id.recyclerView) RecyclerView mRecyclerView;

    /**
     * This is the backing list shared by the adapter and the bulk-toggle logic, and RecyclerView
     * positions index straight into it.
     */
    List<PushItem> items = new ArrayList<>();

    private PushAdapter adapter;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, PushUpdateActivity.class);
        // NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP brings an existing
        // instance forward by clearing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_push_manage;
    }

    @Override
    public void initView() {
        setTitleBarVisible(true);
        mTitleBar.setMiddleText("推送通知");
        mTitleBar.setLeftImageViewOnClickListener(backClickListener);

        // Each entry starts unchecked and with book left null.
        for (int i = 0; i < 10; i++) {
            PushItem item = new PushItem();
            items.add(item);
        }

        // The adapter reads items directly, so the list is filled before the adapter is attached.
        adapter = new PushAdapter();
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void initData() {
        setLoading(false,false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    private class PushAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // getItemViewType returns 1 for every position, so this case is the one that inflates
            // rows.
            switch (viewType) {
                case 1:
                    return new PushViewHolder(LayoutInflater.from(getBaseContext())
                            .inflate(R.layout.item_push_manage, parent, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final PushItem item = PushUpdateActivity.this.items.get(position);
            switch (getItemViewType(position)) {
                case 1:
                    PushViewHolder pushViewHolder = (PushViewHolder) holder;
                    // The checkbox is set from the model on every bind, so a recycled view never
                    // keeps another row's state.
                    pushViewHolder.checkBox.setChecked(item.checked);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passing the item as the target makes setItemChecked change only this
                            // entry; 1 checks it and 0 unchecks it.
                            setItemChecked(item.checked ? 0 : 1, item);
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }
    }

    /**
     * Derives the bulk-button states from items in one pass: open-all is enabled unless every item
     * is checked, and close-all is enabled when at least one item is checked. With an empty list
     * both are disabled. For example, flags {true, false} give allChecked false and hasCheck true,
     * so both buttons are enabled.
     */
    private void onCatalogPending() {
        if (items.size() == 0) {
            mOpenAll.setEnabled(false);
            mCloseAll.setEnabled(false);
            return;
        }

        boolean allChecked = true;
        boolean hasCheck = false;
        for (PushItem item : items) {
            if (allChecked) {
                allChecked = allChecked && item.checked;
            }
            if (!hasCheck) {
                hasCheck = hasCheck || item.checked;
            }
            // Once one item is unchecked and another is checked, later items can't change either
            // answer, so the loop stops early.
            if (!allChecked && hasCheck) {
                break;
            }
        }

        if (allChecked) {
            mOpenAll.setEnabled(false);
            mCloseAll.setEnabled(true);
        } else {
            mOpenAll.setEnabled(true);
            if (hasCheck) {
                mCloseAll.setEnabled(true);
            } else {
                mCloseAll.setEnabled(false);
            }
        }
    }

    @OnClick(R.id.openAll) void onOpenAllClick() {
        setItemChecked(1, null);
    }

    @OnClick(R.id.closeAll) void onCloseAllClick() {
        setItemChecked(0, null);
    }

    /**
     * An i of 1 checks and any other value unchecks. A null pushItem applies the change to all
     * items; otherwise only the same instance, compared by reference, changes.
     */
    private void setItemChecked(int i, PushItem pushItem) {
        for (PushItem item : items) {
            if (pushItem == null || item == pushItem) {
                item.checked = i == 1;
            }
        }
        // Every flag change ends here, so the list redraw and the button states are recomputed
        // together.
        adapter.notifyDataSetChanged();
        onCatalogPending();
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private class PushViewHolder extends RecyclerView.ViewHolder {

        public ImageView cover;
        public TextView title;
        public CheckBox checkBox;
        PushViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.cover);
            title = (TextView) itemView.findViewById(R.id.title);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
        }
    }

    private class PushItem {
        /**
         * This is the toggle state, which both the adapter and onCatalogPending read.
         */
        public boolean checked;
        public Book book;
    }
}
