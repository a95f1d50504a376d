/*
 * Holds the database it is created with, so that clearAll can wipe every table in one call.
 */
package com.galnodor.data.db.dao;

import androidx.room.Dao;

import com.galnodor.data.db.AppRoomDatabase;

/**
 * Work on the whole local database.
 */
@Dao
public abstract class AppDao {

    private final AppRoomDatabase database;

    public AppDao(AppRoomDatabase database) {
        this.database = database;
    }

    /** Deletes every row of every table (cards and stored config), e.g. on logout. */
    public void clearAll() {
        database.clearAllTables();
    }
}
