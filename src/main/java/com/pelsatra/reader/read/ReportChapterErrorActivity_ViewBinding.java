/*
 * Connects a ReportChapterErrorActivity to its layout. The constructor finds four views by id in
 * the source view and stores them in the activity's fields. It forwards each of the five option
 * check changes to onOption1Changed through onOption5Changed with the new checked state, and sends
 * taps on submit to submit. The wired views are also kept in this class so unbind can detach their
 * listeners without searching again. unbind runs once, after the constructor.
 */
package com.pelsatra.reader.read;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.library.radiusview.RadiusEditText;
import com.pelsatra.reader.R;
import com.pelsatra.reader.common.BaseActivity_ViewBinding;

/**
 * Binds ReportChapterErrorActivity's views, its option check handlers and the submit click, and
 * releases them again in unbind().
 */
public class ReportChapterErrorActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set by the constructor and cleared first in unbind; null here is what marks the bindings as
   * already released.
   */
  private ReportChapterErrorActivity target;

  private View option1View;

  private View option2View;

  private View option3View;

  private View option4View;

  private View option5View;

  private View submitView;

  /**
   * With no explicit source, the whole window's decor view is searched, so any view in the
   * activity's layout can be found.
   */
  @UiThread
  public ReportChapterErrorActivity_ViewBinding(ReportChapterErrorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReportChapterErrorActivity_ViewBinding(final ReportChapterErrorActivity target, View source) {
    // The base class binds its own views first; they are released last, by super.unbind.
    super(target, source);
    this.target = target;
    View view;
    // Fails at once if the id is absent or the view is not of the given class; the quoted text
    // names the field in that error.
    target.mPhone = Utils.findRequiredViewAsType(source, R.id.phone, "field 'mPhone'", EditText.class);
    target.mSuggest = Utils.findRequiredViewAsType(source, R.id.suggest, "field 'mSuggest'", RadiusEditText.class);
    target.mBookTitle = Utils.findRequiredViewAsType(source, R.id.readStartBookTitle, "field 'mBookTitle'", TextView.class);
    target.mChapterSort = Utils.findRequiredViewAsType(source, R.id.chapterSort, "field 'mChapterSort'", TextView.class);
    // Each option view is cast to CompoundButton, so option1 to option5 must be check boxes,
    // switches or other CompoundButtons. The listener passes only the checked flag on to the
    // activity.
    view = Utils.findRequiredView(source, R.id.option1, "method 'onOption1Changed'");
    option1View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onOption1Changed(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.option2, "method 'onOption2Changed'");
    option2View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onOption2Changed(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.option3, "method 'onOption3Changed'");
    option3View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onOption3Changed(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.option4, "method 'onOption4Changed'");
    option4View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onOption4Changed(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.option5, "method 'onOption5Changed'");
    option5View = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onOption5Changed(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.submit, "method 'submit'");
    submitView = view;
    // The debouncing listener drops a tap that arrives before the main thread has run the
    // re-enable step posted by the previous tap, so a quick double tap calls submit once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.submit();
      }
    });
  }

  @Override
  public void unbind() {
    ReportChapterErrorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else, so a call that reaches here again sees null and throws instead
    // of touching released views.
    this.target = null;
    target.mPhone = null;
    target.mSuggest = null;
    target.mBookTitle = null;
    target.mChapterSort = null;
    ((CompoundButton) option1View).setOnCheckedChangeListener(null);
    option1View = null;
    ((CompoundButton) option2View).setOnCheckedChangeListener(null);
    option2View = null;
    ((CompoundButton) option3View).setOnCheckedChangeListener(null);
    option3View = null;
    ((CompoundButton) option4View).setOnCheckedChangeListener(null);
    option4View = null;
    ((CompoundButton) option5View).setOnCheckedChangeListener(null);
    option5View = null;
    submitView.setOnClickListener(null);
    submitView = null;
    // Base bindings go last, the reverse of the constructor, which bound them first.
    super.unbind();
  }
}
