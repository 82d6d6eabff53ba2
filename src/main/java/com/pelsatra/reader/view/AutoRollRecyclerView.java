/*
 * Shows recommends one row at a time in a vertical RecyclerView and steps through them on a timer.
 * Each row is a single-line TextView that fills the view. setData replaces the list and returns to
 * the first row. startRoll arms a Runnable that moves a shared position index forward and re-posts
 * itself, and stopRoll cancels it. The adapter reads the same recommends list that the timer
 * counts through.
 */
package com.pelsatra.reader.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatra.reader.entity.Recommend;

import java.util.ArrayList;
import java.util.List;

/**
 * One-line vertical ticker of recommend titles. Between startRoll and stopRoll it moves to the
 * next title every few seconds, back to the first after the last; a tap opens the recommend.
 */
public class AutoRollRecyclerView extends RecyclerView {

    /**
     * Pause between two steps, in milliseconds.
     */
    private static final long ROLL_DELAY = 3000;
    private final List<Recommend> recommends = new ArrayList<>();
    /**
     * Index of the row the timer last moved to; setData resets it to 0.
     */
    private int position;

    private final Runnable roll = new Runnable() {
        @Override
        public void run() {
            // With zero or one title there is nothing to step to, but the Runnable still re-posts
            // itself, so it resumes once setData brings more.
            if (recommends.size() > 1) {
                position = (position + 1) % recommends.size();
                // On wrapping, e.g. with three titles 2 becomes 0, the list jumps back without
                // animation instead of smooth-scrolling up through every row.
                if (position == 0) {
                    scrollToPosition(0);
                } else {
                    smoothScrollToPosition(position);
                }
            }
            // Re-posting keeps the roll going until stopRoll removes it.
            postDelayed(this, ROLL_DELAY);
        }
    };

    public AutoRollRecyclerView(Context context) {
        this(context, null);
    }

    public AutoRollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        setAdapter(new Adapter<ViewHolder>() {
            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView textView = new TextView(parent.getContext());
                // Matching the parent's height makes each row fill the view, so exactly one title
                // shows at a time.
                textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextColor(0xFF666666);
                textView.setTextSize(13);
                return new ViewHolder(textView) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
                final Recommend recommend = recommends.get(i);
                ((TextView) holder.itemView).setText(recommend.title);
                // The listener is replaced on every bind because holders are reused for other
                // positions.
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Recommend.onClick(v.getContext(), recommend);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return recommends.size();
            }
        });
    }

    public void setData(List<Recommend> list) {
        recommends.clear();
        if (list != null) {
            recommends.addAll(list);
        }
        // setData does not touch the timer; it only restarts the count and shows the first row.
        position = 0;
        getAdapter().notifyDataSetChanged();
        scrollToPosition(0);
    }

    public void startRoll() {
        // Removing first keeps a second startRoll from running two timers side by side.
        removeCallbacks(roll);
        postDelayed(roll, ROLL_DELAY);
    }

    public void stopRoll() {
        removeCallbacks(roll);
    }
}
