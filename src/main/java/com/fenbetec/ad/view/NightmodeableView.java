/*
 * Frame that inflates a layout holding a content container and a night cover, and puts content
 * views into that container, apart from the cover. Subclasses hear of container layout changes
 * through onContainerLayout, and applyNightMode shows or hides the cover from ReadSettings.
 */
package com.fenbetec.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.byteam.reader.R;
import com.pelsatra.reader.read.view.ReadSettings;

public class NightmodeableView extends FrameLayout {

    /**
     * The container that content goes into; set in the constructor from content_container.
     */
    protected FrameLayout contentContainer;
    private View nightCover;

    public NightmodeableView(Context context) {
        this(context, null);
    }

    public NightmodeableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as root makes the layout's views children of this frame.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_nightable_mode_view, this);
        contentContainer = (FrameLayout) findViewById(R.id.content_container);
        // Each layout change the container reports is forwarded with its new bounds.
        contentContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                onContainerLayout(left, top, right, bottom);
            }
        });
        nightCover = findViewById(R.id.night_cover_view_id);
    }

    /**
     * Hook for subclasses; empty here.
     */
    protected void onContainerLayout(int left, int top, int right, int bottom) {

    }

    /**
     * Must be called again after the night setting changes; the cover does not follow the setting
     * by itself.
     */
    public void applyNightMode() {
        if (nightCover == null) {
            return;
        }
        nightCover.setVisibility(ReadSettings.isNightMode() ? VISIBLE : GONE);
    }

    public void clearContent() {
        if (contentContainer != null) {
            contentContainer.removeAllViews();
        }
    }

    public void removeContent(View view) {
        if (view == null || contentContainer == null) {
            return;
        }
        contentContainer.removeView(view);
    }

    /**
     * Unlike attachContent, this does not detach the view from an old parent; addView throws if
     * the view still has one.
     */
    public void addContent(View view, LayoutParams lp) {
        if (view == null) {
            return;
        }
        contentContainer.addView(view, lp);
    }

    public boolean hasContent() {
        return contentContainer.getChildCount() > 0;
    }

    public void attachContent(View view) {
        if (view == null) {
            return;
        }
        // An Android view can have only one parent, so it is removed from its old one before being
        // added here.
        if (view.getParent() != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
        contentContainer.addView(view);
    }
}
