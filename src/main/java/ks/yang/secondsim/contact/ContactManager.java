/*
 * Reads phone entries from the device contacts provider and turns them into ContactData objects.
 * The query methods return raw cursors over phone rows: all of them, or only those whose display
 * name or number contains a search text. Each cursor is sorted by display name, then contact id.
 * makeContactDataList or makeContactData then map cursor rows to ContactData. makeContryNumber
 * supplies a country-prefixed form of a number for the number search, and getPhoneNumberType turns
 * a platform phone type code into a display label from string resources.
 */
package ks.yang.secondsim.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

import ks.yang.secondsim.R;
import ks.yang.secondsim.util.Util;

public class ContactManager {
    private Context context;

    public ContactManager(Context context) {
        this.context = context;
    }

    /**
     * Starts from the "other" label and replaces it only for home, work, mobile, work fax, home
     * fax and pager. TYPE_OTHER and any unknown code, for example a custom type, get the "other"
     * label.
     */
    public String getPhoneNumberType(int numType) {
        String number = context.getString(R.string.phone_number_type_other);

        switch (numType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                number = context.getString(R.string.phone_number_type_home);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                number = context.getString(R.string.phone_number_type_work);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                number = context.getString(R.string.phone_number_type_mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                number = context.getString(R.string.phone_number_type_fax_work);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                number = context.getString(R.string.phone_number_type_fax_home);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                number = context.getString(R.string.phone_number_type_pager);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                break;
            default:
                break;
        }

        return number;
    }

    public Cursor getSearchNamePhoneContatCursor(String searchString) throws Exception {
        String whereNameString = ContactsContract.Contacts.DISPLAY_NAME + " like ?";
        // The text is wrapped in % so it matches anywhere in the name; a % or _ inside
        // searchString also acts as a LIKE wildcard.
        String[] whereNameParams = new String[]{"%" + searchString + "%"};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, whereNameString, whereNameParams,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " asc ," + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " asc");

        return cursor;
    }

    public Cursor getSearchNumberPhoneContatCursor(String searchString) throws Exception {
        StringBuilder whereNumberStringBuilder = new StringBuilder();
        whereNumberStringBuilder.append(ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?");
        whereNumberStringBuilder.append(" or ");
        whereNumberStringBuilder.append(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " like ?");
        whereNumberStringBuilder.append(" or ");
        whereNumberStringBuilder.append(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " like ?");
        // The three values fill the three ? in order. The raw text is matched against NUMBER and
        // NORMALIZED_NUMBER, and the form from makeContryNumber is matched against
        // NORMALIZED_NUMBER again. This lets a local number typed with a leading 0 also match a
        // normalized number that carries the country prefix.
        String[] whereParams = new String[]{"%" + searchString + "%", "%" + searchString + "%", "%" + makeContryNumber(searchString) + "%"};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, whereNumberStringBuilder.toString(), whereParams,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " asc ," + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " asc");

        return cursor;
    }

    /**
     * For text starting with 0, drops that 0 and puts the code from Util.GetCountryZipCode in
     * front, so "0212" becomes that code followed by "212". Any other text, and null, return the
     * fixed text NOT_COUNTRY_NUMBER, which the number search still uses as its third pattern.
     */
    public String makeContryNumber(String searchText) {
        if (searchText != null && searchText.startsWith("0")) {
            String prefix = Util.GetCountryZipCode(context);
            searchText = prefix + searchText.substring(1, searchText.length());
            Log.e("test", "makeContryNumber searchText : " + searchText);
        } else {
            searchText = "NOT_COUNTRY_NUMBER";
        }

        return searchText;
    }

    /**
     * Unfiltered query over every phone row in the provider, in the same order as the search
     * queries.
     */
    public Cursor getPhoneContatDataCursor() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " asc ," + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " asc");
        return cursor;
    }

    /**
     * Walks every row by position and builds one ContactData for each. Spaces are stripped from
     * the number and the result goes through Util.removeCountryZipCode. A row is dropped when its
     * name and cleaned number equal those of the last kept entry, so only duplicates next to each
     * other are removed: rows A/1, A/1, B/2, A/1 give A/1, B/2, A/1. A null or empty cursor gives
     * an empty list, and the cursor is not closed here.
     */
    public ArrayList<ContactData> makeContactDataList(Cursor cursor) {
        ArrayList<ContactData> contactDataList = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int numberType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                // Cleaning happens before the duplicate check, so "010 1234" and "0101234" compare
                // as the same number.
                number = number.replace(" ", "");
                number = Util.removeCountryZipCode(context, number);
                ContactData contactData = new ContactData();
                contactData.contactId = contactId;
                contactData.id = id;
                contactData.number = number;
                contactData.numType = numberType;
                contactData.name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                contactData.favorite = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));

                if (i > 0) {
                    ContactData beforeData = contactDataList.get(contactDataList.size() - 1);
                    Log.e("test", "makeContactDataList " + contactData.name + " , " + contactData.number);
                    if (!(beforeData.name.equals(contactData.name) && beforeData.number.equals(contactData.number))) {
                        contactDataList.add(contactData);
                    }
                } else {
                    contactDataList.add(contactData);
                }
            }
        }

        return contactDataList;
    }

    /**
     * Maps only the row the cursor is on now and does not move it. Unlike makeContactDataList, it
     * keeps the number as stored, with no space removal or country-code step.
     */
    public ContactData makeContactData(Cursor cursor) {
        int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        int numberType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        ContactData contactData = new ContactData();
        contactData.contactId = contactId;
        contactData.id = id;
        contactData.number = number;
        contactData.numType = numberType;
        contactData.name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        contactData.favorite = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));
        return contactData;
    }
}
