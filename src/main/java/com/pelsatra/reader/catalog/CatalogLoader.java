/*
 * Fetches a book's chapter catalog for a requested window from three sources in turn: the cached
 * dir.info, a partial server request for that window, then a full server request. The sources are
 * joined with concat and firstElement. A later source is therefore subscribed only when the
 * earlier one completed without emitting, and the first CatalogResult emitted reaches the caller
 * on the main thread. A source that finds a stale or incomplete cache deletes the cached book and
 * completes, handing over to the next source.
 */
package com.pelsatra.reader.catalog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.support.annotation.NonNull;

import com.pelsatra.reader.api.ApiClient;
import com.pelsatra.reader.common.ApiParser;
import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.database.BookReadRecord;
import com.pelsatra.reader.read.page2.Chapter;
import com.pelsatra.reader.util.JsonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogLoader {

    /**
     * index is zero-based and num is the window size. Any num of zero or below becomes -1, which
     * isRangeLoaded treats as "the whole catalog".
     */
    public static Disposable loadCatalog(@NonNull final String bookId,final int index, int num, @NonNull final Consumer<CatalogResult> resultConsumer, @NonNull Consumer<Throwable> errConsumer ){
        num = (num<=0)? -1 : num ;
        final int limit = num;
        // 加载本地缓存目录
        Observable<CatalogResult> localObservable = Observable.create(new ObservableOnSubscribe<CatalogResult>(){

            @Override
            public void subscribe(ObservableEmitter<CatalogResult> emitter) throws Exception {
                // The local step succeeds only when the cached catalog already covers the window
                // and agrees with the update time in the book's cache record.
                BookReadRecord record = GlobalApp.getInstance().getDataManager().getCacheBook(bookId);
                Catalog catalog = DirCache.loadCatalog(bookId);
                if(catalog != null && isRangeLoaded(catalog,index,limit)){ //如果有缓存并且索引在范围内
                    //执行到此说明在范围内的书籍目录的的缓存是存在
                    if(record!=null && record.getUpdate_time() != catalog.getLast_updatetime() ){ // 如果网络有更新,删除缓存
                        DirCache.deleteBook(bookId);
                        emitter.onComplete();
                        return;
                    }
                    // A book that has a catalog file but no record gets one with the catalog's
                    // time and parent sort -1, so later runs have a time to compare.
                    if(record == null){
                        record =BookReadRecord.create(bookId,catalog.getLast_updatetime(),-1);
                        GlobalApp.getInstance().getDataManager().saveCacheBook(record);
                    }

                    emitter.onNext(CatalogResult.success(bookId,catalog));
                }else {
                    // This is an empty completion, not an error, so concat falls through to the
                    // network.
                    emitter.onComplete();
                }
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        // 加载部分目录
        JSONObject param = JsonUtils.newJsonObject();
        JsonUtils.putValue(param,"wid",bookId);
        // A negative index is sent as 0, matching the clamp in isRangeLoaded.
        JsonUtils.putValue(param,"index",index<0?0:index);
        JsonUtils.putValue(param,"num",num);

        Map<String,String> net1Params = ApiClient.buildRequestParams("/index/work/catalog", ApiClient.base64Json(param));

        Observable<CatalogResult>  net1Observable = ApiClient.getAppApi().request("/index/work/catalog",net1Params)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<CatalogResult>>() {
                    @Override
                    public Observable<CatalogResult> apply(String result) throws Exception {

                        JSONObject jsonObject = JsonUtils.parseObject(result);

                        final String errorNo = JsonUtils.optString(jsonObject, "ServerNo");

                        // Any ServerNo other than SN000 becomes a failed result, which ends the
                        // chain without trying the full request.
                        if ("SN000".equals(errorNo)) {
                            JSONObject jsonData = JsonUtils.optJSONObject(jsonObject, "ResultData");
                            int chapterCounts = JsonUtils.optInt(jsonData, "count");

                            // 网络返回错误
                            if (chapterCounts == 0) {
                                final String msg = JsonUtils.optString(jsonData, "msg");
                                return Observable.create(new ObservableOnSubscribe<CatalogResult>() {
                                    @Override
                                    public void subscribe(ObservableEmitter<CatalogResult> emitter) throws Exception {
                                        emitter.onNext(CatalogResult.noDirectory(bookId, msg));
                                    }
                                });
                            }
                            int update_time = JsonUtils.optInt(jsonData, "update_time");
                            BookReadRecord record = GlobalApp.getInstance().getDataManager().getCacheBook(bookId);

                            //在线目录时间不一致 删除本地缓存
                            Catalog localCatalog = null;
                            // The response is merged with the cache only for a positive window.
                            // With num -1, the response alone must hold the full catalog.
                            if(limit>0){
                                localCatalog = DirCache.loadCatalog(bookId);
                                // A cache with a different update time can't be merged with this
                                // response, so it is deleted and the full request takes over.
                                if (localCatalog!=null && update_time != localCatalog.getLast_updatetime()) {
                                    return Observable.create(new ObservableOnSubscribe<CatalogResult>() {
                                        @Override
                                        public void subscribe(ObservableEmitter<CatalogResult> emitter) throws Exception {
                                            DirCache.deleteBook(bookId);
                                            emitter.onComplete();
                                        }
                                    });
                                }
                            }
                            List<Chapter> chapters = new ArrayList<>();

                            JSONArray jsonArray = JsonUtils.optJSONArray(jsonData, "catalog");
                            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = JsonUtils.optArrayObject(jsonArray, i);
                                Chapter directory = ApiParser.parseChapter(jsonObject1);
                                chapters.add(directory);
                            }

                            // 合并完整本地数据和网络部分数据

                            if(localCatalog ==null ){ //如果本地数据不存在则直接存储
                                // Without a cache, the merge starts from an empty catalog stamped
                                // with the server's time.
                                localCatalog = Catalog.create(bookId,update_time,null,chapterCounts);
                            }
                            localCatalog.setChapterCounts(chapterCounts);
                            // Example: the cache holds sorts 1-20 and the response holds 21-30, so
                            // the merged list is 1-30 in sort order. The count is refreshed from
                            // the response first.
                            List<Chapter> mergedDatas = mergeChapters(localCatalog.getData(),chapters);
                            localCatalog.setData(mergedDatas);

                            // If the merged list still has a gap inside the window, the cache is
                            // discarded and the full request rebuilds it.
                            if(!isRangeLoaded(localCatalog,index,limit)){ //合并之后仍然没有目标范围的章节
                                // 删除目录，结束
                                return Observable.create(new ObservableOnSubscribe<CatalogResult>(){
                                    @Override
                                    public void subscribe(ObservableEmitter<CatalogResult> emitter) throws Exception {
                                        DirCache.deleteBook(bookId);
                                        emitter.onComplete();
                                    }

                                }) ;
                            }

                            // The catalog and the record both get the server's update time here;
                            // the local step compares exactly these two values on the next call.
                            localCatalog.setLast_updatetime(update_time);
                            DirCache.saveCatalog(bookId,localCatalog);

                            if (record == null) {
                                record = BookReadRecord.create(bookId,update_time, -1);
                            }
                            record.setUpdate_time(update_time);
                            GlobalApp.getInstance().getDataManager().updateCacheBook(record);
                            final Catalog finalCatalog = localCatalog;
                            return Observable.create(new ObservableOnSubscribe<CatalogResult>(){
                                @Override
                                public void subscribe(ObservableEmitter<CatalogResult> emitter) throws Exception {
                                    emitter.onNext(CatalogResult.success(bookId,finalCatalog));
                                }

                            }) ;
                        } else {
                            // 服务器错误
                            return Observable.create(new ObservableOnSubscribe<CatalogResult>() {
                                @Override
                                public void subscribe(ObservableEmitter<CatalogResult> emitter) throws Exception {
                                    emitter.onNext(CatalogResult.failed(bookId, errorNo));
                                }
                            });
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())  ;


        // 加载完整目录
        JSONObject param2 = JsonUtils.newJsonObject();
        // The full request uses index 0 and num -1. Every branch of its response handling emits a
        // result, so it is the fallback that ends the chain.
        JsonUtils.putValue(param2,"wid",bookId);
        JsonUtils.putValue(param2,"index",0);
        JsonUtils.putValue(param2,"num",-1);

        Map<String,String> net2Params = ApiClient.buildRequestParams("/index/work/catalog", ApiClient.base64Json(param2));
        Observable<CatalogResult> net2Observable = ApiClient.getAppApi().request("/index/work/catalog", net2Params)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<CatalogResult>>() {
                    @Override
                    public Observable<CatalogResult> apply(String result) throws Exception {

                            JSONObject jsonObject = JsonUtils.parseObject(result);

                            final String errorNo = JsonUtils.optString(jsonObject, "ServerNo");

                            if ("SN000".equals(errorNo)) {
                                JSONObject jsonData = JsonUtils.optJSONObject(jsonObject, "ResultData");
                                int chapterCounts = JsonUtils.optInt(jsonData, "count");

                                // 网络返回错误
                                if (chapterCounts == 0) {
                                    final String msg = JsonUtils.optString(jsonData, "msg");
                                    return Observable.create(new ObservableOnSubscribe<CatalogResult>() {
                                        @Override
                                        public void subscribe(ObservableEmitter<CatalogResult> emitter) throws Exception {
                                            emitter.onNext(CatalogResult.noDirectory(bookId, msg));
                                        }
                                    });
                                }
                                int update_time = JsonUtils.optInt(jsonData, "update_time");
                                BookReadRecord record = GlobalApp.getInstance().getDataManager().getCacheBook(bookId);
                                // 记录完整目录

                                if (record == null) {
                                    // A new record gets only the book id here and the update time
                                    // below.
                                    record = new BookReadRecord();
                                    record.setBookId(bookId);
                                }
                                List<Chapter> chapters = new ArrayList<>();

                                JSONArray jsonArray = JsonUtils.optJSONArray(jsonData, "catalog");
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    JSONObject jsonObject1 = JsonUtils.optArrayObject(jsonArray, i);
                                    Chapter directory = ApiParser.parseChapter(jsonObject1);
                                    chapters.add(directory);
                                }
                                // These chapters are sorted here because this path has no merge
                                // step to order them before saving.
                                sortChapters(chapters); //先排序

                                // The fresh catalog replaces any cached one outright; nothing is
                                // merged on this path.
                                Catalog catalog = Catalog.create(bookId,update_time,chapters,chapterCounts);
                                DirCache.saveCatalog(bookId, catalog);

                                record.setUpdate_time(update_time);
                                GlobalApp.getInstance().getDataManager().updateCacheBook(record);
                                final Catalog finalCatalog = catalog;
                                return Observable.create(new ObservableOnSubscribe<CatalogResult>(){
                                    @Override
                                    public void subscribe(ObservableEmitter<CatalogResult>  emitter) throws Exception {
                                        emitter.onNext(CatalogResult.success(bookId,finalCatalog));
                                    }

                                }) ;
                            } else {
                                // 服务器错误
                                MobclickAgent.onEvent(GlobalApp.getInstance(), "umevt_dir_failed", errorNo + "");

                                // The analytics event above records the ServerNo, and the failed
                                // result then ends the chain.
                                return Observable.create(new ObservableOnSubscribe<CatalogResult>(){
                                    @Override
                                    public void subscribe(ObservableEmitter<CatalogResult> emitter) throws Exception {
                                        emitter.onNext(CatalogResult.failed(bookId, errorNo));
                                    }
                                }) ;
                            }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
        // firstElement keeps the first result from whichever source emits. Exceptions from any
        // source, such as network or JSON errors, go to errConsumer instead.
        return     Observable.concat(localObservable,net1Observable,net2Observable).firstElement().toObservable().subscribe(resultConsumer,errConsumer);
    }

    /**
     * Sorts in place by ascending sort. Null or empty lists are left untouched.
     */
    public static void sortChapters(List<Chapter> chapters) {

        if (chapters == null || chapters.isEmpty()) {
            return;
        }

       Collections.sort(chapters, new Comparator<Chapter>() {
           @Override
           public int compare(Chapter o1, Chapter o2) {
               if(o1.sort > o2.sort){
                   return 1;
               }else if(o1.sort < o2.sort){
                   return -1;
               }
               return 0;
           }
       });
    }

    /**
     * Entries in newChapters that equal a cached entry (by Chapter.equals) are removed, then all
     * cached entries are appended, so cached entries win on overlap. The result is sorted by sort
     * and returned as a new list. newChapters itself is changed, and it must not be null because
     * it is sorted.
     */
    public static List<Chapter> mergeChapters(List<Chapter> chapters, List<Chapter> newChapters) {
         List<Chapter> resultList = new ArrayList<>();
        if (newChapters != null && chapters != null && !chapters.isEmpty()) {
            newChapters.removeAll(chapters);
            newChapters.addAll(chapters);
        }
         Collections.sort(newChapters, new Comparator<Chapter>() {
             @Override
             public int compare(Chapter o1, Chapter o2) {
                 if(o1.sort > o2.sort){
                     return 1;
                 }else if(o1.sort < o2.sort){
                     return -1;
                 }
                 return 0;
             }
         });
         resultList.addAll(newChapters);
         return resultList;
    }

    /**
     * Checks that the sorted chapters hold a consecutive run starting at the zero-based index,
     * where a chapter's position is sort - 1.
     */
    public static boolean isRangeLoaded(Catalog d, int index,int num) {

        if (d == null || d.chapterCounts<=0 || d.isEmpty())
        {
            return false;
        }


        if( index < 0){
            index = 0;
        }

        // The window size is clipped to the catalog end. Example: 100 chapters, index 98 and num 5
        // give min(100,103)-98 = 2, so sorts 99 and 100 must be present. With num -1 the value is
        // at most -1, and only a full catalog passes.
        int limit = Math.min(d.chapterCounts,index+num)-index;

        if(limit <=0){
            return d.isFullDirLoaded();
        }

        // A sorted copy is used so the stored list's order is left as it is.
        ArrayList<Chapter> datas = new ArrayList<>(d.getData());
        sortChapters(datas);

        //目录开始索引不一定是0.
        boolean isStartInRange = false;
        Chapter temp = null;
        for (int i = 0; i < datas.size(); i++) {
            temp = datas.get(i);
            // Example: index 10 with limit 3 needs sorts 11, 12 and 13 in a row. Each match
            // advances index and lowers limit.
            if((temp.sort - 1) == index){ // 起始索引从0开始（temp.sort从1开始）
                isStartInRange = true;
            }

            if(isStartInRange){
                if((temp.sort - 1) == index && limit >0){
                    index++;
                    limit--;
                }else{
                    break;
                }
            }
        }
        // Returns false when the start chapter is missing or the run stopped before covering the
        // window.
        if(!isStartInRange || limit >0)
        {
            return false;
        }
        return true;
    }


}
