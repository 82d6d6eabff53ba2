/*
 * Reads and writes a book's cache under CachePaths.getBookCacheDir()/<bookId>. dir.info holds the
 * catalog as Gson JSON, <chapterId> holds a raw chapter, and <chapterId>.d holds the processed
 * text. A raw chapter is turned into a processed one the first time loadChapterContent reads it.
 * Both writers write a temporary file and then rename it onto the final path.
 */
package com.pelsatra.reader.catalog;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelsatra.reader.read.loader.ContentDecoder;
import com.pelsatra.reader.util.CachePaths;
import com.pelsatra.reader.util.FileHelper;

import java.io.File;
import java.io.IOException;

public class DirCache {
    // 删除书籍缓存
    public static void deleteBook(String bookid) {
        // Removes the whole book folder, so the catalog, raw chapters and processed chapters go
        // together.
        FileHelper.deleteRecursive(new File(bookDir(bookid)));
    }
    // 删除章节缓存
    public static void deleteChapter(String bookid, String chapterid) {
        if (TextUtils.isEmpty(chapterid) || TextUtils.isEmpty(bookid) )
            return;
        File file = new File(chapterFile(bookid, chapterid));
        FileHelper.deleteRecursive(file);
    }

    // 删除目录信息
    public static void deleteDirInfo(String bookid) {
        if (TextUtils.isEmpty(bookid)) {
            return;
        }
        File file = new File(dirInfoPath(bookid));
        FileHelper.deleteRecursive(file);
    }


    // 从缓存中获取目录
    public static Catalog loadCatalog(String bookid) {
        // Returns null when dir.info is absent or can't be read or parsed, which callers treat as
        // "no cache".
        String path = dirInfoPath(bookid);
        if (FileHelper.fileExists(path)) {
            try {
                String json = FileHelper.readText(path, "utf-8");
                return new Gson().fromJson(json, Catalog.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    //保存目录信息
    public static boolean saveCatalog(String bookid, Catalog directories) {
        // An empty catalog is refused and reported as false.
        if (TextUtils.isEmpty(bookid) || directories == null || directories.isEmpty())
            return false;

        // The temp name is the dir.info path plus "_<bookId>_dir", next to the final file; asKey
        // returns the id unchanged.
        String saveTempPath = dirInfoPath(bookid) + "_" + asKey(bookid)  + "_dir";
        try {
            FileHelper.writeBytes(saveTempPath, new Gson().toJson(directories).getBytes("utf-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returns true once the temp file exists and has been passed to renameFile.
        if (FileHelper.fileExists(saveTempPath)) {
            FileHelper.renameFile(saveTempPath, dirInfoPath(bookid));
            return true;
        }
        return false;

    }

    /**
     * 章节是否有缓存（加工后或原始内容）
     */
    public static boolean hasChapter(String bookid, String chapterid) {
        return FileHelper.fileExists(chapterFile(bookid, chapterid)) || FileHelper.fileExists(rawChapterPath(bookid,chapterid));
    }

    /**
     * 读取章节正文，原始缓存会先加工并保存
     */
    public static String loadChapterContent(String bookid, String chapterId) {
        // Returns "" for a missing id or when neither chapter file is present.
        if (TextUtils.isEmpty(bookid) || TextUtils.isEmpty(chapterId)  || !hasChapter(bookid, chapterId) ) {
            return  "";
        }
        // A processed .d file is returned as it is; only raw files go through decoding.
        if(FileHelper.fileExists(chapterFile(bookid,chapterId))){
            return  FileHelper.readText(chapterFile(bookid,chapterId), "utf-8");
        }
        //原始缓存内容
        String source = FileHelper.readText(rawChapterPath(bookid,chapterId), "utf-8");

        if(TextUtils.isEmpty(source)){
            return  "";
        }
        //加工缓存内容
        source = ContentDecoder.decode(source);
        source = ContentDecoder.normalize(source);
        String[] lines = source.split("\n");
        StringBuilder chapterContentBuilder = new StringBuilder();
        for (String line : lines) {
            // Each line gets two full-width spaces (U+3000) as a paragraph indent and ends with a
            // newline. For example, "A\nB" becomes two indented lines, each followed by "\n".
            chapterContentBuilder.append("　　").append(line).append("\n");
        }
        //加工后内容
        source = chapterContentBuilder.toString();
        //保存加工后内容
        if (saveChapter(bookid,chapterId,source)) {
            //删除原始内容
            FileHelper.deleteFile(rawChapterPath(bookid,chapterId));
        }

        // The raw file was deleted above only if the save succeeded, so a failed save leaves it to
        // be processed on the next read. The processed text is returned either way.
        return  source;

    }

    /*
       获取章节正文数据
     */
    public static String readChapterText(String bookid, String chapterId) {

        if (TextUtils.isEmpty(bookid) || TextUtils.isEmpty(chapterId) || !hasChapter(bookid, chapterId))
            return "";

        // Reads only the .d file. Unlike loadChapterContent, a chapter that exists only in raw
        // form isn't processed here.
        String content = FileHelper.readText(chapterFile(bookid, chapterId), "utf-8");
        return content;

    }
    /*
      保持加工后正文
    */
    public static boolean saveChapter(String bookid, String chapterid, String content) {

        if (TextUtils.isEmpty(content))
            return false;

        String path = chapterFile(bookid, chapterid);

        // The timestamp suffix gives each save its own temp file next to the chapter file.
        String tp = path + "_t" + System.currentTimeMillis();
        String filePath = bookDir(bookid);

        // The book folder must exist before the temp file can be written into it.
        FileHelper.ensureDir(filePath);

        try {
            FileHelper.writeBytes(tp, content.getBytes("utf-8"));

            if (FileHelper.fileExists(tp)) {

                FileHelper.renameFile(tp, path);
            }
            // writeBytes swallows its own failures, so success is the chapter file being there.
            return FileHelper.fileExists(path);
        } catch (IOException e) {

            e.printStackTrace();

        }
        return false;

    }


    public static String bookDir(String bookId) {
        return CachePaths.getBookCacheDir() + "/" + bookId;
    }

    public static String chapterFile(String bookid, String chapterid) {
        String fp = CachePaths.getBookCacheDir() + "/" + bookid + "/" + chapterid+".d";
        return fp;
    }

    public static String rawChapterPath(String bookid, String chapterid) {
        String fp = CachePaths.getBookCacheDir() + "/" + bookid + "/" + chapterid;
        return fp;
    }

    public static String dirInfoPath(String bookId) {
        return bookDir(bookId) + "/dir.info";
    }

    private static String asKey(String str) {
        return str;
    }
}
