package com.snappydb;

import android.content.Context;

import java.io.File;

/** Stand-in for SnappyDB's factory (see DB): opens a named store in the app's files folder. */
public class DBFactory {
    public static DB open(Context context, String dbName) throws SnappydbException {
        return new DB(new File(context.getFilesDir(), dbName));
    }
}
