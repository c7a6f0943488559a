/*
 * Reads and writes the contact and contact_number tables in the SQLite file that DB creates. Query
 * methods return open cursors, and makeContactDto and makeContactNumberDto turn the current cursor
 * row into a Dto. Inserts and updates build SQL with ? placeholders and a matching Object array,
 * while deletes put the int idx straight into the SQL text. Every write goes through execSQLWrite,
 * which reopens the connection when needed and, when automatic backup is on, marks that there is
 * data to back up. A single conn field is shared: each query replaces it with the readable
 * database, and writes reuse whatever it holds.
 */
package ks.yang.secondsim.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;

import ks.yang.secondsim.GlobalApplication;

/**
 * SQLite 사용을 도와주는 Data Access Object
 */
public class Dao {
    // SQLite 를 쉽게 사용할 수 있도록 도와주는
    private DB db;
    /**
     * Shared by reads and writes; each query method replaces it, and execSQLWrite opens a writable
     * one only when it is null or closed.
     */
    private SQLiteDatabase conn;// Database 와 연결된 객체.

    /**
     * Only builds the helper; the file is created or opened later, when a database is first
     * requested.
     */
    public Dao(Context context) {
        db = new DB(context, DB.FILE_NAME, null, DB.VERSION);
    }

    // DB 에 쓰기 위한 Connection 객체를 받아온다.
    public boolean openWritableDatabase() {
        try {
            // On failure conn keeps its earlier value and false is returned.
            conn = db.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;

    }

    /**
     * Closes the connection and then the helper. If conn was never opened, the call throws, which
     * is caught and reported as false.
     */
    public boolean closeSQLiteDatabase() {
        try {
            conn.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;

    }

    // 쓰기.
    private void execSQLWrite(String sql) throws Exception {
        // Reopens when conn is null or closed, for example after closeSQLiteDatabase.
        if (conn != null && conn.isOpen()) {
            conn.execSQL(sql);
        } else {
            openWritableDatabase();
            conn.execSQL(sql);
        }

        // 자동 백업 사용 시 백업할 데이터가 있음을 표시. ---------------------------------------------------------
        if (GlobalApplication.getGlobalApplicationContext().getGoogleDriveManager().isAutoBackup()) {
            // Reached only after the SQL succeeded; if execSQL throws, the backup flag is not set.
            GlobalApplication.getGlobalApplicationContext().getDataManager().setHaveAutoBackUpData(true);
        }
    }

    // 쓰기.
    private void execSQLWrite(String sql, Object[] bindArgs) throws Exception {

        if (conn != null && conn.isOpen()) {
            conn.execSQL(sql, bindArgs);
        } else {
            openWritableDatabase();
            conn.execSQL(sql, bindArgs);
        }

        // 자동 백업 사용 시 백업할 데이터가 있음을 표시. ---------------------------------------------------------
        if (GlobalApplication.getGlobalApplicationContext().getGoogleDriveManager().isAutoBackup()) {
            GlobalApplication.getGlobalApplicationContext().getDataManager().setHaveAutoBackUpData(true);
        }
    }

    // 공통.

    // 조회한 결과 Table 의 필드의 값을 Dto 에 설정해주는 함수.
    public Dto setDtoData(Dto dto, Cursor rs) {
        // Fills the three columns every table shares and returns the same object, so callers cast
        // it back to the subtype they passed in. The cursor must already be on a row.
        dto.setIdx(rs.getInt(rs.getColumnIndex(DB.COLUMN_IDX)));
        dto.setInsertTime(rs.getLong(rs.getColumnIndex(DB.COLUMN_INSERT_TIME)));
        dto.setUpdateTime(rs.getLong(rs.getColumnIndex(DB.COLUMN_UPDATE_TIME)));
        return dto;
    }

    public ContactDto makeContactDto(Cursor rs) {
        ContactDto contactDto = (ContactDto) setDtoData(new ContactDto(), rs);
        contactDto.setName(rs.getString(rs.getColumnIndex(DB.COLUMN_CONTACT__NAME)));
        return contactDto;
    }

    public ContactNumberDto makeContactNumberDto(Cursor rs) {
        ContactNumberDto contactNumberDto = (ContactNumberDto) setDtoData(new ContactNumberDto(), rs);
        contactNumberDto.setContactIdx(rs.getInt(rs.getColumnIndex(DB.COLUMN_CONTACT_NUMBER__CONTACT_IDX)));
        contactNumberDto.setName(rs.getString(rs.getColumnIndex(DB.COLUMN_CONTACT_NUMBER__NAME)));
        contactNumberDto.setNumber(rs.getString(rs.getColumnIndex(DB.COLUMN_CONTACT_NUMBER__NUMBER)));
        contactNumberDto.setType(rs.getInt(rs.getColumnIndex(DB.COLUMN_CONTACT_NUMBER__TYPE)));
        contactNumberDto.setFavorite(rs.getInt(rs.getColumnIndex(DB.COLUMN_CONTACT_NUMBER__FAVORITE)));
        return contactNumberDto;
    }

    // ---------------------------------------------------------------------------------------------------------
    // 조회.
    // ---------------------------------------------------------------------------------------------------------

    public Cursor getContactCursor() {
        // Every contact row, newest idx first.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM contact");
        sb.append(" order by idx desc");

        conn = db.getReadableDatabase();
        Cursor rs = conn.rawQuery(sb.toString(), null);// 대응시켜야하는 ?가 없을 경우 rawQuery의 두번째 인자값은 null.
        return rs;
    }

    /**
     * contactIdx is an int, so it is placed straight into the SQL; rows come back in name order.
     */
    public Cursor getContactNumberCursor(int contactIdx) {
        StringBuilder sb = new StringBuilder();
        sb.append(" where contact_idx=" + contactIdx);

        String sql = "SELECT * FROM contact_number" + sb.toString();
        sql += " order by name asc";

        conn = db.getReadableDatabase();
        Cursor rs = conn.rawQuery(sql, null);// 대응시켜야하는 ?가 없을 경우 rawQuery의 두번째 인자값은 null.
        return rs;
    }

    /**
     * isNumber chooses whether the text is matched against number or name. The text is bound to
     * the ? with % on both sides, so it matches anywhere, and a % or _ in it acts as a wildcard.
     */
    public Cursor getSearchContactNumberCursor(String search, boolean isNumber) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM contact_number");
        if (isNumber) {
            sb.append(" where number like ?");
        } else {
            sb.append(" where name like ?");
        }
        sb.append(" order by name asc");
        Log.v("test", "getSearchContactNumberCursor search : " + search);
        Log.v("test", "getSearchContactNumberCursor query : " + sb.toString());

        conn = db.getReadableDatabase();// 1. 먼저 Database pointer 먼저 획득.
        Cursor rs = conn.rawQuery(sb.toString(), new String[]{"%" + search + "%"});// 검색어는 ? 에 대응시켜 전달한다.

        return rs;
    }


    // ---------------------------------------------------------------------------------------------------------
    // 가져온 조건에 대해 1개만 검색하고 싶을 때.
    // ---------------------------------------------------------------------------------------------------------

    public Cursor getLastInsertContactCursor() {
        // At most one row: the contact with the highest idx, which is the latest insert unless a
        // larger idx was given explicitly.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM contact");
        sb.append(" order by idx desc limit 1");

        conn = db.getReadableDatabase();
        Cursor rs = conn.rawQuery(sb.toString(), null);// 대응시켜야하는 ?가 없을 경우 rawQuery의 두번째 인자값은 null.
        return rs;
    }

    public Cursor getLastInsertContactNumberCursor() {
        // Same rule for contact_number.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM contact_number");

        sb.append(" order by idx desc limit 1");

        conn = db.getReadableDatabase();
        Cursor rs = conn.rawQuery(sb.toString(), null);// 대응시켜야하는 ?가 없을 경우 rawQuery의 두번째 인자값은 null.
        return rs;
    }


    // ---------------------------------------------------------------------------------------------------------
    // 삽입.
    // ---------------------------------------------------------------------------------------------------------

    private StringBuilder makeInsertStringBuilder(String tableName) {
        StringBuilder sb = new StringBuilder();
        // The first value is null so SQLite assigns idx through AUTOINCREMENT; an insert with a
        // given idx puts a ? in its place. The two ? are insert_time and update_time. The caller
        // appends one ? per remaining column, plus the closing parenthesis.
        sb.append("insert into " + tableName + " values ( null,?,?");// insert 시각, update 시각.
        return sb;
    }

    /**
     * Builds the bind array for makeInsertStringBuilder. Slots 0 and 1 hold the times, and the
     * caller fills slots 2 onward in column order. For insertContact (1 column, idx 0) the length
     * is 3: insert_time, update_time, name. A given idx takes the last slot.
     */
    public Object[] makeInsertObject(Dto dto, int queryColumnSize) {
        int valueColumnSize = 2;// 기본값 : insert 시각, update 시각
        // Only a positive idx counts as given; 0 or less leaves idx to AUTOINCREMENT.
        if (dto.getIdx() > 0) {
            valueColumnSize += 1;
        }

        // 시각 2개 + 컬럼 수, idx 가 할당된 상태이면 1 더한다.
        Object[] arr = new Object[valueColumnSize + queryColumnSize];
        arr[0] = dto.getInsertTime();
        arr[1] = dto.getUpdateTime();
        if (dto.getIdx() > 0) {
            arr[arr.length - 1] = dto.getIdx();
        }
        return arr;
    }

    /**
     * Returns true when the insert ran without an exception; any failure, including an unusable
     * connection, is printed and turned into false.
     */
    public boolean insertContact(ContactDto contactDto) {
        boolean result;

        try {
            StringBuilder q = makeInsertStringBuilder(DB.TABLE_CONTACT);
            // One column, name, after the two time placeholders: values ( null,?,?,?).
            q.append(",?)");

            Object[] arr = makeInsertObject(contactDto, 1);
            arr[2] = contactDto.getName();
            if (contactDto.getIdx() > 0) {// A given idx is the first value, in place of null.
                q.replace(q.indexOf("null"), q.indexOf("null") + 4, "?");
                // Arrays.asList writes through to arr, so rotating by one moves the idx from the
                // last slot to the first: [t1, t2, name, idx] becomes [idx, t1, t2, name],
                // matching values ( ?,?,?,?).
                Collections.rotate(Arrays.asList(arr), 1);
            }

            showQueryLog("insertContact", q, arr);
            execSQLWrite(q.toString(), arr);
            Log.e("Dao", "insertContact success");
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }


    public boolean insertContactNumber(ContactNumberDto contactNumberDto) {
        boolean result;

        try {
            StringBuilder q = makeInsertStringBuilder(DB.TABLE_CONTACT_NUMBER);
            q.append(",?");// contact_idx Column
            q.append(",?");// 이름 Column
            q.append(",?");// 번호
            q.append(",?");// 번호 종류
            q.append(",?)");// 즐겨찾기
            if (contactNumberDto.getIdx() > 0) {// idx 가 지정된 경우.
                q.replace(q.indexOf("null"), q.indexOf("null") + 4, "?");// insert 할 idx 값을 정해서 넣고 싶을 때만 null 대신 그 idx 를 넣고, 그렇지 않으면 null 로 둔다.
            }

            // Without a given idx the array has 7 slots: two times, then contact_idx, name,
            // number, type and favorite. With a given idx it has 8, with the idx in slot 7 until
            // the rotate below moves it to slot 0.
            Object[] arr = makeInsertObject(contactNumberDto, 5);
            arr[2] = contactNumberDto.getContactIdx();
            arr[3] = contactNumberDto.getName();
            arr[4] = contactNumberDto.getNumber();
            arr[5] = contactNumberDto.getType();
            arr[6] = contactNumberDto.getFavorite();
            if (contactNumberDto.getIdx() > 0) {// makeInsertObject put the idx last; it moves to the front.
                Collections.rotate(Arrays.asList(arr), 1);
            }

            showQueryLog("insertContact", q, arr);

            execSQLWrite(q.toString(), arr);
            Log.e("Dao", "insertContact success");
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    // ---------------------------------------------------------------------------------------------------------
    // 수정.
    // ---------------------------------------------------------------------------------------------------------

    private StringBuilder makeUpdateStringBuilder(String tableName) {
        StringBuilder sb = new StringBuilder();
        // update_time is always the first value set; no update touches insert_time.
        sb.append("UPDATE " + tableName + " set update_time=?");
        return sb;
    }

    /**
     * Builds [update_time, column values..., idx]: slot 0 is the new time, the last slot is the
     * idx for where idx=?, and the caller fills slots 1 to queryColumnSize. For updateContact with
     * one column this gives [update_time, name, idx].
     */
    public Object[] makeUpdateObject(Dto dto, int queryColumnSize) {
        int valueColumnSize = 1;// update 시각.

        // 마지막 값은 where 절의 idx.
        Object[] arr = new Object[valueColumnSize + queryColumnSize + 1];
        arr[0] = dto.getUpdateTime();
        arr[arr.length - 1] = dto.getIdx();
        return arr;
    }

    /**
     * Changes name and update_time of the row whose idx equals contactDto's idx. It returns true
     * whenever no exception occurs, even when no row has that idx, since execSQL reports no row
     * count.
     */
    public boolean updateContact(ContactDto contactDto) {
        boolean result;

        try {
            StringBuilder q = makeUpdateStringBuilder(DB.TABLE_CONTACT);
            q.append(" , " + DB.COLUMN_CONTACT__NAME + "=?");
            q.append(" where idx=?");

            Object[] arr = makeUpdateObject(contactDto, 1);
            arr[1] = contactDto.getName();

            showQueryLog("updateCallLog", q, arr);

            execSQLWrite(q.toString(), arr);
            Log.e("Dao", "updateCallLog success");
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public boolean updateContactNumber(ContactNumberDto contactNumberDto) {
        boolean result;

        try {
            StringBuilder q = makeUpdateStringBuilder(DB.TABLE_CONTACT_NUMBER);
            q.append(", " + DB.COLUMN_CONTACT_NUMBER__CONTACT_IDX + "=?");
            q.append(", " + DB.COLUMN_CONTACT_NUMBER__NAME + "=?");
            q.append(", " + DB.COLUMN_CONTACT_NUMBER__NUMBER + "=?");
            q.append(", " + DB.COLUMN_CONTACT_NUMBER__TYPE + "=?");
            q.append(", " + DB.COLUMN_CONTACT_NUMBER__FAVORITE + "=?");
            q.append(" where idx=?");

            // Length 7: update_time, the five columns in the order of the set clause, then idx for
            // the where clause.
            Object[] arr = makeUpdateObject(contactNumberDto, 5);
            arr[1] = contactNumberDto.getContactIdx();
            arr[2] = contactNumberDto.getName();
            arr[3] = contactNumberDto.getNumber();
            arr[4] = contactNumberDto.getType();
            arr[5] = contactNumberDto.getFavorite();

            showQueryLog("updateCallLog", q, arr);

            execSQLWrite(q.toString(), arr);
            Log.e("Dao", "updateCallLog success");
            result = true;

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }


    // ---------------------------------------------------------------------------------------------------------
    // 삭제.
    // ---------------------------------------------------------------------------------------------------------

    public boolean deleteContact(int idx) {
        // Removes only the contact row; its numbers in contact_number stay until
        // deleteAllContactNumberInContact is called for the same idx. Failures return false
        // without printing.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" where idx=" + idx);
            String q = "DELETE  FROM " + DB.TABLE_CONTACT + sb.toString();
            execSQLWrite(q);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public boolean deleteContactNumber(int idx) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" where idx=" + idx);
            String q = "DELETE  FROM " + DB.TABLE_CONTACT_NUMBER + sb.toString();
            execSQLWrite(q);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Removes every number row whose contact_idx equals contactIdx; zero matches still returns
     * true.
     */
    public boolean deleteAllContactNumberInContact(int contactIdx) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" where " + DB.COLUMN_CONTACT_NUMBER__CONTACT_IDX + "=" + contactIdx);
            String q = "DELETE  FROM " + DB.TABLE_CONTACT_NUMBER + sb.toString();
            execSQLWrite(q);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * DELETE without a where clause empties the table but keeps it. SQLite also keeps the
     * AUTOINCREMENT counter, so new rows continue after the highest idx ever used. tableName goes
     * straight into the SQL.
     */
    public boolean deleteTable(String tableName) {
        try {
            String q = "DELETE  FROM " + tableName;
            execSQLWrite(q);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Clears contact first, then contact_number, and stops at the first failure, so a failure on
     * contact_number leaves contact already empty.
     */
    public boolean deleteAllTable() {
        String[] tableNames = {
                DB.TABLE_CONTACT,
                DB.TABLE_CONTACT_NUMBER,
        };

        for (String tableName : tableNames) {
            if (!deleteTable(tableName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Logs the SQL, then the bound values joined by " , ". A value whose text is longer than 20
     * characters is cut to its first 10 and last 10 with "..." between, so 25 characters become
     * 23. A null value prints as "null".
     */
    private void showQueryLog(String methodName, StringBuilder q, Object[] arr) {
        Log.e("Dao", "===== " + methodName + " query : " + q.toString());

        StringBuilder param = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                param.append(" , ");
            }

            String str = arr[i] + "";
            if (str.length() > 20) {
                str = str.substring(0, 10) + "..." + str.substring(str.length() - 10);
            }

            param.append(str);
        }

        Log.v("Dao", param.toString());
    }
}
