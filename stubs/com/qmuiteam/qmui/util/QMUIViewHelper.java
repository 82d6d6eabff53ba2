// Stand-in for QMUI's view helper (com.qmuiteam.qmui.util.QMUIViewHelper, not served): fades a
// view in (it is VISIBLE at once) or out (it is GONE once the fade has run).
package com.qmuiteam.qmui.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class QMUIViewHelper {
    public static AlphaAnimation fadeIn(View view, int duration, Animation.AnimationListener listener, boolean isNeedAnimation) {
        view.setVisibility(View.VISIBLE);
        if (!isNeedAnimation) {
            view.clearAnimation();
            if (listener != null) listener.onAnimationEnd(null);
            return null;
        }
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(duration);
        anim.setAnimationListener(listener);
        view.startAnimation(anim);
        return anim;
    }

    public static AlphaAnimation fadeOut(final View view, int duration, final Animation.AnimationListener listener, boolean isNeedAnimation) {
        if (!isNeedAnimation) {
            view.clearAnimation();
            view.setVisibility(View.GONE);
            if (listener != null) listener.onAnimationEnd(null);
            return null;
        }
        final AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(duration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                if (listener != null) listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) listener.onAnimationRepeat(animation);
            }
        });
        view.startAnimation(anim);
        // A view that is not drawn never runs its animation: it is hidden when the fade would have
        // ended, unless another animation has taken its place.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.getAnimation() == anim) view.setVisibility(View.GONE);
            }
        }, duration);
        return anim;
    }
}
