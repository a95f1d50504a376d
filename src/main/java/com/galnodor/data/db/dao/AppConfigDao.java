/*
 * Reads, clears and inserts app_config rows. insert always adds a row, so keeping a single row
 * takes a deleteAll first.
 */
package com.galnodor.data.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.galnodor.data.db.models.AppConfig;

@Dao
public interface AppConfigDao {

    /** The stored config, or null when none is stored. */
    @Query("SELECT * FROM app_config LIMIT 1")
    AppConfig getConfig();

    @Query("DELETE FROM app_config")
    void deleteAll();

    @Insert
    void insert(AppConfig config);
}
