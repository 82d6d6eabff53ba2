/*
 * Hands out the shelf, record and search helpers by string key. Each is created on first request
 * from the application instance and cached in a static map until closeAll closes every cached
 * helper and empties the map.
 */
package com.pelsatra.reader.database;

import android.database.sqlite.SQLiteOpenHelper;

import com.pelsatra.reader.common.GlobalApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatabaseManager {

    private static Map<String, SQLiteOpenHelper> helpers = new HashMap<String, SQLiteOpenHelper>();

    /**
     * An unrecognized name matches no branch, so helper stays null, null is returned and nothing
     * is stored in the map.
     */
    private static <T extends SQLiteOpenHelper> T getHelper(String name){
        T helper = (T) helpers.get(name);
        if( helper == null ){
            if( "shelf".equals(name) ){
                helper = (T) ShelfDatabase.getInstance(GlobalApp.getInstance());
            }
            else if( "record".equals(name) ){
                helper = (T) RecordDatabase.getInstance(GlobalApp.getInstance());
            }
            else if( "search".equals(name) ){
                helper = (T) SearchDatabase.getInstance(GlobalApp.getInstance());
            }

            if( helper != null ){
                helpers.put(name, helper);
            }
        }
        return helper;
    }

    public static ShelfDatabase getShelfDatabase(){
        return (ShelfDatabase) getHelper("shelf");
    }

    public static RecordDatabase getRecordDatabase(){
        return (RecordDatabase) getHelper("record");
    }

    public static SearchDatabase getSearchDatabase(){
        return (SearchDatabase) getHelper("search");
    }

    /**
     * Each close is wrapped, so one failing helper does not stop the rest. Clearing afterwards
     * makes the next getter call go back through getInstance.
     */
    public static void closeAll(){
        Iterator<String> keys = helpers.keySet().iterator();
        while( keys.hasNext() ){
            String key = keys.next();
            SQLiteOpenHelper helper = helpers.get(key);
            if( helper != null ){
                try {
                    helper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        helpers.clear();
    }
}
