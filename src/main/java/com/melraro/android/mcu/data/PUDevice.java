/*
 * Names the device table's columns and creates it; the columns are the camera table's without the
 * camera index and the group and parent links.
 */
package com.melraro.android.mcu.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class PUDevice implements BaseColumns {

    public static final String COL_PUID = "puid";

    public static final String COL_DEVICE_NAME="name";
    public static final String COL_DEVICE_DESC="desc";
    public static final String COL_DEVICE_LNG="lng";
    public static final String COL_DEVICE_LAT="lat";

    public static final String COL_ONLINE="online";

    public static final String TABLE_NAME = "pu_device";

    public static void createTable(SQLiteDatabase db){
        // Under SQLite's type affinity VARCHAR(48) is kept as text with no length limit, float as
        // real and tinyint(1) as integer; online is 0 when an insert leaves it out.
        db.execSQL(String.format(
                "CREATE TABLE %s(" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s VARCHAR(48) ," +
                        "%s VARCHAR(48) ," +
                        "%s VARCHAR(48) ," +
                        "%s float ," +
                        "%s float ," +
                        "%s tinyint(1) default 0" +
                        ")",
                TABLE_NAME,
                _ID,
                COL_PUID,
                COL_DEVICE_NAME,
                COL_DEVICE_DESC,
                COL_DEVICE_LNG,
                COL_DEVICE_LAT,
                COL_ONLINE
        ));
    }

}
