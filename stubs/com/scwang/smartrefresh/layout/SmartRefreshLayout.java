// Stand-in for SmartRefreshLayout v1 (com.scwang.smartrefresh.layout.SmartRefreshLayout), which no
// registry serves. A layout around one content view: pulling the content down past its top starts
// a refresh, pulling it up past its end starts a load-more; the listeners run, the state is kept
// until the caller finishes it, and the gap shows a line of text for the state.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private final float threshold;
    private RefreshState state = RefreshState.None;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableRefresh = true, enableLoadMore, loadMoreSet, noMoreData;
    private float downY;
    private int dragging; // 1 pulling down, -1 pulling up, 0 none

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        paint.setColor(0xFF888888);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        // A load-more listener turns load-more on unless the caller has set it itself.
        if (!loadMoreSet) enableLoadMore = listener != null;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        setOnRefreshListener(listener);
        return setOnLoadMoreListener(listener);
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        loadMoreSet = true;
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        invalidate();
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        // Closes at once, unlike the library, which first passes through a RefreshFinish state
        // before closing.
        if (state == RefreshState.Refreshing) settle(RefreshState.None);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        // Closes at once here too, with no LoadFinish step as in the library.
        if (state == RefreshState.Loading) settle(RefreshState.None);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        finishLoadMore();
        return setNoMoreData(true);
    }

    @Override
    public boolean autoRefresh() {
        return autoRefresh(0);
    }

    @Override
    public boolean autoRefresh(int delayed) {
        if (state != RefreshState.None || !enableRefresh) return false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == RefreshState.None && enableRefresh) startRefresh();
            }
        }, delayed);
        return true;
    }

    @Override
    public RefreshState getState() {
        return state;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void startRefresh() {
        settle(RefreshState.Refreshing);
        if (refreshListener != null) refreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        settle(RefreshState.Loading);
        if (loadMoreListener != null) loadMoreListener.onLoadMore(this);
    }

    /** Takes the new state and moves the content to where that state shows it. */
    private void settle(RefreshState newState) {
        state = newState;
        View c = content();
        if (c == null) return;
        // An open refresh or load rests at the fixed 60dp threshold, while the library rests at
        // its header's or footer's own height.
        float to = newState == RefreshState.Refreshing ? threshold : newState == RefreshState.Loading ? -threshold : 0;
        c.animate().cancel();
        c.animate().translationY(to).setDuration(200).setUpdateListener(a -> invalidate()).start();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        View c = content();
        if (c == null || state == RefreshState.Refreshing || state == RefreshState.Loading) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                dragging = 0;
                // The gesture stays here even when the content takes no touches, so a pull works.
                super.dispatchTouchEvent(e);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getY() - downY;
                if (dragging == 0) {
                    if (dy > touchSlop && enableRefresh && !c.canScrollVertically(-1)) dragging = 1;
                    else if (dy < -touchSlop && enableLoadMore && !c.canScrollVertically(1)) dragging = -1;
                    if (dragging == 0) break;
                    // The content loses the gesture from here on.
                    downY = e.getY();
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    dy = 0;
                }
                // The content follows half the finger distance in a straight line with no upper
                // limit, unlike the library, which damps the pull past the header height and caps
                // it.
                float offset = dragging > 0 ? Math.max(0, dy / 2) : Math.min(0, dy / 2);
                c.setTranslationY(offset);
                boolean past = Math.abs(offset) >= threshold;
                state = dragging > 0 ? (past ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh)
                        : (past && !noMoreData ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == 0) break;
                dragging = 0;
                if (state == RefreshState.ReleaseToRefresh) startRefresh();
                else if (state == RefreshState.ReleaseToLoad) startLoadMore();
                else settle(RefreshState.None);
                return true;
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View c = content();
        if (c == null || c.getTranslationY() == 0) return;
        float t = c.getTranslationY();
        String text;
        // A fixed line of Chinese text is drawn in the gap, while the library puts header and
        // footer views there.
        switch (state) {
            case PullDownToRefresh: text = "下拉可以刷新"; break;
            case ReleaseToRefresh: text = "释放立即刷新"; break;
            case Refreshing: text = "正在刷新..."; break;
            case ReleaseToLoad: text = "释放立即加载"; break;
            case Loading: text = "正在加载..."; break;
            default: text = t > 0 ? "" : noMoreData ? "没有更多数据了" : "上拉加载更多";
        }
        float y = t > 0 ? t / 2 : getHeight() + t / 2;
        canvas.drawText(text, getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
