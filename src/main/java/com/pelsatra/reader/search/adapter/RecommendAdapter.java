/*
 * Supplies chip views for a flow layout through the FlowAdapter contract, one per Recommend in the
 * given list, each showing a shortened title. A click on a chip hands its Recommend and the stored
 * context to Recommend.onClick.
 */
package com.pelsatra.reader.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.view.flow.FlowAdapter;

import java.util.List;

public class RecommendAdapter implements FlowAdapter {

    private Context context;
    private List<Recommend> recommends;

    public RecommendAdapter(Context context, List<Recommend> recommends) {
        this.context = context;
        this.recommends = recommends;
    }

    @Override
    public int getCount() {
        return recommends.size();
    }

    @Override
    public View getView(ViewGroup parent, int position) {
        final Recommend recommend = recommends.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_flow, parent, false);
        TextView textView = view.findViewById(R.id.textView);
        String title = recommend.title;
        // Titles longer than seven characters are cut to their first six plus an ellipsis, e.g. an
        // eight-character title shows six characters and '…'; null or shorter titles pass through
        // unchanged.
        textView.setText(title != null && title.length() > 7 ? title.substring(0, 6) + "…" : title);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 推荐的点击事件
                Recommend.onClick(context, recommend);
            }
        });
        return view;
    }
}
