/*
 * Shows one navigator cell, an icon and a label, that opens a Recommend when tapped. NavigatorVH's
 * inner adapter creates these cells and calls loadIcon, setTitle and bindClick for each entry. The
 * image loader and the click handler both use the context saved after construction.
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

import com.pelsatra.reader.R;
import com.pelsatra.reader.entity.Recommend;
import com.pelsatra.reader.util.ImageLoader;

public class NavigatorChildVH extends RecyclerView.ViewHolder {
  private Context context;

  @BindView(R.id.icon) public ImageView mIcon;
  @BindView(R.id.text) public TextView mText;

  /**
   * Package-private, so these holders are created only from within this package.
   */
  NavigatorChildVH(Context context, ViewGroup parent) {
    this(LayoutInflater.from(context).inflate(R.layout.item_store_rec_navigator, parent, false));
    this.context = context;
  }

  /** For holders that share this one's ids and binding but inflate their own cell layout. */
  NavigatorChildVH(Context context, @NonNull View itemView) {
    this(itemView);
    this.context = context;
  }

  /**
   * Binds the ids but does not store the context; the other two constructors set the context right
   * after delegating here.
   */
  private NavigatorChildVH(@NonNull View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  public void loadIcon(String url) {
    if (null != mIcon) {
      // Passes default_cover as the placeholder drawable along with the image URL.
      ImageLoader.loadImageWithPlaceholder(context, url, R.drawable.default_cover, mIcon);
    }
  }

  public void setTitle(String title) {
    if (null != mText) {
      mText.setText(title);
    }
  }

  public void bindClick(final Recommend recommend) {
    if (null != itemView) {
      // Setting a listener replaces the one from an earlier bind, so a recycled cell opens the
      // entry it now shows. The anonymous listener captures the final recommend.
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          Recommend.onClick(context, recommend);
        }
      });
    }
  }
}
