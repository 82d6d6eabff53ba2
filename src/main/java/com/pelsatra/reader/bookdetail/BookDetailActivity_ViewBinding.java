/*
 * Connects BookDetailActivity's annotated fields and click methods to its layout. The constructor
 * looks up each id under the source view, stores it in the activity's fields, and wires seven
 * clickable views to their methods through debouncing listeners. unbind reverses this, clearing
 * the fields and removing the listeners, and the superclass handles the base activity's own
 * bindings both times.
 */
package com.pelsatra.reader.bookdetail;

import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lcodecore.extextview.ExpandTextView;
import com.library.radiusview.RadiusTextView;
import com.fenbetec.ad.view.NightModeBannerView;
import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseActivity_ViewBinding;
import com.pelsatra.reader.view.RadiusImageView;

public class BookDetailActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Non-null from construction until unbind; it doubles as the guard against unbinding twice.
   */
  private BookDetailActivity target;

  /**
   * Clickable views are kept so unbind can remove their listeners. addShelf and read are also
   * exposed as activity fields, the other five only as click targets.
   */
  private View addShelfView;

  private View readView;

  private View navBackView;

  private View navShareView;

  private View navHomeView;

  private View catalogView;

  private View lastChapterView;

  @UiThread
  public BookDetailActivity_ViewBinding(BookDetailActivity target) {
    // Uses the window's decor view as the source, so the lookups search the activity's whole view
    // hierarchy.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BookDetailActivity_ViewBinding(final BookDetailActivity target, View source) {
    // The base class binds its own views before this class binds the detail screen's views.
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws when the id is absent, naming the field from the description string;
    // the AsType variant also checks the view's class.
    target.mNav = Utils.findRequiredView(source, R.id.nav, "field 'mNav'");
    target.mNavTitle = Utils.findRequiredViewAsType(source, R.id.navTitle, "field 'mNavTitle'", TextView.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'mScrollView'", NestedScrollView.class);
    target.mScrollBox = Utils.findRequiredViewAsType(source, R.id.scrollBox, "field 'mScrollBox'", ConstraintLayout.class);
    target.mBlurCover = Utils.findRequiredViewAsType(source, R.id.blurCover, "field 'mBlurCover'", ImageView.class);
    target.mCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mCover'", RadiusImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mAuthor = Utils.findRequiredViewAsType(source, R.id.author, "field 'mAuthor'", TextView.class);
    target.mWordCount = Utils.findRequiredViewAsType(source, R.id.wordCount, "field 'mWordCount'", TextView.class);
    target.mSort = Utils.findRequiredViewAsType(source, R.id.sort, "field 'mSort'", TextView.class);
    target.mFinish = Utils.findRequiredViewAsType(source, R.id.finish, "field 'mFinish'", RadiusTextView.class);
    target.mDesc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'mDesc'", ExpandTextView.class);
    target.mLastChapterOrder = Utils.findRequiredViewAsType(source, R.id.lastChapterOrder, "field 'mLastChapterOrder'", TextView.class);
    target.mRecommendContainer = Utils.findRequiredViewAsType(source, R.id.recommendContainer, "field 'mRecommendContainer'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.addShelf, "field 'mAddShelf' and method 'addShelf'");
    // castView reuses the view already found rather than searching for it again.
    target.mAddShelf = Utils.castView(view, R.id.addShelf, "field 'mAddShelf'", TextView.class);
    addShelfView = view;
    // The debouncing listener ignores further clicks until the main thread has run its posted
    // re-enable, so a quick double tap calls addShelf once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addShelf();
      }
    });
    view = Utils.findRequiredView(source, R.id.read, "field 'mRead' and method 'read'");
    target.mRead = Utils.castView(view, R.id.read, "field 'mRead'", TextView.class);
    readView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.read();
      }
    });
    target.mAdContainer = Utils.findRequiredViewAsType(source, R.id.AdContainer, "field 'mAdContainer'", NightModeBannerView.class);
    view = Utils.findRequiredView(source, R.id.navBack, "method 'back'");
    navBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back();
      }
    });
    view = Utils.findRequiredView(source, R.id.navShare, "method 'navShare'");
    navShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.navHome, "method 'home'");
    navHomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.home();
      }
    });
    // Both the catalog and lastChapter views call catalog, matching the two ids on that method's
    // @OnClick.
    view = Utils.findRequiredView(source, R.id.catalog, "method 'catalog'");
    catalogView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.catalog();
      }
    });
    view = Utils.findRequiredView(source, R.id.lastChapter, "method 'catalog'");
    lastChapterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.catalog();
      }
    });
  }

  @Override
  public void unbind() {
    BookDetailActivity target = this.target;
    // A second unbind throws because target was set to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every bound field stops the activity from keeping the view tree reachable after
    // unbinding.
    target.mNav = null;
    target.mNavTitle = null;
    target.mScrollView = null;
    target.mScrollBox = null;
    target.mBlurCover = null;
    target.mCover = null;
    target.mTitle = null;
    target.mAuthor = null;
    target.mWordCount = null;
    target.mSort = null;
    target.mFinish = null;
    target.mDesc = null;
    target.mLastChapterOrder = null;
    target.mRecommendContainer = null;
    target.mAddShelf = null;
    target.mRead = null;
    target.mAdContainer = null;

    // Each listener holds the activity through its anonymous class, so removing it drops that
    // reference from the views.
    addShelfView.setOnClickListener(null);
    addShelfView = null;
    readView.setOnClickListener(null);
    readView = null;
    navBackView.setOnClickListener(null);
    navBackView = null;
    navShareView.setOnClickListener(null);
    navShareView = null;
    navHomeView.setOnClickListener(null);
    navHomeView = null;
    catalogView.setOnClickListener(null);
    catalogView = null;
    lastChapterView.setOnClickListener(null);
    lastChapterView = null;

    // The base class's bindings are released last, after this class's own views.
    super.unbind();
  }
}
