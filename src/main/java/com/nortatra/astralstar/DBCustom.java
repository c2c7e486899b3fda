package com.nortatra.astralstar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's presets (tables cusprogram and cuselement). The database ships as the asset
 * "customdb", which SplashScreen copies when the app has none yet.
 */
public class DBCustom extends SQLiteOpenHelper {

    public DBCustom(Context context) {
        super(context, "customdb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables come with the copied asset.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only one.
    }
}
