/*
 * Wraps a Context so that asking for a database file's path also creates the folder that will hold
 * it, before SQLite tries to open the file there.
 */
package com.pelsatra.reader.database;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/** The context the app's SQLite helpers open their files through: the app's database folder, made when missing. */
public class DatabaseContext extends ContextWrapper {

    public DatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        File file = super.getDatabasePath(name);
        File dir = file.getParentFile();
        // A null parent is skipped, and an existing folder skips mkdirs, so a repeat open costs
        // only one exists check.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return file;
    }
}
