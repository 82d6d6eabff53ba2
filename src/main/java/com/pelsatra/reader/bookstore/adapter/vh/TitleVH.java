/*
 * Holder for a section's title row: setTitle puts the text in, and update then hides or shows the
 * row from that text.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsatra.reader.R;

/**
 * Title row of a list section.
 */
public class TitleVH extends RecyclerView.ViewHolder {
  private final TextView title;

  public TitleVH(Context context, ViewGroup parent) {
    // attachToRoot is false because the RecyclerView attaches the item view itself; parent is only
    // used for layout params.
    super(LayoutInflater.from(context).inflate(R.layout.layout_book_store_rec_title, parent, false));
    title = (TextView) itemView.findViewById(R.id.title);
  }

  public void setTitle(String text) {
    title.setText(text);
  }

  /** Shows the row only while it has a title. */
  public void update() {
    // Reads the text already on the view, so call it after setTitle; null or empty text gives
    // GONE, which frees the row's space.
    title.setVisibility(TextUtils.isEmpty(title.getText()) ? View.GONE : View.VISIBLE);
  }
}
