/*
 * Checks the lower-level rules the screens rely on: DataManager storage of groups and their
 * numbers, ContactManager's list building and country form, Util's number-text helpers, and a
 * Parcel round trip of the three data types. DataManager is reached through the GlobalApplication
 * singleton, so the storage test sets up a device and launches MainActivity first. numbers
 * flattens cursor rows to "contactIdx name number" strings, so a whole result list can be compared
 * in one assertion.
 */
package ks.yang.secondsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Parcel;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ks.yang.secondsim.call.SimInfo;
import ks.yang.secondsim.contact.ContactData;
import ks.yang.secondsim.contact.ContactManager;
import ks.yang.secondsim.data.ContactDto;
import ks.yang.secondsim.data.ContactNumberDto;
import ks.yang.secondsim.data.DataManager;
import ks.yang.secondsim.util.Util;

/** The rules the jobs rest on: storage, contact lists, number text and the parcels the screens pass. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static DataManager data() {
        return GlobalApplication.getGlobalApplicationContext().getDataManager();
    }

    /**
     * Reads from the cursor's current position onward; a cursor that has already been moved would
     * skip rows.
     */
    private static List<String> numbers(Cursor cursor) {
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            // makeContactNumberDto reads only the current row.
            ContactNumberDto dto = data().makeContactNumberDto(cursor);
            rows.add(dto.getContactIdx() + " " + dto.getName() + " " + dto.getNumber());
        }
        return rows;
    }

    @Test
    public void daoWritesSearchesAndMarksDataForAutoBackup() throws Exception {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"));
        Device.launchMain();
        // addGroup returns the new group's index, which each of its number rows must carry.
        int work = Device.addGroup("Work", "Park", "01099991234", "Anna", "01011110000");
        int home = Device.addGroup("Home", "park jr", "0311234567");
        // No auto-backup settings have been written yet, so no data is flagged for backup.
        assertFalse(data().isHaveAutoBackUpData());

        // Name search ignores case, so "PARK" finds both names; with true the search matches
        // numbers, and "1234" occurs in both numbers but in neither name.
        assertEquals(List.of(work + " Park 01099991234", home + " park jr 0311234567"), numbers(data().getSearchContactNumberCursor("PARK", false)));
        assertEquals(List.of(work + " Park 01099991234", home + " park jr 0311234567"), numbers(data().getSearchContactNumberCursor("1234", true)));

        // The row added second comes back first (the rows are in name order here); that first row
        // is updated and the second one deleted.
        Cursor cursor = data().getContactNumberCursor(work);
        cursor.moveToFirst();
        ContactNumberDto anna = data().makeContactNumberDto(cursor);
        anna.setNumber("01022220000");
        assertTrue(data().updateContactNumber(anna));
        cursor.moveToNext();
        // deleteContactNumber takes the row index, not the DTO.
        assertTrue(data().deleteContactNumber(data().makeContactNumberDto(cursor).getIdx()));
        assertEquals(List.of(work + " Anna 01022220000"), numbers(data().getContactNumberCursor(work)));

        Context app = Device.app();
        // Stores an account and turns auto backup on in the preferences file; with these set, the
        // delete below must flag data for backup.
        app.getSharedPreferences("google_drive_data_pre", 0).edit().putString("google_id", "me@example.com").putBoolean("google_auto_backup", true).commit();
        assertTrue(data().deleteContact(home));
        // Deleting a group also removes its number rows.
        assertEquals(List.of(), numbers(data().getContactNumberCursor(home)));
        assertTrue(data().isHaveAutoBackUpData());

        ContactDto given = new ContactDto();
        given.setName("Given");
        given.setIdx(50);
        // Indexes given before insert are kept, so 50 and 60 are read back unchanged.
        assertTrue(data().insertContact(given));
        ContactNumberDto number = new ContactNumberDto();
        number.setIdx(60);
        number.setContactIdx(50);
        number.setName("Kay");
        number.setNumber("0101");
        assertTrue(data().insertContactNumber(number));
        cursor = data().getContactNumberCursor(50);
        assertEquals(List.of("50 Kay 0101"), numbers(cursor));
        cursor.moveToFirst();
        assertEquals(60, data().makeContactNumberDto(cursor).getIdx());
    }

    @Test
    public void contactListDropsAdjacentDuplicatesAndNumbersGetTheirCountryForm() {
        Device.setUp();
        ContactManager manager = new ContactManager(Device.app());
        // Rows come straight from a MatrixCursor, so the contacts provider is not involved.
        MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.STARRED});
        // Rows 1 and 2 are the same contact next to each other and come out as one entry with id 1
        // and the local form of the number; row 4 repeats them but follows another contact, so it
        // stays.
        cursor.addRow(new Object[]{1, 1, "Kim", "+82 10-5555-1234", 2, "0"});
        cursor.addRow(new Object[]{2, 1, "Kim", "010-5555-1234", 1, "0"});
        cursor.addRow(new Object[]{3, 2, "Lee", "010-5555-1234", 2, "1"});
        cursor.addRow(new Object[]{4, 1, "Kim", "010-5555-1234", 2, "0"});
        List<String> rows = new ArrayList<>();
        for (ContactData contact : manager.makeContactDataList(cursor)) {
            rows.add(contact.id + " " + contact.name + " " + contact.number);
        }
        assertEquals(List.of("1 Kim 010-5555-1234", "3 Lee 010-5555-1234", "4 Kim 010-5555-1234"), rows);

        // A leading 0 becomes the +82 prefix ("0105555" gives "+82105555"); without a leading 0
        // the marker string is returned instead.
        assertEquals("+82105555", manager.makeContryNumber("0105555"));
        assertEquals("NOT_COUNTRY_NUMBER", manager.makeContryNumber("105555"));
    }

    @Test
    public void countryCodeIsReplacedOnlyForTheSimsCountry() {
        Device.setUp();
        // Only the SIM's own country code is turned back into a leading 0; "+86..." is left as it
        // is, and a local number passes through unchanged.
        assertEquals("01012345678", Util.removeCountryZipCode(Device.app(), "+821012345678"));
        assertEquals("+8612345678", Util.removeCountryZipCode(Device.app(), "+8612345678"));
        assertEquals("01012345678", Util.removeCountryZipCode(Device.app(), "01012345678"));
        // isNumber accepts digits only: a dash fails, and so does an empty string.
        assertTrue(Util.isNumber("0101234"));
        assertFalse(Util.isNumber("010-1234"));
        assertFalse(Util.isNumber(""));
    }

    @Test
    public void parcelsCarryEveryField() {
        ContactDto contact = new ContactDto();
        contact.setIdx(7);
        contact.setName("Work");
        ContactDto contactCopy = roundTrip(contact, ContactDto.CREATOR);
        assertEquals(7, contactCopy.getIdx());
        assertEquals("Work", contactCopy.getName());
        // The insert time is set by the object itself and must survive the parcel as well.
        assertEquals(contact.getInsertTime(), contactCopy.getInsertTime());

        ContactNumberDto number = new ContactNumberDto();
        number.setIdx(3);
        number.setContactIdx(7);
        number.setName("Park");
        number.setNumber("0101234");
        number.setType(2);
        number.setFavorite(1);
        ContactNumberDto numberCopy = roundTrip(number, ContactNumberDto.CREATOR);
        assertEquals("3 7 Park 0101234 2 1", numberCopy.getIdx() + " " + numberCopy.getContactIdx() + " " + numberCopy.getName()
                + " " + numberCopy.getNumber() + " " + numberCopy.getType() + " " + numberCopy.getFavorite());

        SimInfo sim = new SimInfo();
        sim.setDisplayName("SKT");
        sim.setSimSlotIdx(1);
        sim.setSubscriptionId(2);
        sim.setNumber("+8210");
        sim.setCarrierName("SK Telecom");
        sim.setCarrierId(1911);
        SimInfo simCopy = roundTrip(sim, SimInfo.CREATOR);
        assertEquals("SKT 1 2 +8210 SK Telecom 1911", simCopy.getDisplayName() + " " + simCopy.getSimSlotIdx() + " " + simCopy.getSubscriptionId()
                + " " + simCopy.getNumber() + " " + simCopy.getCarrierName() + " " + simCopy.getCarrierId());
    }

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(android.os.Parcelable value, android.os.Parcelable.Creator creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return (T) creator.createFromParcel(parcel);
    }
}
