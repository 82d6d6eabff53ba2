/*
 * Holds the views of one linear recommendation row: a cover, a name and a description, plus a
 * book-info group with an author, a sort tag and a finish status. The public constructor inflates
 * item_store_rec_view_linear and binds every field. The class has no bind method, so its public
 * fields are the only way to put data in the row.
 */
package com.pelsatra.reader.bookstore.adapter.vh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.library.radiusview.RadiusTextView;
import com.pelsatra.reader.R;

public class LinearVH extends RecyclerView.ViewHolder {

  @BindView(R.id.cover) public ImageView cover;
  @BindView(R.id.name) public TextView title;
  @BindView(R.id.desc) public TextView desc;
  //---book---
  @BindView(R.id.bookInfo) public View info;
  @BindView(R.id.author) public TextView author;
  @BindView(R.id.sort) public RadiusTextView sort;
  @BindView(R.id.finish) public RadiusTextView finish;


  public LinearVH(Context context, ViewGroup parent) {
    this(LayoutInflater.from(context).inflate(R.layout.item_store_rec_view_linear, parent, false));
  }

  /**
   * Binding runs right after super so that every field is filled before the holder is returned.
   */
  private LinearVH(@NonNull View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }
}
