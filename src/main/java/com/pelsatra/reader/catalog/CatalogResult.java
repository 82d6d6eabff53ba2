/*
 * Outcome of a catalog load passed to CatalogLoader's callers: a status, the book id, an optional
 * message and, on success, the catalog. Results are built by the three static factories, and the
 * setters can change fields afterwards.
 */
package com.pelsatra.reader.catalog;

import com.pelsatra.reader.read.page2.Chapter;

import java.util.List;

public class CatalogResult {
    private Status status ;

    public Catalog getCatalog() {
        return catalog;
    }

    public CatalogResult setCatalog(Catalog catalog) {
        this.catalog = catalog;
        return this;
    }

    private Catalog catalog = null;
    private  String message ;

    /**
     * success carries a catalog. failed puts a server code or error text in message. no_directory
     * puts the server's msg for a book whose count came back zero.
     */
    public enum Status{
        success,
        failed,
        no_directory

    }



    public Status getStatus() {
        return status;
    }

    public CatalogResult setStatus(Status status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public CatalogResult setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getBookId() {
        return bookId;
    }

    public CatalogResult setBookId(String bookId) {
        this.bookId = bookId;
        return this;
    }

    private String bookId ;

    public static CatalogResult success(String bookid,Catalog catalog){
        CatalogResult result = new CatalogResult();
        // A null or empty catalog becomes a failed result with an error message, so this factory
        // only returns success together with chapters.
        if(catalog == null || catalog.isEmpty()){
            return failed(bookid,"参数错误：目录为空");
        }
        result.bookId = bookid;
        result.status = Status.success;
        result.message = null;
        result.catalog = catalog;

        return  result;
    }

    public static CatalogResult failed(String bookid,String msg){
        CatalogResult result = new CatalogResult();
        result.bookId = bookid;
        result.status = Status.failed;
        result.message = msg;
        return  result;
    }

    public static CatalogResult noDirectory(String bookid,String msg){
        CatalogResult result = new CatalogResult();
        result.bookId = bookid;
        result.status = Status.no_directory;
        result.message = msg;
        return  result;
    }

    /**
     * The catalog is checked again because setStatus and setCatalog can change a result after it
     * was built.
     */
    public boolean isSuccess() {
        return status == Status.success && catalog != null && !catalog.isEmpty();
    }

    /**
     * Returns null, not an empty list, for any result that isn't a success.
     */
    public List<Chapter> getChapters(){
        if(isSuccess()){
            return catalog.getData();
        }
        return null;
    }
}
