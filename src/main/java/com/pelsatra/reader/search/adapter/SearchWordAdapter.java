/*
 * Builds flow-layout chips for saved search words, each showing the word shortened the same way as
 * the recommend chips. Clicking a chip stamps the word with the current time and posts it on the
 * default EventBus inside an Android Message, and does nothing else with it.
 */
package com.pelsatra.reader.search.adapter;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatra.reader.R;
import com.pelsatra.reader.entity.SearchWord;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.view.flow.FlowAdapter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SearchWordAdapter implements FlowAdapter {

    private Context context;
    private List<SearchWord> words;

    public SearchWordAdapter(Context context, List<SearchWord> words) {
        this.context = context;
        this.words = words;
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public View getView(ViewGroup parent, int position) {
        final SearchWord word = this.words.get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_flow, parent, false);
        TextView textView = view.findViewById(R.id.textView);
        String content = word.word;
        // Words over seven characters keep their first six plus '…'; null or shorter words are
        // shown as they are.
        textView.setText(content != null && content.length() > 7 ? content.substring(0, 6) + "…" : content);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The time is written into the list's own SearchWord object before posting, so the
                // receiver gets the updated timestamp.
                word.time = DateUtil.currentTimeSeconds();
                // 通过事件总线发出点击的搜索词
                Message message = Message.obtain();
                message.what = 2147483638;
                message.obj = word;
                EventBus.getDefault().post(message);
            }
        });
        return view;
    }

}
