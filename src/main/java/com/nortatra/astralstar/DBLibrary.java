package com.nortatra.astralstar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The symbol libraries (tables library, symbol and symboldes). The database ships as the asset
 * "programdb", which SplashScreen copies over this helper's file.
 */
public class DBLibrary extends SQLiteOpenHelper {

    public DBLibrary(Context context) {
        super(context, "programdb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables come with the copied asset.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A new app version copies the asset again.
    }
}
