/*
 * Opens the app's SQLite store and has each table class build its table, rebuilding all three from
 * scratch whenever the schema version rises.
 */
package com.melraro.android.mcu.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MCUDataBaseHelper extends SQLiteOpenHelper {
    private static final String name="mcu_db";

    public MCUDataBaseHelper(Context context) {
        // The saved version in the file is compared with 11: no file runs onCreate, and a lower
        // saved version runs onUpgrade.
        super(context, name, null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        PUGroup.createTable(sqLiteDatabase);
        PUCamera.createTable(sqLiteDatabase);
        PUDevice.createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrades keep no rows: each table is dropped, with if exists so a missing table does not
        // fail, then created empty again.
        sqLiteDatabase.execSQL("drop table if exists "+PUCamera.TABLE_NAME);
        sqLiteDatabase.execSQL("drop table if exists "+PUGroup.TABLE_NAME);
        sqLiteDatabase.execSQL("drop table if exists "+PUDevice.TABLE_NAME);

        PUGroup.createTable(sqLiteDatabase);
        PUCamera.createTable(sqLiteDatabase);
        PUDevice.createTable(sqLiteDatabase);
    }
}
