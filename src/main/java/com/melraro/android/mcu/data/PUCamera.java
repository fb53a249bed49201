/*
 * Names the camera table's columns and builds it with one CREATE statement run on a fresh or
 * upgraded database. The group and parent columns borrow PUGroup's names, so a camera row and a
 * group row use the same column names for those links.
 */
package com.melraro.android.mcu.data;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class PUCamera implements BaseColumns {

    public static String COL_CAMERA_PUID="puid";
    public static String COL_CAMERA_IDX="camera_idx";

    public static final String COL_CAMERA_NAME="name";
    public static final String COL_CAMERA_DESC="desc";
    public static final String COL_CAMERA_LNG="lng";
    public static final String COL_CAMERA_LAT="lat";

    /**
     * These final copies are read when this class loads, so reassigning PUGroup's non-final fields
     * later does not change them.
     */
    public static final String COL_PARENT_NODE_ID = PUGroup.COL_PARENT_NODE_ID;
    public static final String COL_GROUP_ID = PUGroup.COL_GROUP_ID;

    public static String COL_ONLINE="online";

    public static final String TABLE_NAME = "pu_camera";

    public static void createTable(SQLiteDatabase db){
        // Placeholders match arguments by position: the first takes the table name and the next
        // ten take the columns as listed, so a new column needs a type clause and an argument at
        // the same spot.
        db.execSQL(String.format(
                "CREATE TABLE %s(" +
                        "%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s VARCHAR(48) ," +
                        "%s VARCHAR(48) ," +
                        "%s VARCHAR(48) ," +
                        "%s float ," +
                        "%s float ," +
                        "%s INTEGER ," +
                        "%s INTEGER ," +
                        "%s INTEGER ," +
                        "%s tinyint(1) default 0" +
                        ")",
                TABLE_NAME,
                _ID,
                COL_CAMERA_PUID,
                COL_CAMERA_NAME,
                COL_CAMERA_DESC,
                COL_CAMERA_LNG,
                COL_CAMERA_LAT,
                COL_CAMERA_IDX,
                COL_PARENT_NODE_ID,
                COL_GROUP_ID,
                COL_ONLINE
        ));
    }

}
