/*
 * Keeps the app's small settings in three separate private SharedPreferences files (SIM, account
 * and default) and passes every contact database call on to a Dao that is created on first use.
 * Each setter writes through an editor and returns the boolean result of commit. Each getter
 * builds a fresh object and fills any missing key with an empty string, -1 or false. Deleting a
 * contact runs in two steps: its numbers are removed first, and the contact row goes only if that
 * step succeeds.
 */
package ks.yang.secondsim.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import ks.yang.secondsim.call.SimInfo;

public class DataManager {
    /**
     * This context is used both to open the preference files and to build the Dao, so it is held
     * for as long as this manager lives.
     */
    private Context context;

    /**
     * There are three preference files, so clearSimData can wipe the SIM file while the account
     * values and the backup flag in the other two files stay in place.
     */
    private String PRE_NAME_DEFAULT = "pre_default";
    private String PRE_NAME_ACCOUNT = "pre_account";
    private String PRE_NAME_SIM = "pre_sim";

    private String KEY_HAVE_AUTO_BACKUP_DATA = "have_auto_back_data";
    private String PRE_KEY_GOOGLE_ACCOUNT__ID = "account__id";
    private String PRE_KEY_GOOGLE_ACCOUNT__PW = "account__pw";
    private String PRE_KEY_GOOGLE_ACCOUNT__TOKEN = "account__TOKEN";

    private String PRE_KEY_SIM__DISPLAY_NAME = "sim__display_name";
    private String PRE_KEY_SIM__SLOT = "sim__slot";
    private String PRE_KEY_SIM__SUBSCRIPTION_ID = "sim__subscription_id";
    private String PRE_KEY_SIM__NUMBER = "sim__number";
    private String PRE_KEY_SIM__CARRIER_ID = "sim__carrier_id";
    private String PRE_KEY_SIM__CARRIER_NAME = "sim__carrier_name";

    private Dao dao;

    public DataManager(Context context) {
        this.context = context;
    }

    /**
     * The Dao is built on the first database call only, so a manager that only reads or writes
     * preferences never creates one.
     */
    private Dao getDao() {
        if (dao == null) {
            dao = new Dao(context);
        }
        return dao;
    }

    /**
     * Each helper calls getSharedPreferences again by name, and Android hands back the same cached
     * instance for that name within the process.
     */
    private SharedPreferences getDefaultPre() {
        return context.getSharedPreferences(PRE_NAME_DEFAULT, Context.MODE_PRIVATE);
    }

    private SharedPreferences getAccountPre() {
        return context.getSharedPreferences(PRE_NAME_ACCOUNT, Context.MODE_PRIVATE);
    }

    private SharedPreferences getSimPre() {
        return context.getSharedPreferences(PRE_NAME_SIM, Context.MODE_PRIVATE);
    }

    /**
     * Android's commit writes to disk on the calling thread and returns false if the write fails,
     * and that value is what this method returns.
     */
    public boolean setSimData(SimInfo data) {
        SharedPreferences.Editor ed = getSimPre().edit();
        ed.putString(PRE_KEY_SIM__DISPLAY_NAME, data.getDisplayName());
        ed.putString(PRE_KEY_SIM__NUMBER, data.getNumber());
        ed.putInt(PRE_KEY_SIM__SLOT, data.getSimSlotIdx());
        ed.putInt(PRE_KEY_SIM__SUBSCRIPTION_ID, data.getSubscriptionId());
        ed.putInt(PRE_KEY_SIM__CARRIER_ID, data.getCarrierId());
        ed.putString(PRE_KEY_SIM__CARRIER_NAME, data.getCarrierName());
        return ed.commit();
    }

    /**
     * Keys that were never written come back as an empty string or -1. For example, right after
     * clearSimData this returns slot -1, subscription id -1 and carrier id -1.
     */
    public SimInfo getSimData() {
        SimInfo data = new SimInfo();
        SharedPreferences pre = getSimPre();
        data.setDisplayName(pre.getString(PRE_KEY_SIM__DISPLAY_NAME, ""));
        data.setNumber(pre.getString(PRE_KEY_SIM__NUMBER, ""));
        data.setSimSlotIdx(pre.getInt(PRE_KEY_SIM__SLOT, -1));
        data.setSubscriptionId(pre.getInt(PRE_KEY_SIM__SUBSCRIPTION_ID, -1));
        data.setCarrierId(pre.getInt(PRE_KEY_SIM__CARRIER_ID, -1));
        data.setCarrierName(pre.getString(PRE_KEY_SIM__CARRIER_NAME, ""));
        return data;
    }

    /**
     * The clear only affects the SIM file; the account file and the backup flag are untouched.
     */
    public boolean clearSimData() {
        SharedPreferences.Editor ed = getSimPre().edit();
        ed.clear();
        return ed.commit();
    }

    /**
     * The three fields are stored exactly as given, with no null check on the account object.
     */
    public boolean setGoogleAccountData(Account account) {
        SharedPreferences.Editor ed = getAccountPre().edit();
        ed.putString(PRE_KEY_GOOGLE_ACCOUNT__ID, account.id);
        ed.putString(PRE_KEY_GOOGLE_ACCOUNT__PW, account.pw);
        ed.putString(PRE_KEY_GOOGLE_ACCOUNT__TOKEN, account.token);
        return ed.commit();
    }

    /**
     * Returns a new Account each time, with empty strings for any field that was never saved.
     */
    public Account getGoogleAccount() {
        Account account = new Account();
        SharedPreferences pre = getAccountPre();
        account.id = pre.getString(PRE_KEY_GOOGLE_ACCOUNT__ID, "");
        account.pw = pre.getString(PRE_KEY_GOOGLE_ACCOUNT__PW, "");
        account.token = pre.getString(PRE_KEY_GOOGLE_ACCOUNT__TOKEN, "");
        return account;
    }

    /**
     * GoogleAutoBackupService reads this flag to decide whether to upload, and sets it back to
     * false once the auto-upload result arrives.
     */
    public boolean setHaveAutoBackUpData(boolean isHave) {
        SharedPreferences.Editor ed = getDefaultPre().edit();
        ed.putBoolean(KEY_HAVE_AUTO_BACKUP_DATA, isHave);
        return ed.commit();
    }

    public boolean isHaveAutoBackUpData() {
        SharedPreferences pre = getDefaultPre();
        // Returns false when the flag has never been written, so a fresh install triggers no
        // upload.
        return pre.getBoolean(KEY_HAVE_AUTO_BACKUP_DATA, false);
    }

    /* db method */
    public ContactDto makeContactDto(Cursor cursor) {
        // This and the database methods below pass their arguments straight to the Dao;
        // deleteContact is the only one that adds logic of its own.
        return getDao().makeContactDto(cursor);
    }

    public ContactNumberDto makeContactNumberDto(Cursor cursor) {
        return getDao().makeContactNumberDto(cursor);
    }

    public Cursor getContactCursor() {
        return getDao().getContactCursor();
    }

    public Cursor getContactNumberCursor(int contactIdx) {
        return getDao().getContactNumberCursor(contactIdx);

    }

    public Cursor getSearchContactNumberCursor(String keyword, boolean isSearchCallLog) {
        return getDao().getSearchContactNumberCursor(keyword, isSearchCallLog);
    }

    public Cursor getLastInsertContactCursor() {
        return getDao().getLastInsertContactCursor();
    }

    public Cursor getLastInsertContactNumberCursor() {
        return getDao().getLastInsertContactNumberCursor();
    }

    public boolean insertContact(ContactDto contact) {
        return getDao().insertContact(contact);
    }

    public boolean insertContactNumber(ContactNumberDto contactNumber) {
        return getDao().insertContactNumber(contactNumber);
    }

    public boolean updateContact(ContactDto contact) {
        return getDao().updateContact(contact);
    }

    public boolean updateContactNumber(ContactNumberDto contactNumber) {
        return getDao().updateContactNumber(contactNumber);
    }

    /**
     * If removing the numbers returns false, the contact row is kept and false is returned, so the
     * contact is never deleted while the number delete reports a failure.
     */
    public boolean deleteContact(int contactIdx) {
        // 컨텍의 전화번호 전부 삭제
        if (deleteAllContactNumberInContact(contactIdx)) {
            return getDao().deleteContact(contactIdx);
        }
        return false;
    }

    public boolean deleteContactNumber(int contactNumberIdx) {
        return getDao().deleteContactNumber(contactNumberIdx);
    }

    public boolean deleteAllContactNumberInContact(int contactIdx) {
        return getDao().deleteAllContactNumberInContact(contactIdx);
    }

    /**
     * The Dao's result is returned unchanged.
     */
    public boolean deleteAllTable() {
        return getDao().deleteAllTable();
    }

    /**
     * A plain holder with public fields, filled by getGoogleAccount and read by
     * setGoogleAccountData.
     */
    public static class Account {
        public String id;
        public String pw;
        public String token;
    }
}
