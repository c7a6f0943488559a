/*
 * Creates the app's SQLite file with two tables, contact and contact_number, and exposes their
 * table and column names as constants for Dao. Both tables start with the same three columns from
 * getStringBuilder (idx, insert_time, update_time), followed by their own columns. Dao's
 * positional inserts depend on that exact column order.
 */
package ks.yang.secondsim.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite 를 쉽게 사용하도록 도와주는 클래스
 */
public class DB extends SQLiteOpenHelper {

    public final static String FILE_NAME = "secondSim_v1.0.db";
    public final static int VERSION = 1;

    /**
     * Integer encoding for true and false, since SQLite has no boolean column type.
     */
    public final static int IS_FALSE = 0;
    public final static int IS_TRUE = 1;

    /**
     * These values equal the platform ContactsContract phone types for home, mobile and work.
     */
    public static final int TYPE_HOME = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_WORK = 3;

    // table names.
    public static final String TABLE_CONTACT = "contact";
    public static final String TABLE_CONTACT_NUMBER = "contact_number";

    // column names.
    public static final String COLUMN_IDX = "idx";
    public static final String COLUMN_INSERT_TIME = "insert_time";
    public static final String COLUMN_UPDATE_TIME = "update_time";

    public static final String COLUMN_CONTACT__NAME = "name";
    public static final String COLUMN_CONTACT_NUMBER__CONTACT_IDX = "contact_idx";
    public static final String COLUMN_CONTACT_NUMBER__NAME = "name";
    public static final String COLUMN_CONTACT_NUMBER__NUMBER = "number";
    public static final String COLUMN_CONTACT_NUMBER__TYPE = "type";
    public static final String COLUMN_CONTACT_NUMBER__FAVORITE = "favorite";

    public DB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);// 원하는 DB파일명을 지정한다.
        Log.e("DB", "DB name : " + name + ", version : " + version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // 각각의 테이블을 생성한다.
        createContactTable(sqLiteDatabase);
        createContactNumberTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns an unfinished CREATE TABLE statement that ends with a comma, so the caller must
     * append at least one column and the closing parenthesis before running it. AUTOINCREMENT
     * keeps SQLite from reusing the idx of a deleted row.
     */
    private StringBuilder getStringBuilder(String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE " + tableName);
        sb.append("(idx INTEGER NOT NULL");
        sb.append(" CONSTRAINT USER_PK PRIMARY KEY");
        sb.append(" AUTOINCREMENT,");
        sb.append(COLUMN_INSERT_TIME + " integer,");
        sb.append(COLUMN_UPDATE_TIME + " integer,");
        return sb;
    }

    private void createContactTable(SQLiteDatabase sqLiteDatabase) {// 연락처 테이블 생성.
        StringBuilder sb = getStringBuilder(TABLE_CONTACT);
        sb.append(COLUMN_CONTACT__NAME + " text)");
        sqLiteDatabase.execSQL(sb.toString());
    }

    private void createContactNumberTable(SQLiteDatabase sqLiteDatabase) {// 연락처 번호 테이블 생성.
        StringBuilder sb = getStringBuilder(TABLE_CONTACT_NUMBER);
        // Column order here (contact_idx, name, number, type, favorite) is the order in which
        // Dao.insertContactNumber binds its values.
        sb.append(COLUMN_CONTACT_NUMBER__CONTACT_IDX + " integer,");
        sb.append(COLUMN_CONTACT_NUMBER__NAME + " text,");
        sb.append(COLUMN_CONTACT_NUMBER__NUMBER + " text,");
        sb.append(COLUMN_CONTACT_NUMBER__TYPE + " integer,");
        sb.append(COLUMN_CONTACT_NUMBER__FAVORITE + " integer)");
        sqLiteDatabase.execSQL(sb.toString());
    }
}
