/*
 * Room database holding the card and app_config tables, with their DAOs. getInstance keeps one
 * database per application context and builds a new one when that context changes. Main-thread
 * queries are allowed, so DAO calls block whichever thread makes them.
 */
package com.galnodor.data.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.galnodor.data.db.dao.AppConfigDao;
import com.galnodor.data.db.dao.AppDao;
import com.galnodor.data.db.dao.CardDao;
import com.galnodor.data.db.models.AppConfig;
import com.galnodor.data.db.models.Card;

/**
 * The app's local database: saved cards and the stored config. The screens query it on the main
 * thread.
 */
@Database(entities = {Card.class, AppConfig.class}, version = 1, exportSchema = false)
public abstract class AppRoomDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "carvip.db";

    private static AppRoomDatabase instance;
    private static Context instanceContext;

    public abstract CardDao cardDao();

    public abstract AppConfigDao appConfigDao();

    public abstract AppDao getAppDao();

    /**
     * The one database of the running application (a new Application, as each Robolectric test
     * has, gets its own).
     */
    public static synchronized AppRoomDatabase getInstance(Context context) {
        // Using the application context keeps the static field from holding on to an activity.
        Context appContext = context.getApplicationContext();
        // Compared by identity: the same application context reuses the database, while a
        // different one rebuilds it on the same file name.
        if (instance == null || instanceContext != appContext) {
            instance = Room.databaseBuilder(appContext, AppRoomDatabase.class, DATABASE_NAME)
                    .allowMainThreadQueries()
                    .build();
            instanceContext = appContext;
        }
        return instance;
    }
}
