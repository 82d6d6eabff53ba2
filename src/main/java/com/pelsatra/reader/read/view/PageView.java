/*
 * Custom reading view that draws pages through a PageAnimation and moves between them through a
 * PageLoader. The constructors create the loader. The animation is created on each real size
 * change in onSizeChanged, which also resizes and reloads the loader before setting sizeReady.
 * Touches go first to tap handling (the content hotspot, then the centre third) and otherwise to
 * the animation, which calls back through pageCallback to advance the loader and, when a turn
 * ends, to run a one-shot pending action. Volume keys turn pages, and the back and menu keys are
 * routed to the hosting ReadActivity.
 */
package com.pelsatra.reader.read.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelsatra.reader.read.ReadActivity;
import com.pelsatra.reader.read.loader.PageLoader;
import com.pelsatra.reader.read.loader.PageLoaderImpl;
import com.pelsatra.reader.read.page.NonePageAnimation;
import com.pelsatra.reader.read.page.PageAnimation;
import com.pelsatra.reader.read.page.ScrollAnimation;
import com.pelsatra.reader.read.page.ShadowPageAnimation;
import com.pelsatra.reader.read.page.TranslationAnimation;
import com.pelsatra.reader.util.AppPrefs;

public class PageView extends View {

    private PageLoader pageLoader;

    /**
     * Creates a loader again if recycle() has cleared it; normally the constructors have already
     * set one.
     */
    public PageLoader getPageLoader() {
        if (pageLoader == null) {
            pageLoader = new PageLoaderImpl(PageView.this);
        }
        return pageLoader;
    }

    private ReadActivity activity;

    public ReadActivity getActivity() {
        return activity;
    }

    public PageView setActivity(ReadActivity activity) {
        this.activity = activity;
        return this;
    }

    private TouchListener touchListener;// 触摸监听器

    /**
     * 点击回调
     */
    public interface TouchListener {
        /**
         * 点击内容区域
         */
        void onHotspotTap();

        /**
         * 点击屏幕横向中间三分之一区域
         */
        void onCenterTap();
    }

    private PageAnimation pageAnimation;// 动画类

    /**
     * true: 可以安全地操作 pageAnimation 实例。
     * onSizeChanged 完成后设置为 true。
     */
    private boolean sizeReady;

    /**
     * 标记是否可以处理触摸事件
     * 捕获初始化DOWN(第一个点)
     */
    private boolean touchStarted;

    // VIEW的宽高
    private int viewWidth = 0;
    private int viewHeight = 0;

    private volatile boolean blocked = false;

    public int getViewHeight() {
        return viewHeight;
    }

    public PageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPageLoader();
    }

    public PageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initPageLoader();
    }

    public PageView(Context context) {
        this(context, null);
        initPageLoader();
    }

    /**
     * Each constructor calls this, including the ones reached by delegation, so the one-argument
     * constructor creates a loader three times and keeps the last.
     */
    private void initPageLoader() {
        pageLoader = new PageLoaderImpl(PageView.this);
    }

    // 翻页动画回调
    private PageAnimation.PageCallback pageCallback = new PageAnimation.PageCallback() {

        // These two call prevPage/nextPage, so they move the loader and return its result.
        // hasNextChapter/hasPrevChapter below only query.
        @Override
        public boolean hasPrevPage() {
            return pageLoader != null && pageLoader.prevPage();
        }

        @Override
        public boolean hasNextPage() {
            return pageLoader != null && pageLoader.nextPage();
        }

        @Override
        public boolean hasNextChapter() {
            return pageLoader != null && pageLoader.hasNextPage();
        }

        @Override
        public boolean hasPrevChapter() {
            return pageLoader != null && pageLoader.hasPrevPage();
        }

        @Override
        public void onPageTurnStart() {
            if (pageLoader != null) {
                // Runs before a turn starts, so the loader can check its boundary ahead of the
                // first hasPrevPage/hasNextPage call.
                pageLoader.checkBoundary();
            }
        }

        @Override
        public void onPageTurnEnd() {
            // The action runs at most once, after the turn has finished. The slot is cleared after
            // running, so an action that sets a new pending action has it erased.
            if (pendingAction != null) {
                pendingAction.run();
            }
            pendingAction = null;
        }
    };

    /**
     * A single slot: setPendingAction replaces any action still waiting, and clearPendingAction
     * drops it before a turn ends.
     */
    Runnable pendingAction = null;

    public void setPendingAction(Runnable action) {
        pendingAction = action;
    }

    public void clearPendingAction() {
        pendingAction = null;
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 尺寸无效或未变化时跳过
        if (w <= 0 || h <= 0) return;
        // Skips rebuilding the animation and reloading when the size is unchanged after a
        // completed setup, because both are costly.
        if (w == viewWidth && h == viewHeight && sizeReady) return;

        viewWidth = w;
        viewHeight = h;

        // 释放旧的预加载资源
        if (pageLoader != null) {
            // The loader is resized before createPageAnimation and reload, so the new animation
            // and the reloaded pages both use the new width and height.
            pageLoader.clearAdjacentChapters();
            pageLoader.setViewSize(w, h);
        }

        // 创建动画
        createPageAnimation();

        // 重新加载页面
        if (pageLoader != null) {
            pageLoader.reload();
        }

        // Set last, so isSizeReady is true only once the animation exists and reload has been
        // requested.
        sizeReady = true;
    }

    /**
     * 按方向翻页并执行动画
     */
    private void turnPage(final PageAnimation.Direction direction) {
        // A running animation is aborted first, so a fresh turn never starts on top of an
        // unfinished one.
        advanceAnimation();// 停止翻页并打断动画

        if (direction == PageAnimation.Direction.NEXT) {
            // A turn is cancelled only when a loader exists and refuses to move; with no loader
            // the animation still runs.
            if (pageLoader != null && !pageLoader.nextPage()) {
                return;
            }
            // 动画起始坐标
            if (pageAnimation != null) {
                // The turn acts as if a finger were at two-thirds of the width and half the
                // height, e.g. (720, 960) on a 1080x1920 view; PRE uses one-third, i.e. (360,
                // 960).
                pageAnimation.setDownPoint(viewWidth * 2 / 3, viewHeight / 2);
                pageAnimation.setTouchPoint(viewWidth * 2 / 3, viewHeight / 2);
                pageAnimation.setDirection(PageAnimation.Direction.NEXT);
            }
        }

        if (direction == PageAnimation.Direction.PRE) {
            if (pageLoader != null && !pageLoader.prevPage()) {
                return;
            }
            if (pageAnimation != null) {
                pageAnimation.setDownPoint(viewWidth / 3, viewHeight / 2);
                pageAnimation.setTouchPoint(viewWidth / 3, viewHeight / 2);
                pageAnimation.setDirection(PageAnimation.Direction.PRE);
            }
        }
        if (pageAnimation != null) {
            pageAnimation.startAnimation();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background colour is painted first, so the animation draws over it and areas it
        // leaves empty still show the reading colour.
        canvas.drawColor(ReadSettings.background.getBackgroundColor());

        if (pageAnimation != null) {
            pageAnimation.drawPage(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // 未捕获到有效的 ACTION_DOWN 时，忽略后续事件
        if (!touchStarted && event.getAction() != MotionEvent.ACTION_DOWN) {
            // Events are consumed but not handled until a DOWN has been accepted, so a gesture
            // that began before the content loaded is ignored to its end.
            return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 只有当内容已加载时才处理本次触摸
                touchStarted = pageLoader != null && pageLoader.isLoaded();
                break;
            case MotionEvent.ACTION_UP:
                // 内容区域点击
                if (pageAnimation != null && !pageAnimation.isMoved()
                        && pageLoader != null
                        && pageLoader.contentRect.contains(x, y)) {
                    if (touchListener != null) {
                        touchListener.onHotspotTap();
                        return true;
                    }
                }
                if (pageAnimation != null && !pageAnimation.isMoved()
                        // 中心区域点击处理
                        && x > viewWidth / 3 && x < viewWidth / 3 * 2
                        && touchListener != null) {
                    touchListener.onCenterTap();
                    return true;
                }
                break;
        }
        // Everything not consumed above, including DOWN, MOVE and UP after a drag, goes to the
        // animation, which drives the turn through pageCallback.
        if (pageAnimation != null) {
            pageAnimation.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // 进行滑动
        if (pageAnimation != null) {
            pageAnimation.computeScroll();
        }
        super.computeScroll();
    }

    public void createPageAnimation() {
        if (pageAnimation != null) {
            // The old animation's bitmaps are released before it is replaced, so two sets are not
            // held at once.
            pageAnimation.releaseBitmaps();
            pageAnimation = null;
            // 手动回收旧Bitmap，建议调用（仅提示，非强制）
            System.gc();
        }
        // Uses the current viewWidth and viewHeight, which are 0 before the first onSizeChanged.
        // Any flip mode other than the three listed gets ScrollAnimation.
        switch (ReadSettings.flipMode) {
            case COVER:
                pageAnimation = new ShadowPageAnimation(viewWidth, viewHeight, this, pageCallback);
                break;
            case TRANSLATION:
                pageAnimation = new TranslationAnimation(viewWidth, viewHeight, this, pageCallback);
                break;
            case NONE:
                pageAnimation = new NonePageAnimation(viewWidth, viewHeight, this, pageCallback);
                break;
            default:
                pageAnimation = new ScrollAnimation(viewWidth, viewHeight, this, pageCallback);
        }
    }

    /**
     * 回收资源
     */
    public void recycle() {
        if (pageAnimation != null) {
            pageAnimation.releaseBitmaps();
        }
        pageAnimation = null;
        if (pageLoader != null) {
            // After this, getPageLoader builds a new loader on demand, but the activity and touch
            // listener stay cleared until set again.
            pageLoader.release();
            pageLoader = null;
        }
        if (activity != null) {
            activity = null;
        }
        setTouchListener(null);
    }

    /**
     * 获取下一页的Bitmap
     */
    public Bitmap getNextBitmap() {
        if (pageAnimation == null) {
            return null;
        }
        return pageAnimation.getNextBitmap();
    }

    public void prevPage() {
        turnPage(PageAnimation.Direction.PRE);
    }

    public void nextPage() {
        turnPage(PageAnimation.Direction.NEXT);
    }

    /**
     * 停止翻页并打断动画
     */
    public void advanceAnimation() {
        if (pageAnimation == null) {
            return;
        }
        pageAnimation.abortAnimation();
    }

    /**
     * 触摸监听器
     */
    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public boolean isSizeReady() {
        return sizeReady;
    }

    public boolean isAnimating() {
        return pageAnimation != null && pageAnimation.isRunning();
    }

    public void refreshPage() {
        // 获取要显示的位图
        updatePageBitmap();
        // postInvalidate rather than invalidate, so a refresh can be requested from a thread other
        // than the UI thread.
        postInvalidate();
    }

    public void updatePageBitmap() {
        // 获取要显示的位图
        if (pageLoader != null) {
            // The loader draws into the bitmap the animation will show next, not onto the screen
            // directly.
            pageLoader.drawPage(getNextBitmap());
        }
    }

    /**
     * 重新绘制
     */
    public void redrawPage() {
        if (pageAnimation != null) {
            // The swap happens before refreshPage, so the loader draws into whichever bitmap
            // getNextBitmap returns after the swap.
            pageAnimation.swapBitmaps();
        }
        refreshPage();
    }

    /**
     * Records that a back DOWN reached this handler, so a back UP is acted on only when its DOWN
     * was seen here.
     */
    private boolean backKeyDown = false;

    /**
     * 处理按键事件
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        //返回true会消耗此次按键事件
        //返回false则不会消耗
        if (isAnimating()) {
            // While a turn is animating, every key is swallowed, including back.
            return true; // 动画中拦截所有按键
        }
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        backKeyDown = true;
                        return false;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        // Volume DOWN is consumed only when volume flipping is enabled, which
                        // suppresses the system volume change; the page turns on the matching UP.
                        return AppPrefs.getInstance().isFlipVolume();
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return AppPrefs.getInstance().isFlipVolume();
                }
                break;
            case KeyEvent.ACTION_UP:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        // Opens the settings menu only when it is not already showing, and returns
                        // false, so the key is still passed on.
                        if (activity != null && !activity.isMenuShowing()) {
                            activity.showSettingsMenu();
                        }
                        return false;
                    // 音量键翻页
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        // One press does exactly one thing: it closes the menu, else closes the
                        // sub-menu, else turns back a page.
                        if (!AppPrefs.getInstance().isFlipVolume()) return false;
                        if (activity != null) {
                            if (activity.isMenuShowing()) {
                                activity.dismissMenu();
                            } else if (activity.isSubMenuShowing()) {
                                activity.dismissSubMenu();
                            } else {
                                prevPage();
                            }
                        }
                        return true;
                    case KeyEvent.KEYCODE_BACK:
                        if (backKeyDown) {
                            // An open menu is closed and the key consumed; otherwise the activity
                            // handles back and the key is not consumed here.
                            if (activity != null && activity.isMenuShowing()) {
                                activity.dismissMenu();
                                return true;
                            }
                            if (activity != null) {
                                activity.onBackPressed();
                                return false;
                            }
                        }
                        // Reached when no matching back DOWN was seen, or when no activity is
                        // attached.
                        backKeyDown = false;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        // Mirrors volume up: it closes the menu, else the sub-menu, else turns
                        // forward a page.
                        if (!AppPrefs.getInstance().isFlipVolume()) return false;
                        if (activity != null) {
                            if (activity.isMenuShowing()) {
                                activity.dismissMenu();
                            } else if (activity.isSubMenuShowing()) {
                                activity.dismissSubMenu();
                            } else {
                                nextPage();
                            }
                        }
                        return true;
                }
        }
        return false;
    }

    public void block() {
        this.blocked = true;
    }

    public void unblock() {
        this.blocked = false;
    }
}
