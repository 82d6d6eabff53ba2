/*
 * Copies the bundled books out of the app's "book" asset folder into the book cache and, if asked,
 * onto the shelf database. Each subfolder of "book" is one book, and its folder name is used as
 * the book id for DirCache paths. info.json is parsed into a Book, and dir.info is copied as the
 * cached catalog and recorded through the data manager. Every other file is copied as a raw
 * chapter, which DirCache.loadChapterContent processes later. An I/O failure on one folder skips
 * only the rest of that folder.
 */
package com.pelsatra.reader.catalog;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelsatra.reader.common.GlobalApp;
import com.pelsatra.reader.database.BookReadRecord;
import com.pelsatra.reader.database.DatabaseManager;
import com.pelsatra.reader.entity.Book;
import com.pelsatra.reader.util.FileHelper;
import com.pelsatra.reader.util.AppLog;
import com.pelsatra.reader.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetBookImporter {

    /**
     * 导入内置图书
     */
    public static boolean importAssetBooks(Context context, boolean updateShelf) {

        AssetManager assetManager = context.getAssets();
        List<String> dirs = new ArrayList<>();

        try {
            // If listing fails, dirs stays empty and the method returns false without copying
            // anything.
            dirs.addAll(Arrays.asList(assetManager.list("book"))) ;
        } catch (IOException e) {
            e.printStackTrace();
        }

        List<Book> books = new ArrayList<>();
        for (String dir : dirs) {

            try {
                List<String> files = new ArrayList<>(Arrays.asList(assetManager.list("book/" + dir)));
                // These defaults are kept when the folder has no info.json or its JSON can't be
                // parsed. The cache record then gets parent sort -1 and update time 0.
                int parentSortid = -1;
                long updateTime = 0;
                if (files.contains("info.json")) {
                    String infoJson = FileHelper.readAsset(context, "book/" + dir + "/info.json");
                    Book book;
                    try {
                        book = new Book();

                        JSONObject jsonObject = new JSONObject(infoJson);
                        book.id = JsonUtils.optInt(jsonObject,"id");
                        book.cover = JsonUtils.optString(jsonObject,"cover");
                        book.title = JsonUtils.optString(jsonObject,"title");
                        book.author = JsonUtils.optString(jsonObject,"author");
                        book.desc = JsonUtils.optString(jsonObject,"desc");
                        book.isfinish = JsonUtils.optInt(jsonObject,"isfinish");
                        book.sort = JsonUtils.optString(jsonObject,"sort");
                        book.counts = JsonUtils.optInt(jsonObject,"counts");
                        book.sort = JsonUtils.optString(jsonObject,"sort");
                        book.wordCount = JsonUtils.optInt(jsonObject,"wordCount");
                        book.recId = JsonUtils.optString(jsonObject,"recId");
                        book.from = JsonUtils.optInt(jsonObject,"from");
                        book.update = 2;

                        parentSortid = JsonUtils.optInt(jsonObject,"parent_sortid");
                        book.parent_sortid = parentSortid;
                        updateTime = JsonUtils.optInt(jsonObject,"last_time");

                        AppLog.logInfo("PackUtil#"+book);

                        books.add(book);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
                // This block must run after the info.json block, because the cache record reuses
                // the update time and parent sort id parsed there.
                if (files.contains("dir.info")) {
                    String dirInfoPath = DirCache.dirInfoPath(dir);
                    FileHelper.copyAssetToFile(context, "book/" + dir + "/dir.info", dirInfoPath);
                    BookReadRecord record = BookReadRecord.create(dir,updateTime,parentSortid);

                    GlobalApp.getInstance().getDataManager().saveCacheBook(record);
                }
                // Once the two metadata names are removed, only chapter files remain. Each is
                // copied under its asset name, which serves as the chapter id.
                files.remove("info.json");
                files.remove("dir.info");

                for (String file : files) {
                    FileHelper.copyAssetToFile(context, "book/" + dir + "/"+ file, DirCache.rawChapterPath(dir, file));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        if (!books.isEmpty() && updateShelf) {
            DatabaseManager.getShelfDatabase().saveBooks(books);
            return true;
        }

        return false;


    }
}
