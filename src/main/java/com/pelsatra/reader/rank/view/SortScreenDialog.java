/*
 * Builds its content once in the constructor: one inflated row per filter with a FlowLayout of
 * option chips, plus confirm and outside-tap handlers. The chosen array, indexed like filters,
 * holds pending choices that chip taps change, and only confirm copies them into the shared
 * SortFilter objects. show then swaps in that content and places the window at the top at full
 * screen width, offset down by top pixels.
 */
package com.pelsatra.reader.rank.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.rank.model.SortFilter;
import com.pelsatra.reader.rank.model.SortOption;
import com.pelsatra.reader.util.DisplayUtils;
import com.pelsatra.reader.view.flow.FlowAdapter;
import com.pelsatra.reader.view.flow.FlowLayout;

import java.util.List;

/**
 * Filter panel of a category list, dropped below the title bar: one row of option chips per
 * filter. Choices are kept apart until confirm, which writes them to each filter's selected and
 * calls the listener; closing without confirm changes nothing.
 */
public class SortScreenDialog extends AlertDialog {
    private final View contentView;
    private final int top;
    private final List<SortFilter> filters;
    /**
     * Pending option id per filter, at the same index as filters; seeded from each filter's
     * selected.
     */
    private final int[] chosen;
    private OnConfirmListener listener;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public SortScreenDialog(Activity activity, int top, List<SortFilter> filters) {
        super(activity, R.style.ShelfManageDialogStyle);
        this.top = top;
        this.filters = filters;
        chosen = new int[filters.size()];
        LayoutInflater inflater = LayoutInflater.from(activity);
        contentView = inflater.inflate(R.layout.layout_sort_screen_dialog, null);
        LinearLayout rows = (LinearLayout) contentView.findViewById(R.id.filters);
        for (int i = 0; i < filters.size(); i++) {
            // Seeded before the chips bind, so the current choice starts highlighted: selected 3
            // marks the chip with id 3, and -1 marks a chip with id -1 if the filter has one.
            chosen[i] = filters.get(i).selected;
            View row = inflater.inflate(R.layout.item_sort_filter, rows, false);
            ((TextView) row.findViewById(R.id.title)).setText(filters.get(i).title);
            bindOptions((FlowLayout) row.findViewById(R.id.options), i);
            rows.addView(row);
        }
        contentView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies every pending choice, including untouched ones, which still hold the
                // values seeded earlier.
                for (int i = 0; i < chosen.length; i++)
                    SortScreenDialog.this.filters.get(i).selected = chosen[i];
                // Dismiss comes before the callback, so the listener runs with the filters already
                // updated and the panel closing.
                dismiss();
                if (listener != null)
                    listener.onConfirm();
            }
        });
        // Tapping the outside area dismisses without copying, leaving every filter's selected
        // unchanged.
        contentView.findViewById(R.id.outside).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * index ties the chips to both the filter and its slot in chosen; the final captures keep both
     * for the click listeners.
     */
    private void bindOptions(final FlowLayout flow, final int index) {
        final List<SortOption> options = filters.get(index).options;
        flow.setFlowAdapter(new FlowAdapter() {
            @Override
            public int getCount() {
                return options.size();
            }

            @Override
            public View getView(ViewGroup parent, int position) {
                final SortOption option = options.get(position);
                TextView chip = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_sort_option, parent, false);
                chip.setText(option.title);
                // Highlighted when its id equals the pending choice for this filter.
                chip.setSelected(option.id == chosen[index]);
                chip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the pending choice, then reselects only the tapped chip among
                        // this row's children; other rows stay as they are. E.g. tapping id 5
                        // after 3 sets chosen[index] to 5 and clears the chip for 3.
                        chosen[index] = option.id;
                        for (int i = 0; i < flow.getChildCount(); i++)
                            flow.getChildAt(i).setSelected(flow.getChildAt(i) == v);
                    }
                });
                return chip;
            }
        });
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public SortScreenDialog setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        // Content is set after super.show because AlertDialog installs its own layout when first
        // shown, which would replace content set earlier.
        super.show();
        Window window = getWindow();
        window.setContentView(contentView);
        window.setGravity(Gravity.TOP);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = DisplayUtils.getScreenWidth();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // With top gravity, y moves the window down from the top edge; e.g. top 200 puts the
        // panel's top 200 px below it.
        params.y = top;
        window.setAttributes(params);
    }
}
