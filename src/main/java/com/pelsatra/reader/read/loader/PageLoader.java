/*
 * Splits a book's chapter text into pages that fit the view, keeps the previous, current and next
 * chapters paged, and draws the current page onto a bitmap. Chapter content is read from the local
 * chapter cache or, if it is not there, from the server through RxJava. It is paginated on an io
 * thread and handed on the main thread to onChapterLoaded, which installs it only if it still
 * equals the placeholder in curChapter. pageIndex holds the zero-based catalog position (order
 * minus one) and every neighbour lookup is relative to it, while shiftForward and shiftBackward
 * rotate the three chapter slots when the reader crosses a chapter end. A PageLoadListener is told
 * about page counts, page changes and chapter readiness, and the loaded flag switches drawPage
 * between a bare loading screen and the real page.
 */
package com.pelsatra.reader.read.loader;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import com.umeng.analytics.MobclickAgent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.fenbetec.ad.AdLogger;
import com.fenbetec.ad.AdPosition;
import com.fenbetec.ad.weighted.WeightedRandom;
import com.fenbetec.ad.weighted.WeightedRandom.WeightedItem;
import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.catalog.Catalog;
import com.pelsatra.reader.catalog.ChapterPayResult;
import com.pelsatra.reader.catalog.ChapterResult;
import com.pelsatra.reader.catalog.DirCache;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.read.constant.ContentState;
import com.pelsatra.reader.read.constant.ReadBackground;
import com.pelsatra.reader.read.constant.TextStyle;
import com.pelsatra.reader.read.exception.ReloadException;
import com.pelsatra.reader.read.page2.Chapter;
import com.pelsatra.reader.read.page2.Page;
import com.pelsatra.reader.read.page2.PageResult;
import com.pelsatra.reader.read.page2.TextLine;
import com.pelsatra.reader.read.view.PageView;
import com.pelsatra.reader.read.view.ReadSettings;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.DateUtil;
import com.pelsatra.reader.util.DensityUtil;
import com.pelsatra.reader.util.DisplayUtils;
import com.pelsatra.reader.util.JsonUtils;
import com.pelsatra.reader.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 负责页面的加载
 * 在这里封装分页的算法，加载实时文字信息
 */
public abstract class PageLoader {

  /**
   * Target that is asked to redraw, refresh or swap its bitmap whenever curPage or curChapter
   * changes; release sets it to null.
   */
  private PageView pageView;// 页面显示的视图，对应的View

  /**
   * Book being read. Its id and recId go into every content request, its title is drawn in the
   * header, and its lastPos holds the character offset that save mode reopens.
   */
  private Book book;
  /**
   * Becomes true once a chapter's pages or a failure page are installed; while it is false
   * drawPage paints only a centred loading message. Volatile, so any thread that reads it sees the
   * latest write.
   */
  private volatile boolean loaded;

  /**
   * Size used for pagination and layout. It starts as the screen size and is replaced by
   * setViewSize. A paged chapter is reused only while the size stored with it matches these
   * values.
   */
  private int viewWidth;
  private int viewHeight;

  /**
   * Computed lazily by getTitleHeight; zero means it has not been computed yet.
   */
  private int titleHeight;

  /**
   * Computed lazily by getHeaderHeight; zero means it has not been computed yet.
   */
  private int headerHeight;

  /**
   * Bounds of the reload button drawn by drawFailure. drawPage zeroes it at the start of each
   * draw, so it stays empty for every other page state.
   */
  public final RectF contentRect=new RectF();

  /**
   * Page currently shown. Its index is the page position inside curChapter, and its start position
   * is the offset saved as book.lastPos.
   */
  private Page curPage;

  // 分页监听
  private PageLoadListener dataListener;

  // 储存章节的实例
  private final Cursor2 cursor=new Cursor2();
  //目录构建
  private Catalog catalog=null;
  /**
   * Subscription for the current chapter's content request. loadChapter disposes it before
   * starting another so an older result cannot land, and release disposes it as well.
   */
  private Disposable pendingLoad;
  /**
   * Chapter position held before the most recent move, or -1 after reset. It is passed with the
   * new position to onPageIndexChanged, and checkBoundary compares it with pageIndex to tell which
   * way the last chapter change went.
   */
  private int lastPageIndex = -1;
  /**
   * Zero-based catalog position of the current chapter, meaning the chapter whose order is
   * pageIndex+1. Neighbour chapters are looked up relative to this value.
   */
  private int pageIndex=0;

  /**
   * Three paged chapter slots. curChapter is the one drawn; the other two are preloaded so that
   * turning past a chapter end can reuse them without waiting for a new request.
   */
  private PageResult prevChapter;
  private PageResult curChapter;
  private PageResult nextChapter;

  /**
   * Page that was shown before the last in-chapter turn or chapter load; checkBoundary puts it
   * back as curPage.
   */
  private Page prevPage;

  /**
   * Chooses which page findPageAt selects once a chapter is paged: start gives the first page, end
   * the last, current keeps the current page index, and save gives the page holding book.lastPos.
   */
  enum LoadMode {
    start, end, current,
    /**
     * 退出时存储的位置
     */
    save
  }

  /**
   * Thrown from onChapterLoaded when a result was paginated for a different view size. The error
   * consumer in loadChapter catches it and requests the same chapter again.
   */
  private static class ChapterInvalidException extends Exception{
    public ChapterInvalidException(){

    }
  }

  /**
   * Records the chapter and mode of the most recent load request, so reloadForSizeChange can
   * repeat that request.
   */
  private final class Cursor2 {
    Chapter chapter;
    LoadMode mode;
  }

  /**
   * Callbacks fired after chapter loads and page turns. For a turn inside a chapter, nextPage and
   * prevPage return whatever onPageTurnRequested answers.
   */
  public interface PageLoadListener{
    void onPageCountChanged(int count);
    void onPageIndexChanged(int index, int lastIndex);
    /**
     * chapterTitle comes from the installed PageResult; the second flag is false only when the
     * chapter was entered at its last page.
     */
    void onChapterReady(String chapterTitle, boolean isMovetoLastPage, boolean isPayChapter);
    /**
     * index is the current page position; the second argument is true after a chapter load and
     * false after a plain page turn.
     */
    boolean onPageTurnRequested(int index,boolean wakeupBattery);
    void onPageProgress(int index,int lastIndex);
    void onSizeChanged2(int w, int h);
    void onCatalogPending();
  }

  /**
   * Package-private. It uses the full screen size until setViewSize supplies the real view size.
   */
  PageLoader(PageView pageView) {
    this.pageView = pageView;
    viewWidth= DisplayUtils.getScreenWidth();
    viewHeight=DisplayUtils.getScreenHeight();
  }

  /**
   * 刷新可见页面
   * */
  public void reload(){
    // When content is loaded and the catalog is usable, the current chapter is repaginated at the
    // current size. Otherwise the method makes sure at least a placeholder loading page exists,
    // titled with the current chapter when the catalog knows it, and pushes a fresh bitmap.
    if(loaded && !isCatalogUnavailable()){
      //加载当前章节数据
      reloadForSizeChange();
    }else{
      if(curChapter==null){
        Chapter c = getCurrentChapter();
        if(c!=null){
          curChapter = buildLoadingPages(c);
        }else{
          curChapter = createInitialPages();
        }
      }
      pageView.updatePageBitmap();
    }
  }

  public void setViewSize(int w,int h) {
    // Only stores the new size. Chapters already paged at the old size no longer match it and are
    // repaginated on the next load or reload.
    viewWidth=w;
    viewHeight=h;
  }

  /**
   * Synchronized, like getChapterAt and reset, which also read or clear catalog under this
   * object's lock.
   */
  public synchronized void setCatalog(Catalog book) {
    catalog = book;
  }

  public void open(@NonNull Chapter c, @NonNull Book b,Catalog catalog) {
    book = b;
    // Chapter sort is one-based while pageIndex is zero-based, hence sort-1.
    setPageIndex(c.sort-1);
    setCatalog(catalog);
    pageView.removeCallbacks(null);
    cursor.chapter = c;
    // Save mode, so the chapter opens on the page that holds book.lastPos.
    cursor.mode = LoadMode.save;
    loadAndRefresh(c,LoadMode.save);
  }

  private void setPageIndex(int pageIndex) {
    this.pageIndex = pageIndex;
  }

  /**
   * Returns the loader to its unloaded state: the three chapter slots are cleared, the two held
   * pages are recycled and the catalog is dropped, so the next draw shows the loading screen.
   * pageIndex and book are kept.
   */
  public void reset(){
    lastPageIndex=-1;
    loaded=false;

    if(prevChapter!=null)prevChapter.clearPages();
    prevChapter=null;
    if(curChapter!=null)curChapter.clearPages();
    curChapter=null;
    if(nextChapter!=null)nextChapter.clearPages();
    nextChapter=null;

    if(curPage!=null)curPage.recycle();
    curPage=null;
    if(prevPage!=null)prevPage.recycle();
    prevPage=null;

    synchronized (this){
      catalog=null;
    }
  }

  public void setOnDataLoadListener(PageLoadListener listener) {
    dataListener = listener;
  }

  public boolean isLoaded(){
    return loaded;
  }

  public int getPageIndex(){
    // Negative values are clamped to zero and stored, so chapter order lookups never go below 1.
    if(pageIndex<0)pageIndex=0;
    return pageIndex;
  }

  private int getCurPageIndex(){
    return curPage!=null?curPage.index:0;
  }

  public int getCurPageCount(){
    // Returns the character offset at which the current page starts, not a count; this is the
    // value saved into book.lastPos.
    return curPage !=null?curPage.getStartPos():0;
  }

  public int getChapterId(){
    // Id of the catalog chapter at pageIndex, or -1 when the catalog has no such chapter.
    Chapter chapter = getCurrentChapter();
    if(chapter!=null) {
      return chapter.id;
    }
    return -1;
  }

  /**
   * 标记当前章节中插入激励广告的页面
   */
  public void showRewardAd(){
    // Works on a copy of the current chapter's pages. It returns without marking anything for an
    // empty chapter, or when no ad config or ad position is available.
    PageResult chapter = curChapter;
    if(chapter==null || chapter.isEmpty())return;

    List<Page> pages = new ArrayList<>(chapter.pages);
    if(AdLogger.getConfig(GlobalApp.getAppContext())==null)return;
    AdPosition adPosition = AdLogger.getPosition(GlobalApp.getAppContext(),"17");
    if(adPosition==null)return;
    WeightedRandom<Integer> wr = new WeightedRandom<>();
    List<WeightedItem<Integer>> seq = new ArrayList<>();
    List<WeightedItem<Integer>> peq = new ArrayList<>();
    // Only odds whose second slot holds a weight above zero become candidates; the first slot is
    // the step in pages. Other entries are just logged.
    for(Integer[] val:adPosition.getPageOdds()){
      if(val.length>1 && val[1]>0) {
        WeightedItem<Integer> item = new WeightedItem<>(val[0],val[1]);
        peq.add(item);
      }else{
        AppLog.logInfo("激励广告","章节插页: : "+Arrays.toString(val));
      }
    }
    seq.addAll(peq);
    if(seq.isEmpty())return;
    wr.addItems(seq);

    int current = 0;
    int pageSize = pages.size();
    StringBuilder sb = new StringBuilder(chapter.title);
    sb.append(" 显示插页广告页码:");
    // Walks forward by weighted random steps and flags each page it lands on. Example: with 10
    // pages, picks of 3 then 4 flag list positions 3 and 7, logged as pages 4 and 8; a further
    // pick of 4 reaches 11 and ends the loop. A null or non-positive pick also stops it.
    while (current < pageSize) {
      Integer next = wr.pick();
      if(next==null || next<=0)break;

      current += next;
      if(current<pageSize) {
        Page page = pages.get(current);
        page.hasAd = true;
        sb.append(",");
        sb.append(page.index+1);
      }
      sb.append(" 总页码:");
      sb.append(pageSize);
    }
    AppLog.logInfo("激励广告",sb.toString());
  }

  private void loadChapter(@NonNull final Chapter chapter,final LoadMode mode,final boolean startLoadIcon) {
    // Only one chapter request may be pending; disposing the previous one keeps its result from
    // overwriting curChapter.
    if(pendingLoad!=null && !pendingLoad.isDisposed()){
      try {
        pendingLoad.dispose();
      } catch (Exception e) {
        e.printStackTrace();
      }
      pendingLoad=null;
    }

    // A curChapter already paged for this chapter at this size is reused as it is; otherwise a
    // loading placeholder is installed and the content is fetched.
    if(curChapter==null || !curChapter.matchesPosition(chapter,viewWidth,viewHeight)){
      curChapter = buildLoadingPages(chapter);
      pendingLoad = requestChapterContent(book.id, chapter, book.recId, new Consumer<ChapterResult>() {
        @Override
        public void accept(ChapterResult result) throws Exception {
          // onChapterLoaded may throw ChapterInvalidException; RxJava passes an exception thrown
          // from onNext to the error consumer below.
          onChapterLoaded(result,mode,startLoadIcon);
          pendingLoad=null;
        }
      }, new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) {
          try {
            pendingLoad=null;
            // A size mismatch means the result was paged for another size, so the same chapter is
            // requested again; any other error replaces the page with the chapter's failure page.
            if(throwable instanceof ChapterInvalidException){
              AppLog.logInfo("UIDD", "ChapterResultInValidException...");
              loadChapter(chapter, mode, startLoadIcon);
            }else {
              showChapter(chapter);
            }
          } catch (Exception e2) {
            e2.printStackTrace();
          }
        }
      });
    }
    // Keeps the outgoing page so checkBoundary can put it back.
    prevPage=null;prevPage = curPage;
    // For a fresh placeholder this is its single loading page; for a reused result it is the page
    // chosen by mode.
    curPage = findPageAt(curChapter, mode);
    pageView.redrawPage();

    // Listeners are notified here only when a ready result was reused; after a fresh request
    // onChapterReady and the others are called from onChapterLoaded once content arrives.
    if (curChapter.matchesPosition(chapter,viewWidth,viewHeight) && dataListener!=null) {
      dataListener.onPageIndexChanged(lastPageIndex,getPageIndex());
      dataListener.onPageCountChanged(curChapter.getLastIndex());
      dataListener.onPageTurnRequested(getCurPageIndex(), true);
      dataListener.onChapterReady(curChapter.title, mode != LoadMode.end,startLoadIcon);
    }
  }

  /**
   * 是否有下一页
   */
  public synchronized boolean hasNextPage() {
    // True when the current chapter has a later page or the catalog has a chapter after the
    // current one; that next chapter does not need to be loaded yet.
    Chapter next = getNextChapter();
    return (curChapter != null && getCurPageIndex() + 1 <= curChapter.getLastIndex())
        || next != null;
  }

  /**
   * 是否有上一页
   */
  public synchronized boolean hasPrevPage() {
    Chapter chapter = getPrevChapter();
    if ((getCurPageIndex() - 1 >= 0 && curChapter != null)|| chapter != null) {
      return true;
    }
    return false;
  }

  public boolean nextPage() {
    // A turn inside the chapter returns whatever onPageTurnRequested answers; every other path
    // returns false.
    if(tryNextPageInChapter()){
      pageView.redrawPage();
      if(dataListener!=null){
        return dataListener.onPageTurnRequested(getCurPageIndex(), false);
      }
    }else{
      Chapter next = getNextChapter();
      if(next!=null){
        // Rotates the slots so a preloaded next chapter becomes current, then loads it at its
        // first page and preloads the chapters after it.
        shiftForward();
        cursor.chapter = next;
        cursor.mode = LoadMode.start;
        loadChapter(next,LoadMode.start,true);
        preloadNeighbors();
      }else{
        // 如果目录没有加载成功
        if(isCatalogLoaded() && dataListener!=null){
          dataListener.onCatalogPending();
        }else{
          ToastUtil.showCenteredToast("目录加载中,请稍后...");
        }
        return false;
      }
    }
    return false;
  }

  public boolean prevPage() {
    if(tryPrevPageInChapter()){
      pageView.redrawPage();
      if (dataListener != null) {
        return dataListener.onPageTurnRequested(getCurPageIndex(), false);
      }
    }else{
      Chapter prev = getPrevChapter();
      if(prev!=null) {
        // Enters the previous chapter at its last page through end mode and preloads the chapter
        // before it.
        shiftBackward();
        cursor.chapter = prev;
        cursor.mode = LoadMode.end;
        loadChapter(prev,LoadMode.end,true);
        preloadPrevChapter();
      }else{
        // 如果目录没有加载成功
        if(isCatalogLoaded() && dataListener!=null){
          ToastUtil.showToast("已经是第一章了");
        }else{
          ToastUtil.showCenteredToast("目录加载中,请稍后...");
        }
        return false;
      }
    }
    return false;
  }

  public void jumpNextChapter(){
    // Same as crossing the end of a chapter in nextPage, but with startLoadIcon false and no
    // return value. A toast appears only while the full catalog is not loaded.
    Chapter next = getNextChapter();
    if(next!=null){
      shiftForward();
      cursor.chapter = next;
      cursor.mode = LoadMode.start;
      loadChapter(next,LoadMode.start,false);
      preloadNeighbors();
    }else if(catalog==null || !catalog.isFullDirLoaded()){
      ToastUtil.showToast("目录加载中..,请稍候");
    }
  }
  public void jumpPrevChapter() {

    // Unlike prevPage, this opens the previous chapter at its first page rather than its last.
    Chapter prev = getPrevChapter();
    if (prev != null) {
      shiftBackward();
      cursor.chapter = prev;
      cursor.mode = LoadMode.start;
      loadChapter(prev, LoadMode.start,false);
      preloadPrevChapter();
    }else if(catalog!=null && catalog.isFullDirLoaded()){
      ToastUtil.showToast("已经是第一章了");
    }else{
      ToastUtil.showToast("目录加载中..,请稍候");
    }
  }

  private void shiftForward() {
    // Moves cur to prev and next to cur, leaving next empty for preloadNeighbors to fill. The
    // older prev chapter is dropped without clearPages, and pageIndex advances by one.
    prevChapter = curChapter;
    curChapter = nextChapter;
    nextChapter = null;

    lastPageIndex=getPageIndex();
    setPageIndex(getPageIndex()+1);
  }

  /**
   * 跳转到指定章节位置
   */
  public void jumpToChapter(int index) {
    // All slots are discarded because the target may be far from the current chapter. The lock
    // keeps the synchronized readers, such as hasNextPage, from seeing a half-updated state. index
    // is a zero-based catalog position.
    synchronized (this) {
      prevChapter = null;
      curChapter = null;
      nextChapter = null;
      curPage = null;
      Runtime.getRuntime().gc();
      lastPageIndex = getPageIndex();
      setPageIndex(index);
      cursor.chapter = getCurrentChapter();
      cursor.mode = LoadMode.start;
    }
    // Nothing is loaded when the index lies outside the catalog.
    if (getCurrentChapter() != null) {
      loadAndRefresh(getCurrentChapter(), LoadMode.start);
    }
  }

  /**
   * 跳转到当前章节的指定页
   */
  public void jumpToPage(int index) {
    // index is a page position inside curChapter; nothing happens before a chapter is installed.
    if (curChapter != null) {
      curPage = curChapter.getPage(index);
      if (pageView != null) {
        pageView.refreshPage();
      }
      if (dataListener != null) {
        dataListener.onPageTurnRequested(index, false);
      }
    }
  }

  public void prepareRestore() throws ReloadException {
    synchronized (this) {
      prevChapter = null;
      nextChapter = null;

      // Checked before curChapter is cleared, because isCatalogUnavailable also treats a missing
      // curChapter as unavailable.
      if (isCatalogUnavailable()) {
        throw new ReloadException();
      }

      curChapter = null;

      System.gc();

      // Saves the current page's start offset so that save mode reopens the same place after
      // repagination.
      if(book!=null && isLoaded()){
        book.lastPos = getCurPageCount();
      }

      cursor.mode = LoadMode.save;
      cursor.chapter = getCurrentChapter();
    }
    // Thrown outside the lock when pageIndex matches no catalog entry.
    if(getCurrentChapter()==null){
      throw new ReloadException();
    }
    loadAndRefresh(getCurrentChapter(),LoadMode.save);
  }

  public void checkBoundary() {
    // Reverts the last chapter move. If the shown page is the first page of a chapter reached by
    // moving forward, the slots shift back; if it is the last page of a chapter reached by moving
    // back, they shift forward. curPage then returns to prevPage.
    if(curChapter==null)return;
    if (getCurPageIndex() == 0 && getPageIndex() > lastPageIndex) {
      shiftBackward();
    } else if (getCurPageIndex() == (curChapter.getPageCount() - 1)
        && getPageIndex() < lastPageIndex) {
      shiftForward();
    }
    curPage = prevPage;
  }

  public void drawPage(Bitmap bitmap) {
    if(bitmap==null)return;
    // 每次重绘页面，都初始化内容区域范围
    contentRect.set(0,0,0,0);
    Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    Canvas canvas = new Canvas(bitmap);
    if(ReadSettings.isNightMode()){
      canvas.drawColor(ReadBackground.FOUR.getBackgroundColor());
    } else {
      canvas.drawColor(ReadSettings.background.getBackgroundColor());
    }

    // Before the first load only the background and a vertically centred loading message are
    // drawn. The baseline formula centres the text box: for a 0..1000 rect with font metrics top
    // -20 and bottom 5, baseline = (1000+0-5+20)/2 = 507.
    if(!isLoaded()){
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(DensityUtil.spToPx(18));
      final int txtColor = ReadSettings.background.getTextColor();
      paint.setColor(txtColor);
      RectF contentRect=new RectF(0,0,viewWidth, viewHeight);
      int baseline=(int) (contentRect.bottom+contentRect.top - paint.getFontMetrics().bottom - paint.getFontMetrics().top)/2;
      canvas.drawText("加载中...",contentRect.centerX(),baseline,paint);
      return;
    }

    if(curChapter!=null){
      if (!TextUtils.isEmpty(curChapter.title)) {
        drawHeader(curChapter.title,canvas,paint);
      }

      // 计算标题的偏移量
      float top=drawChapterTitle(curPage,canvas,paint)+ReadSettings.titleSpacing;

      // The body area starts titleSpacing below the last title line; loading and failure states
      // draw a message there instead of text lines.
      if(curChapter.status== ContentState.LOADING){
        drawLoading(paint,canvas,top);
      }else if(curChapter.status==ContentState.FAILURE){
        // Both a chapter failure and a catalog failure show the same message, reload button and
        // corner tag.
        drawFailure(paint,canvas,top,"网络罢工啦，尝试重新加载吧！","重新加载","加载失败");
      }else if(curChapter.status==ContentState.DIR_LOAD_FAIELD){
        drawFailure(paint,canvas,top,"网络罢工啦，尝试重新加载吧！","重新加载","加载失败");
      }else{
        drawPageBody(curChapter.getPageCount(),canvas,paint);
      }
    }

    drawStatusBar(canvas,paint);
  }

  public void repaintIfReady(){
    // 非动画时重画
    if(pageView.isSizeReady()&&!pageView.isAnimating() && loaded){
      pageView.refreshPage();
    }
  }

  public void repaintIfDirty(){
    // 非动画时重画
    if(pageView.isSizeReady()&&!pageView.isAnimating() && loaded){
      pageView.refreshPage();
    }
  }

  private boolean tryNextPageInChapter() {

    // Advances inside curChapter when a later page exists and remembers the old page in prevPage;
    // at the last page it returns false so the caller switches chapters.
    if (curChapter != null && this.getCurPageIndex() + 1 <= curChapter.getLastIndex()) {
      prevPage=curPage;
      curPage = curChapter.getPage(this.getCurPageIndex() + 1);
      return true;
    }
    return false;
  }

  private boolean tryPrevPageInChapter() {
    if (getCurPageIndex() - 1 >= 0 && curChapter != null) {
      Page pre = curChapter.getPage(this.getCurPageIndex() - 1);
      prevPage=curPage;
      curPage = pre;
      return true;
    }
    return false;
  }

  private void reloadForSizeChange(){
    // Saves the current page's start offset, discards the current chapter's pages and marks the
    // loader as unloaded, so drawPage shows the loading screen. It then reloads the same chapter
    // in save mode, landing on the page that holds that offset at the new size.
    AppLog.logInfo("UIDD", "loadForSizeChanged:"+getCurPageCount());
    if(book!=null) {
      book.lastPos = getCurPageCount();
    }

    cursor.mode = LoadMode.save;
    cursor.chapter = getCurrentChapter();
    lastPageIndex=getPageIndex();

    if(curChapter!=null){
      curChapter.clearPages();
    }
    curChapter = null;
    loaded=false;

    AppLog.logInfo("UIDD", "1 book.lastPos:"+book.lastPos+" "+book.hashCode());
    loadAndRefresh(cursor.chapter,cursor.mode);
  }

  public Page getChapterFirstPage() {
    // Returns the last page of the current chapter, or null when no chapter is installed.
    return curChapter!=null?curChapter.getLastPage():null;
  }

  /**
   * 根据读取状态读取(重新判断分页位置)
   */
  private Page findPageAt(@NonNull PageResult resultData,LoadMode mode) {
    // An empty or missing result gives null.
    if (resultData == null || resultData.getPageCount()<=0) return null;

    // A result paged for another view size offers only its first page.
    if(resultData.isAtPosition(viewWidth,viewHeight)) {
      int index = 0;// 加载状态，显示第一页
      // 加载完成，根据状态选中 pos
      if (mode == LoadMode.start) {//首位
        index = 0;
      } else if (mode == LoadMode.end) {//末尾
        index = resultData.getLastIndex();
      } else if (mode == LoadMode.current) {
        index = getCurPageIndex();
      } else if (mode == LoadMode.save) {
        // Save mode returns the page whose start-to-end range holds book.lastPos. Example: pages
        // covering 0-480 and 480-950 with lastPos 600 give the second page; an offset past every
        // page falls back to page 0.
        for (int i = 0; i < resultData.getPageCount(); i++) {
          resultData.getPage(i);
        }
        // 查找包含上次阅读位置的页
        for (int i = 0; i < resultData.getPageCount(); i++) {
          Page p = resultData.getPage(i);
          if (book.lastPos >= p.getStartPos() && book.lastPos < p.getEndPos()) {
            return p;
          }
        }
        return resultData.getPage(0);
      }
      // 越界时取边界页
      if (index < 0) {
        index = 0;
      } else if (index >= resultData.getPageCount()) {
        index = resultData.getLastIndex();
      }

      return resultData.getPage(index);
    }else{
      return resultData.getPage(0);
    }
  }

  private void onChapterLoaded(ChapterResult data,LoadMode mode,boolean startLoadIcon) throws ChapterInvalidException{
    PageResult resultData = data==null?null:data.getPageResult();
    // On failure, a toast and the failure page appear only when the result belongs to the chapter
    // now displayed, was not cancelled and is an error; any other failed result is ignored.
    if(data==null || !data.isSuccess() || resultData==null){
      if(data!=null && this.curChapter!=null && data.getChapter()!=null && data.getChapter().equals(this.curChapter.getChapter())
          && !data.isCancelled() && data.isError()){
        String msg = data.getErrorMessage();
        ToastUtil.showCenteredToast(TextUtils.isEmpty(msg)?"获取章节内容失败...":msg);
        showChapter(data.getChapter());
      }

      return;
    }

    // A result is applied only if it equals the placeholder in curChapter; anything else was
    // replaced by a later load and is dropped.
    if (this.curChapter != null && this.curChapter.equals(resultData)) {

      // 如果这一页的分页位置变了，返回无效，等待重新解析分页
      if( !resultData.matchesPosition(this.curChapter.getChapter(),viewWidth ,viewHeight)){
        throw new ChapterInvalidException();
      }

      AppLog.logInfo("UIDD", "2 book.lastPos:"+book.lastPos+" "+book.hashCode());
      this.curChapter = data.getPageResult();
      // On the first load, loaded flips to true so drawPage stops showing the bare loading screen.
      // Later loads instead set the cursor mode to current.
      if(this.loaded){
        curPage=findPageAt(this.curChapter,mode);
        cursor.mode=LoadMode.current;
      }else{
        this.loaded=true;
        curPage=findPageAt(this.curChapter,mode);
        if(curPage==null){
          MobclickAgent.reportError(GlobalApp.getInstance(),new NullPointerException("mCurrentPage==null"));
        }
      }

      pageView.refreshPage();
      // Listeners learn the chapter move, the last page index, the current page and the chapter
      // title, in that order.
      if(dataListener!=null){
        dataListener.onPageIndexChanged(lastPageIndex,getPageIndex());
        dataListener.onPageCountChanged(curChapter.getLastIndex());
        dataListener.onPageTurnRequested(getCurPageIndex(), true);
        if(curChapter!=null){
          dataListener.onChapterReady(curChapter.title, mode != LoadMode.end,startLoadIcon);
        }
      }

    }
  }

  private void loadAndRefresh(Chapter chapter, LoadMode mode) {
    // Loads the chapter and then always tries to preload both neighbours; a null chapter is only
    // reported as an error.
    if(chapter!=null){
      loadChapter(chapter,mode,false);
    }else{
      MobclickAgent.reportError(GlobalApp.getAppContext(),new NullPointerException("catalog==null"));
    }

    preloadPrevChapter();
    preloadNeighbors();
  }

  private void shiftBackward() {
    // Mirror of shiftForward: cur becomes next, prev becomes cur, and pageIndex goes back by one.
    nextChapter = curChapter;
    curChapter = prevChapter;
    prevChapter = null;

    lastPageIndex=getPageIndex();
    setPageIndex(getPageIndex()-1);
  }

  private void preloadNeighbors() {
    final Chapter next = getNextChapter();
    // Skipped when the next slot already holds that chapter paged at the current size.
    if (next != null && (nextChapter == null || !nextChapter.matchesPosition(next,viewWidth,viewHeight))) {
      nextChapter = buildLoadingPages(next);
      requestChapterContent(book.id,next, book.recId, new Consumer<ChapterResult>() {
        @Override
        public void accept(ChapterResult data) throws Exception {
          boolean isSuccess = data != null && data.isSuccess();
          if (isSuccess) {
            // A result is kept only if it is for the chapter that is still next; if the reader
            // moved before it arrived, the slot is left empty.
            if (!next.equals(data.getChapter()) || !next.equals(getNextChapter())) {
              nextChapter = null;
            } else {
              nextChapter = data.getPageResult();
            }
          } else {
            nextChapter = null;
          }
        }
      },null);
    }

    // 此章是否已缓存
    Chapter ahead2 = getChapterAhead2();
    // Chapters two and three ahead are only fetched into the disk cache, not paginated, and only
    // when they are absent from it; their results are ignored.
    if(ahead2!=null && !DirCache.hasChapter(book.id+"",ahead2.id+"") ){
      // 缓存第2章
      requestPaidContent(book.id,ahead2, book.recId, new Consumer<ChapterPayResult>() {
        @Override
        public void accept(ChapterPayResult data) throws Exception {
        }
      },null);
    }

    Chapter ahead3 = getChapterAhead3();
    if(ahead3!=null && !DirCache.hasChapter(book.id+"",ahead3.id+"") ){
      // 缓存第3章
      requestPaidContent(book.id,ahead3, book.recId, new Consumer<ChapterPayResult>() {
        @Override
        public void accept(ChapterPayResult data) throws Exception {
        }
      },null);
    }
  }

  /**
   * 根据序号查找目录中的章节，序号从 1 开始
   */
  public Chapter getChapterAt(int order) {
    // The catalog list is copied under the lock so setCatalog or reset cannot swap it mid-search.
    // The entry returned is the catalog's own object that equals a probe built from the order;
    // null comes back for a missing or empty catalog or an unknown order.
    List<Chapter> list = new ArrayList<>();
    synchronized (this) {
      if (catalog != null && !catalog.isEmpty()) list.addAll(catalog.getData());
    }
    if (list.isEmpty()) return null;
    Chapter chapter = Chapter.createWithOrder(order);
    if (list.contains(chapter)) return list.get(list.indexOf(chapter));
    return null;
  }

  public Chapter getCurrentChapter() {
    // Orders are one-based, so pageIndex 0 maps to order 1.
    return getChapterAt(getPageIndex() + 1);
  }

  private Chapter getPrevChapter() {
    return getChapterAt(getPageIndex() + 1 - 1);
  }

  private Chapter getChapterBack2(){
    return getChapterAt(getPageIndex()+1-2);
  }

  private Chapter getChapterBack3(){
    return getChapterAt(getPageIndex()+1-3);
  }

  private Chapter getNextChapter() {
    return getChapterAt(getPageIndex() + 1  + 1);
  }

  private Chapter getChapterAhead2(){
    return getChapterAt(getPageIndex() + 1 + 2);
  }

  private Chapter getChapterAhead3(){
    return getChapterAt(getPageIndex() + 1 + 3);
  }

  private void preloadPrevChapter() {
    final Chapter prev = getPrevChapter();
    // Skipped when the previous slot already holds that chapter paged at the current size.
    if (prev != null && (prevChapter == null || !prevChapter.matchesPosition(prev,viewWidth,viewHeight))) {
      prevChapter = buildLoadingPages(prev);

      requestChapterContent(book.id,prev, book.recId, new Consumer<ChapterResult>() {
        @Override
        public void accept(ChapterResult data) throws Exception {
          boolean isSuccess = data != null && data.isSuccess();
          if (isSuccess) {
            // The previous chapter is looked up again when the result arrives, because the reader
            // may have moved while the request was in flight.
            Chapter pre = getPrevChapter();
            // 当有多个异步请求，得判断请求时和请求后母章节的对应关系
            if (pre != null && pre.equals(data.getChapter())) {
              prevChapter = data.getPageResult();
            } else {
              prevChapter = null;
            }
          } else {
            prevChapter = null;
          }
        }
      },null);
    }
  }

  private PageResult createInitialPages() {
    // Placeholder with no chapter, so its title falls back to the default loading text.
    return buildLoadingPages(null);
  }

  private PageResult buildLoadingPages(Chapter data) {
    // Single-page result in LOADING state whose only content is the wrapped title, so drawPage
    // shows the title followed by the loading message.
    PageResult pageResult = PageResult.loading(data);
    pageResult.status = ContentState.LOADING;

    Page page = new Page(0);
    Paint header = ReadSettings.createPaint(TextStyle.HEADER);
    Paint paint = ReadSettings.createPaint(TextStyle.TITLE);

    int start = 0;
    float pageOffset = 0;
    // The first title baseline starts below the header band: indent, header text size and
    // bottomBarHeight.
    pageOffset += ReadSettings.indentSize + header.getTextSize() + ReadSettings.bottomBarHeight;
    String title;
    if (data != null) {
      title = data.title;
    } else {
      title = null;
    }

    if (TextUtils.isEmpty(title)) {
      title = "加载中...";
    }

    float drawWidth = viewWidth - (ReadSettings.paddingMedium * 2);
    String titleLines2Draw = title;
    // Wraps the title by width, with breakText returning how many characters fit in drawWidth.
    // Example: a 30-character title with 12 fitting per line gives lines of 12, 12 and 6, with
    // lineHeight added between lines but not after the last.
    while (!TextUtils.isEmpty(titleLines2Draw)) {
      int pos = paint.breakText(titleLines2Draw, true, drawWidth, null);

      TextLine tl = new TextLine(pos == titleLines2Draw.length() ? titleLines2Draw : titleLines2Draw.substring(0,pos),start);
      tl.x = ReadSettings.paddingMedium;
      pageOffset += paint.getTextSize();
      tl.y = pageOffset;

      page.titleLines.add(tl);

      //捨取已截取文字
      titleLines2Draw = titleLines2Draw.substring(pos);
      //还有剩余文字时加上行距
      if(titleLines2Draw.length()>0){
        pageOffset+=ReadSettings.lineHeight;
      }
      // start tracks each line's character offset within the title.
      start+=pos;
    }
    pageResult.pages.add(page);

    return pageResult;
  }

  /**
   * 构建章节读取失败静态页
   *
   * @param data 当前章节数据
   */
  private PageResult buildFailedPages(@NonNull Chapter data) {
    // Same title layout as buildLoadingPages but in FAILURE state, so drawPage adds the failure
    // message and reload button.
    PageResult pageResult = PageResult.failure(data, null);
    pageResult.status = ContentState.FAILURE;

    Page page = new Page(0);
    Paint header = ReadSettings.createPaint(TextStyle.HEADER);
    Paint paint = ReadSettings.createPaint(TextStyle.TITLE);

    int start = 0;
    float pageOffset = 0;
    pageOffset += ReadSettings.indentSize + header.getTextSize() + ReadSettings.bottomBarHeight;
    String title=data.title;
    if (TextUtils.isEmpty(title)) {
      title = "加载失败";
    }

    float drawWidth = viewWidth - (ReadSettings.paddingMedium * 2);
    String titleLines2Draw = title;
    while (!TextUtils.isEmpty(titleLines2Draw)) {
      int pos = paint.breakText(titleLines2Draw, true, drawWidth, null);

      TextLine tl = new TextLine(pos == titleLines2Draw.length() ? titleLines2Draw : titleLines2Draw.substring(0,pos),start);
      tl.x = ReadSettings.paddingMedium;
      pageOffset += paint.getTextSize();
      tl.y = pageOffset;

      page.titleLines.add(tl);

      //捨取已截取文字
      titleLines2Draw = titleLines2Draw.substring(pos);
      //还有剩余文字时加上行距
      if(titleLines2Draw.length()>0){
        pageOffset+=ReadSettings.lineHeight;
      }
      start+=pos;
    }
    pageResult.pages.add(page);

    return pageResult;
  }

  /**
   * 内容区域高度
   */
  public int getContentHeight() {
    // Example: a 2000px view with marginSmall 30 and header height 50 gives 2000 - 50 - 10 = 1940.
    return viewHeight - Math.max(ReadSettings.marginSmall, getHeaderHeight()) - 10;
  }

  private int getPageBottom(Page chapterFirstPage) {
    // Returns the last line's y plus 20dp, 20dp for a page with no lines, or 0 for no page;
    // callers treat 0 as no space.
    if(chapterFirstPage!=null){
      TextLine lastLine = chapterFirstPage.getLastLine();
      return lastLine==null? DensityUtil.dpToPx(20)
          : (int) (lastLine.y + DensityUtil.dpToPx(20));
    }
    return 0;
  }

  public int getCurPageBottom(){
    return getPageBottom(curPage);
  }

  public boolean isCurPageAd(){
    return curPage!=null && curPage.hasAd;
  }

  public boolean hasAdSpace(){
    // True only on the final page of a successfully loaded chapter when there is positive space
    // below its last line.
    return isCurPageReady()&&getCurPageBottom()>0&&getContentHeight()-getCurPageBottom()>0;
  }

  public boolean hasSpaceAfter(Page chapterFirstPage) {
    return getPageBottom(chapterFirstPage)>0&&getContentHeight()-getPageBottom(chapterFirstPage)>0;
  }

  public int getRemainingHeight(){
    // Measured below the last page of the current chapter, as returned by getChapterFirstPage.
    if(getChapterFirstPage()!=null){
      return getContentHeight() - getPageBottom(getChapterFirstPage());
    }
    return 0;
  }

  private void drawHeader(String chapterName,Canvas canvas,Paint paint) {
    // Draws the book title on the left and the chapter title on the right at the same baseline.
    // Each is shortened with a middle ellipsis to half the width left after four paddings.
    int maxWidth = viewWidth - ReadSettings.paddingMedium*4;
    //绘制头部
    resetPaint(paint);
    final int txtColor = ReadSettings.background.getTextColor();

    paint.setColor(txtColor);
    paint.setTextSize(DensityUtil.spToPx(12));

    // 绘制字符串
    String titleName = String.format(Locale.getDefault(),"《%s》", book.title);
    canvas.drawText(TextUtils.ellipsize(titleName,
            new TextPaint(paint),
            maxWidth/2 ,
            TextUtils.TruncateAt.MIDDLE)
            .toString(),
        ReadSettings.paddingMedium, ReadSettings.indentSize + paint.getTextSize(), paint);

    chapterName=TextUtils.ellipsize(chapterName,
        new TextPaint(paint),
        maxWidth/2 ,
        TextUtils.TruncateAt.MIDDLE).toString();
    canvas.drawText(chapterName, viewWidth- ReadSettings.paddingMedium -paint.measureText(chapterName), ReadSettings.indentSize + paint
        .getTextSize(), paint);
  }

  public int getHeaderHeight() {
    // Computed once from the header paint and then reused while positive.
    if(headerHeight<=0){
      Paint header = ReadSettings.createPaint(TextStyle.HEADER);

      headerHeight=(int)((ReadSettings.spacingSmall*2+header.getTextSize())+1);
    }
    return headerHeight;
  }

  public int getTitleHeight() {
    // Computed once from the header paint and then reused while positive.
    if(titleHeight<=0){
      Paint header = ReadSettings.createPaint(TextStyle.HEADER);

      titleHeight=(int)(ReadSettings.indentSize+header.getTextSize()+5);
    }
    return titleHeight;
  }

  /**
   * 绘制标题
   *
   * @return 最后一行标题的 y 坐标
   */
  private float drawChapterTitle(Page pageInfoChapterFirstPage, Canvas canvas,Paint paint) {
    // Returns the y of the last title line, or 0 when the page has no title lines; the caller uses
    // it as the top of the body area. Lines are drawn with the TITLE paint.
    Paint paintTitle = null;
    float heightPencent = 0f;
    //绘制标题
    if(pageInfoChapterFirstPage!=null)
      if (pageInfoChapterFirstPage.titleLines!=null && pageInfoChapterFirstPage.titleLines.size() >0) {
        resetPaint(paint);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(ReadSettings.background.getTextColor());
        paint.setTextSize(DensityUtil.spToPx(ReadSettings.textSize + 4));
        paintTitle=ReadSettings.createPaint(TextStyle.TITLE);
        for(TextLine tl:pageInfoChapterFirstPage.titleLines){
          canvas.drawText(tl.text, tl.x,tl.y,paintTitle);
          heightPencent = tl.y;
        }
      }

    return heightPencent;
  }

  private void drawLoading(Paint paint, Canvas canvas, float top) {
    // Centres the loading message one text size below top and puts a short loading tag in the
    // bottom right corner.
    String msg;
    resetPaint(paint);
    final int txtColor = ReadSettings.background.getTextColor();
    paint.setColor(txtColor);
    paint.setTextSize(DensityUtil.dpToPx(14));
    float x;
    float y;
    float base = top;
    base+=paint.getTextSize();
    msg="内容加载中···";
    x=(viewWidth -paint.measureText(msg))/2;
    y=base;
    canvas.drawText(msg, x, y,paint);
    resetPaint(paint);
    final int txtColor1 = ReadSettings.background.getTextColor();
    paint.setColor(txtColor1);
    paint.setTextSize(DensityUtil.spToPx(12));
    canvas.drawText("加载中", viewWidth- ReadSettings.paddingMedium -paint.measureText("加载中"),viewHeight- ReadSettings.spacingSmall, paint);
  }

  private void drawFailure(Paint paint, Canvas canvas,float top,String message,String message2,String message3) {
    String msg;
    // 绘制字符串
    resetPaint(paint);
    paint.setTextSize(DensityUtil.spToPx(14));
    paint.setColor(ReadSettings.background.getTextColor());
    float x=0;
    float y=0;
    float base = top;
    base+=paint.getTextSize();
    msg=message;
    x=(viewWidth -paint.measureText(msg))/2;
    y=base;
    canvas.drawText(msg, x, y,paint);

    base+=DensityUtil.dpToPx(40);

    //绘制重新加载按钮
    contentRect.left=(viewWidth-(int)(DisplayUtils.getScreenWidth()*0.6f))/2;
    contentRect.top =base;
    contentRect.right=contentRect.left +(int)(DisplayUtils.getScreenWidth()*0.6f);
    contentRect.bottom=base+DensityUtil.dpToPx(32);
    resetPaint(paint);
    final int txtColor = ReadSettings.background.getTextColor();
    paint.setColor(txtColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawRoundRect(contentRect,DensityUtil.dpToPx(5),DensityUtil.dpToPx(5),paint);
    resetPaint(paint);
    // White label centred in the button with the same baseline formula as the loading screen.
    paint.setColor(0xff_ff_ff_ff);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(DensityUtil.spToPx(14));
    int baseline=(int) (contentRect.bottom+contentRect.top - paint.getFontMetrics().bottom - paint.getFontMetrics().top)/2;
    canvas.drawText(message2,contentRect.centerX(),baseline,paint);

    resetPaint(paint);
    final int txtColor1 = ReadSettings.background.getTextColor();
    paint.setColor(txtColor1);
    paint.setTextSize(DensityUtil.spToPx(12));
    // Short tag in the bottom right corner, in the same spot where loading and page numbers are
    // drawn.
    canvas.drawText(message3, viewWidth- ReadSettings.paddingMedium -paint.measureText(message3),viewHeight- ReadSettings.spacingSmall, paint);
  }

  private void drawPageBody(int totalPage, Canvas canvas,Paint mPaint) {
    // Draws each stored line at its precomputed position, then the page number as current/total in
    // the bottom right; with no curPage only the number appears.
    List<TextLine> mLines= curPage != null ? curPage.lines : new ArrayList<TextLine>();
    //绘制正文内容
    resetPaint(mPaint);
    mPaint.setColor(ReadSettings.background.getTextColor());
    mPaint.setTextSize(DensityUtil.spToPx(ReadSettings.textSize));
    TextLine line;
    for (int i = 0; i < mLines.size(); i++) {
      line = mLines.get(i);
      canvas.drawText(line.text,
          line.x,
          line.y,
          mPaint);
    }
    resetPaint(mPaint);
    mPaint.setColor(ReadSettings.background.getTextColor());
    mPaint.setTextSize(DensityUtil.spToPx(12));
    String page=String.format(Locale.getDefault(),"%d/%d",getCurPageIndex()+1, totalPage);
    canvas.drawText(page, this.viewWidth-ReadSettings.paddingMedium-mPaint.measureText(page),canvas.getHeight()-ReadSettings.spacingSmall, mPaint);
  }

  /**
   * 绘制状态面板，时钟，电量
   */
  private void drawStatusBar(Canvas canvas,Paint mPaint) {
    // Draws the time at the bottom left, then a battery outline just past the time text's width
    // (measured with the header paint), a small cap on its right, and an inner fill whose width is
    // the outline's inner width times ReadSettings.scale.
    int height=canvas.getHeight();
    //绘制时间
    resetPaint(mPaint);
    mPaint.setColor(ReadSettings.background.getTextColor());
    mPaint.setTextSize(DensityUtil.spToPx(12));
    String hhmm= DateUtil.formatCurrentTime("HH:mm");
    final String timeStr = hhmm;
    canvas.drawText(timeStr,
        ReadSettings.paddingMedium,
        height- ReadSettings.spacingSmall,
        mPaint);
    //绘制电量
    Paint batteryPaint=ReadSettings.createPaint(TextStyle.HEADER);
    float batteryTextWidth = batteryPaint.measureText(timeStr);
    float pos= (float) DensityUtil.dpToPx(1);
    RectF batteryOrigin=new RectF();
    batteryOrigin.bottom=height- ReadSettings.spacingSmall;
    batteryOrigin.top=batteryOrigin.bottom- ReadSettings.marginSmall;
    batteryOrigin.left= ReadSettings.paddingMedium +batteryTextWidth+ DensityUtil.dpToPx(6);
    batteryOrigin.right=batteryOrigin.left+ ReadSettings.marginLarge;
    resetPaint(mPaint);
    mPaint.setColor(ReadSettings.background.getTextColor());
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(DensityUtil.dpToPx(1));
    canvas.drawRoundRect(batteryOrigin,pos,pos,mPaint);
    RectF screenTop=new RectF();
    screenTop.left=batteryOrigin.right+DensityUtil.dpToPx(1);
    screenTop.right=screenTop.left+ ReadSettings.strokeWidth;
    screenTop.bottom=height- ReadSettings.spacingSmall-(ReadSettings.marginSmall-ReadSettings.marginTiny)/2;
    screenTop.top=screenTop.bottom- ReadSettings.marginTiny;
    mPaint.setStyle(Paint.Style.FILL);
    canvas.drawRoundRect(screenTop,pos,pos,mPaint);
    int inset=DensityUtil.dpToPx(1);
    RectF screen=new RectF();
    screen.bottom=batteryOrigin.bottom-inset;
    screen.top=batteryOrigin.top+inset;
    screen.left=batteryOrigin.left+inset;
    screen.right=screen.left+(ReadSettings.marginLarge-DensityUtil.dpToPx(2))* ReadSettings.scale;
    canvas.drawRoundRect(screen,pos,pos,mPaint);
  }

  /**
   * 恢复原来的Paint属性
   */
  private void resetPaint(Paint paint) {
    // Paint.reset clears every attribute, so the default typeface and antialiasing are put back
    // before each drawing step sets its own color and size.
    paint.reset();
    paint.setTypeface(Typeface.DEFAULT);
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
  }

  public boolean isCurPageReady() {
    PageResult curChapter = this.curChapter;
    // Needs a successfully loaded, non-empty chapter and the current page being its last page.
    return curChapter!=null && curChapter.status!=null && curChapter.status==ContentState.SUCCESS
        && !curChapter.isEmpty()&& curChapter.getLastIndex()==getCurPageIndex();
  }

  /**
   * 请求章节内容并写入本地缓存
   */
  private Disposable requestPaidContent(@NonNull final int bookId, final Chapter chapter, final String recId,
      @NonNull Consumer<ChapterPayResult> onNext, @Nullable Consumer<Throwable> onError) {
    // Fetches one chapter only to write it to the disk cache; the results it emits carry no pages.
    // The parameters are packed by ApiClient.base64Json.
    JSONObject params = JsonUtils.newJsonObject();
    JsonUtils.putValue(params, "wid", Integer.valueOf(bookId));
    JsonUtils.putValue(params, "cid", Integer.valueOf(chapter.id));
    JsonUtils.putValue(params, "rec_id", recId);
    Map<String, String> map = ApiClient.buildRequestParams("/index/consume/pay_single_cont",
        ApiClient.base64Json(params));
    return ApiClient.getAppApi().post("/index/consume/pay_single_cont", map).subscribeOn(Schedulers.io())
        .flatMap(new Function<String, Observable<ChapterPayResult>>() {
          @Override
          public Observable<ChapterPayResult> apply(String response) throws Exception {
            JSONObject json = JsonUtils.parseObject(response);
            final String serverNo = JsonUtils.optString(json, "ServerNo");
            // Only a response with the expected ServerNo and status 1 carries content; other
            // ServerNo values or statuses log an analytics event and emit a failure result.
            if ("SN000".equals(serverNo)) {
              JSONObject resultData = JsonUtils.optJSONObject(json, "ResultData");
              int status = JsonUtils.optInt(resultData, "status");
              if (status == 1) {
                String content = JsonUtils.optString(resultData, "content");
                // Empty content is reported as an empty result and is not cached.
                if (TextUtils.isEmpty(content)) {
                  return Observable.create(new ObservableOnSubscribe<ChapterPayResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<ChapterPayResult> emitter) throws Exception {
                      emitter.onNext(ChapterPayResult.empty(bookId, chapter, recId));
                    }
                  });
                }
                // Each decoded line gets two full-width spaces of indent and a newline; this
                // stored form is what requestChapterContent later paginates from the cache.
                String[] lines = ContentDecoder.normalize(ContentDecoder.decode(content)).split("\n");
                final StringBuilder builder = new StringBuilder();
                for (String line : lines) {
                  // 段首缩进两个全角空格
                  builder.append("\u3000\u3000");
                  builder.append(line);
                  builder.append("\n");
                }
                DirCache.saveChapter("" + bookId, "" + chapter.id, builder.toString());
                return Observable.create(new ObservableOnSubscribe<ChapterPayResult>() {
                  @Override
                  public void subscribe(ObservableEmitter<ChapterPayResult> emitter) throws Exception {
                    emitter.onNext(ChapterPayResult.success(bookId, chapter, recId, builder.toString()));
                  }
                });
              }
              MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_content_failed", "" + status);
              return Observable.create(new ObservableOnSubscribe<ChapterPayResult>() {
                @Override
                public void subscribe(ObservableEmitter<ChapterPayResult> emitter) throws Exception {
                  emitter.onNext(ChapterPayResult.failure(bookId, chapter, recId, "获取章节内容失败..."));
                }
              });
            }
            MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_content_failed", "" + serverNo);
            return Observable.create(new ObservableOnSubscribe<ChapterPayResult>() {
              @Override
              public void subscribe(ObservableEmitter<ChapterPayResult> emitter) throws Exception {
                emitter.onNext(ChapterPayResult.failure(bookId, chapter, recId, serverNo));
              }
            });
          }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(onNext, onError == null ? new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            throwable.fillInStackTrace().printStackTrace();
          }
        } : onError);
  }

  /**
   * 先读本地缓存，再请求网络，取先到的结果并分页
   */
  private Disposable requestChapterContent(@NonNull final int bookId, final Chapter chapter, final String recId,
      @NonNull Consumer<ChapterResult> onNext, @Nullable Consumer<Throwable> onError) {
    // The cache source paginates on an io thread and completes without emitting when nothing is
    // cached, which lets concat move on to the network source.
    Observable<ChapterResult> cached = Observable.create(new ObservableOnSubscribe<ChapterResult>() {
      @Override
      public void subscribe(ObservableEmitter<ChapterResult> emitter) throws Exception {
        String content = DirCache.loadChapterContent(String.valueOf(bookId), String.valueOf(chapter.id));
        if (!TextUtils.isEmpty(content)) {
          // viewWidth and viewHeight are read when pagination runs, and the result records that
          // size for later matching.
          PageResult pageResult = paginate(chapter, content, viewWidth, viewHeight);
          emitter.onNext(ChapterResult.success(bookId, chapter, pageResult, recId));
        } else {
          emitter.onComplete();
        }
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    JSONObject params = JsonUtils.newJsonObject();
    JsonUtils.putValue(params, "wid", Integer.valueOf(bookId));
    JsonUtils.putValue(params, "cid", Integer.valueOf(chapter.id));
    JsonUtils.putValue(params, "rec_id", recId);
    Map<String, String> map = ApiClient.buildRequestParams("/index/consume/pay_single_cont",
        ApiClient.base64Json(params));
    // Same response handling as requestPaidContent, but successful content is also paginated at
    // the current view size before it is emitted, and the failure message comes from the msg field
    // of ResultData.
    Observable<ChapterResult> remote = ApiClient.getAppApi().post("/index/consume/pay_single_cont", map)
        .subscribeOn(Schedulers.io())
        .flatMap(new Function<String, Observable<ChapterResult>>() {
          @Override
          public Observable<ChapterResult> apply(String response) throws Exception {
            JSONObject json = JsonUtils.parseObject(response);
            final String serverNo = JsonUtils.optString(json, "ServerNo");
            if ("SN000".equals(serverNo)) {
              JSONObject resultData = JsonUtils.optJSONObject(json, "ResultData");
              int status = JsonUtils.optInt(resultData, "status");
              if (status == 1) {
                String content = JsonUtils.optString(resultData, "content");
                if (TextUtils.isEmpty(content)) {
                  return Observable.create(new ObservableOnSubscribe<ChapterResult>() {
                    @Override
                    public void subscribe(ObservableEmitter<ChapterResult> emitter) throws Exception {
                      emitter.onNext(ChapterResult.empty(bookId, chapter, recId));
                    }
                  });
                }
                String[] lines = ContentDecoder.normalize(ContentDecoder.decode(content)).split("\n");
                final StringBuilder builder = new StringBuilder();
                for (String line : lines) {
                  // 段首缩进两个全角空格
                  builder.append("\u3000\u3000");
                  builder.append(line);
                  builder.append("\n");
                }
                DirCache.saveChapter("" + bookId, "" + chapter.id, builder.toString());
                return Observable.create(new ObservableOnSubscribe<ChapterResult>() {
                  @Override
                  public void subscribe(ObservableEmitter<ChapterResult> emitter) throws Exception {
                    PageResult pageResult = paginate(chapter, builder.toString(), viewWidth, viewHeight);
                    emitter.onNext(ChapterResult.success(bookId, chapter, pageResult, recId));
                  }
                });
              }
              MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_content_failed", "" + status);
              final String msg = JsonUtils.optString(resultData, "msg");
              return Observable.create(new ObservableOnSubscribe<ChapterResult>() {
                @Override
                public void subscribe(ObservableEmitter<ChapterResult> emitter) throws Exception {
                  emitter.onNext(ChapterResult.failure(bookId, chapter, recId, msg));
                }
              });
            }
            MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_content_failed", "" + serverNo);
            // Codes other than the success code are also handed to ApiClient.handleErrorCode.
            ApiClient.handleErrorCode(serverNo);
            return Observable.create(new ObservableOnSubscribe<ChapterResult>() {
              @Override
              public void subscribe(ObservableEmitter<ChapterResult> emitter) throws Exception {
                emitter.onNext(ChapterResult.failure(bookId, chapter, recId, serverNo));
              }
            });
          }
        }).observeOn(AndroidSchedulers.mainThread());
    Consumer<Throwable> errorHandler = onError == null ? new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) throws Exception {
        throwable.printStackTrace();
      }
    } : onError;
    // concat subscribes to the network source only after the cache source completes, and
    // firstElement ends the stream after the first result, so cached content means no request is
    // sent.
    return Observable.concat(cached, remote).firstElement().toObservable().subscribe(onNext, errorHandler);
  }

  /**
   * 按视图尺寸对章节正文分页
   */
  private synchronized PageResult paginate(Chapter chapter, String content, int width, int height) {
    // Synchronized so only one pagination runs at a time.
    Paint header = ReadSettings.createPaint(TextStyle.HEADER);
    Paint titlePaint = ReadSettings.createPaint(TextStyle.TITLE);
    Paint contentPaint = ReadSettings.createPaint(TextStyle.CONTENT);
    PageResult pageResult = PageResult.success(chapter, width, height);
    pageResult.status = ContentState.SUCCESS;
    // The title starts below the header band as in the placeholder pages and wraps the same way.
    float pageOffset = ReadSettings.indentSize + 0.0F + header.getTextSize() + ReadSettings.bottomBarHeight;
    String title = chapter.title;
    if (TextUtils.isEmpty(title)) {
      title = "";
    }
    int drawWidth = width - ReadSettings.paddingMedium * 2;
    // 正文区域的最大高度
    int drawHeight = height - Math.max(ReadSettings.marginSmall, getHeaderHeight()) - ReadSettings.spacingSmall;
    Page page = new Page(0);
    int start = 0;
    while (title.length() > 0) {
      int pos = titlePaint.breakText(title, true, drawWidth, null);
      TextLine tl = new TextLine(title.substring(0, pos), start);
      tl.x = ReadSettings.paddingMedium;
      pageOffset += titlePaint.getTextSize();
      tl.y = pageOffset;
      page.titleLines.add(tl);
      title = title.substring(pos);
      if (title.length() > 0) {
        pageOffset += ReadSettings.lineHeight;
      }
      start += pos;
    }
    float limit = drawHeight;
    int pageNo;
    float lineY;
    // 标题之后放不下一行正文时，正文从下一页开始
    if (ReadSettings.titleSpacing + pageOffset + contentPaint.getTextSize() >= limit) {
      pageResult.pages.add(page);
      page = new Page(1);
      lineY = ReadSettings.indentSize + header.getTextSize() + ReadSettings.contentTopSpacing;
      pageNo = 1;
    } else {
      lineY = ReadSettings.titleSpacing + pageOffset;
      pageNo = 0;
    }
    String[] paragraphs = content.split("\n");
    int textPos = 0;
    for (int p = 0; p < paragraphs.length; p++) {
      if (!paragraphs[p].isEmpty()) {
        String rest = paragraphs[p];
        while (rest.length() > 0) {
          int count = contentPaint.breakText(rest, true, drawWidth, null);
          TextLine line = new TextLine(rest.substring(0, count), textPos);
          line.x = ReadSettings.paddingMedium;
          lineY += contentPaint.getTextSize();
          // A line whose baseline would reach limit starts a new page, one text size below the top
          // area.
          if (lineY >= limit) {
            pageResult.pages.add(page);
            pageNo++;
            page = new Page(pageNo);
            float top = ReadSettings.indentSize + header.getTextSize() + ReadSettings.contentTopSpacing;
            lineY = contentPaint.getTextSize() + top;
          }
          line.y = lineY;
          page.lines.add(line);
          rest = rest.substring(count);
          // lineHeight is added only between wrapped lines of one paragraph.
          if (rest.length() > 0) {
            lineY += ReadSettings.lineHeight;
          }
          textPos += count;
        }
        // Between paragraphs, spacingSmall is added, or a new page starts if the next line would
        // not fit after that gap. Empty paragraphs are skipped entirely.
        if (p < paragraphs.length - 1) {
          textPos += paragraphs[p].length();
          if (ReadSettings.spacingSmall + lineY + contentPaint.getTextSize() >= limit) {
            pageResult.pages.add(page);
            pageNo++;
            page = new Page(pageNo);
            lineY = ReadSettings.indentSize + header.getTextSize() + ReadSettings.contentTopSpacing;
          } else {
            lineY += ReadSettings.spacingSmall;
          }
        }
      }
    }
    AppLog.logInfo("parser content end...");
    // The last page is added even when it has no lines.
    pageResult.pages.add(page);
    // Spreads the body lines of each full page down to just above drawHeight.
    justifyPages(pageResult, drawHeight - 3);
    System.gc();
    return pageResult;
  }

  /**
   * 除最后一页外，把每页的正文行均匀铺满到底部
   */
  private static final void justifyPages(PageResult pageResult, int bottom) {
    if (pageResult == null) {
      return;
    }
    // Skips the last page so a short final page keeps its natural spacing. Processing stops at the
    // first null page or page with no lines.
    for (int index = 0; index < pageResult.pages.size() - 1; index++) {
      Page page = pageResult.pages.get(index);
      if (page == null) {
        return;
      }
      TextLine lastLine = page.getLastLine();
      if (lastLine == null) {
        return;
      }
      float gap = bottom - lastLine.y;
      int lineCount = page.lines.size();
      if (lineCount > 1) {
        float step = gap / (lineCount - 1);
        for (int i = 1; i < lineCount; i++) {
          page.lines.get(i).y += i * step;
        }
      }
    }
  }

  /**
   * 显示章节加载失败页，章节为空时显示目录失败页
   */
  public void showChapter(Chapter chapter) {
    // A null chapter means the catalog failed and gives the catalog failure page. loaded is set so
    // the page is drawn instead of the loading screen; curPage is left as it is.
    curChapter = chapter == null ? buildDirFailedPages() : buildFailedPages(chapter);
    loaded = true;
    if (pageView != null) {
      pageView.updatePageBitmap();
      pageView.postInvalidate();
    }
  }

  public void showCatalogFailed(Book book) {
    this.book = book;
    curChapter = buildDirFailedPages();
    // Also selects the failure page as curPage, so the book title is drawn as its title.
    curPage = curChapter.getPage(0);
    loaded = true;
    if (pageView != null) {
      pageView.updatePageBitmap();
      pageView.postInvalidate();
    }
  }

  public synchronized boolean isCatalogLoaded() {
    return catalog != null && catalog.isFullDirLoaded();
  }

  public synchronized boolean isCatalogUnavailable() {
    // Also true when no chapter is installed or the current slot is the catalog failure page;
    // reload and prepareRestore use this to decide against reusing the current state.
    return catalog == null || catalog.isEmpty() || curChapter == null
        || curChapter != null && curChapter.status == ContentState.DIR_LOAD_FAIELD;
  }

  private PageResult buildDirFailedPages() {
    // Wraps the book title, or a fallback, as the title; the state set by
    // PageResult.dirLoadFailure decides how drawPage renders it.
    Paint header = ReadSettings.createPaint(TextStyle.HEADER);
    Paint paint = ReadSettings.createPaint(TextStyle.TITLE);
    PageResult pageResult = PageResult.dirLoadFailure();
    Page page = new Page(0);

    int start = 0;
    float pageOffset = 0;
    pageOffset += ReadSettings.indentSize + header.getTextSize() + ReadSettings.bottomBarHeight;
    String title;
    if (book != null && !TextUtils.isEmpty(book.title)) {
      title = book.title;
    } else {
      title = "获取目录失败";
    }
    float drawWidth = viewWidth - (ReadSettings.paddingMedium * 2);
    if (TextUtils.isEmpty(title)) {
      title = "加载失败";
    }
    String titleLines2Draw = title;
    while (titleLines2Draw.length() > 0) {
      int pos = paint.breakText(titleLines2Draw, true, drawWidth, null);

      TextLine tl = new TextLine(titleLines2Draw.substring(0, pos), start);
      tl.x = ReadSettings.paddingMedium;
      pageOffset += paint.getTextSize();
      tl.y = pageOffset;

      page.titleLines.add(tl);

      titleLines2Draw = titleLines2Draw.substring(pos);
      if (titleLines2Draw.length() > 0) {
        pageOffset += ReadSettings.lineHeight;
      }
      start += pos;
    }
    pageResult.pages.add(page);
    return pageResult;
  }

  public void release() {
    // Resets all state, cancels the current chapter request and detaches the view.
    reset();
    if (pendingLoad != null && !pendingLoad.isDisposed()) {
      pendingLoad.dispose();
      pendingLoad = null;
    }
    pageView = null;
  }

  public void clearAdjacentChapters() {
    // Frees both preloaded neighbours; the next preload requests them again.
    if (nextChapter != null) {
      nextChapter.clearPages();
    }
    nextChapter = null;
    if (prevChapter != null) {
      prevChapter.clearPages();
    }
    prevChapter = null;
  }

  public void noop() {}

}
