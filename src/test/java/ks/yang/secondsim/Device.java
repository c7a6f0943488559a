/*
 * Test fixture that puts the emulated phone into a known state and starts the app like the
 * launcher does. setUp grants the permissions and battery exemption and installs SIMs;
 * contactsProvider and addPhoneContact fill the phone's contact store; addGroup writes groups
 * through the app's own DataManager. launch follows the intro screen to the next activity and
 * keeps its controller in screen so tests can later close it. idle and waitFor drain the main
 * looper, and waitFor also lets background threads finish.
 */
package ks.yang.secondsim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.providers.contacts.PhoneContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import ks.yang.secondsim.data.ContactDto;
import ks.yang.secondsim.data.ContactNumberDto;
import ks.yang.secondsim.data.DataManager;
import ks.yang.secondsim.view.MainActivity;

/** Sets the device state as the phone would have it, and starts the app the way the launcher does. */
public class Device {
    /**
     * Granted all at once in setUp, so the app's permission checks pass without any prompt.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The subscription id is slot + 1 and the carrier id is 100 + slot, so slot 0 gets id 1 and
     * carrier 100.
     */
    public static SubscriptionInfo sim(int slot, String name, String number) {
        return SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).setDisplayName(name)
                .setCarrierName(name).setCarrierId(100 + slot).setNumber(number).setCountryIso("kr").buildSubscriptionInfo();
    }

    /** Grants every permission and the battery exemption, and puts these SIMs (country kr) in the phone. */
    public static void setUp(SubscriptionInfo... sims) {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // The battery exemption is set as already granted, so the app need not ask for it.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        setSims(sims);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("kr");
    }

    /** Registers the phone's contacts provider stand-in, empty. */
    public static void contactsProvider() {
        // Registering under ContactsContract.AUTHORITY routes the app's resolver queries to this
        // provider.
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
    }

    public static void addPhoneContact(int contactId, String name, String number, String normalizedNumber, int type) {
        ContentValues values = new ContentValues();
        values.put(Phone.CONTACT_ID, contactId);
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        values.put(Phone.NORMALIZED_NUMBER, normalizedNumber);
        // type is a Phone.TYPE value; 2 is TYPE_MOBILE, which the dialer shows as Mobile.
        values.put(Phone.TYPE, type);
        app().getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /** Saves a contact group with its numbers through the app's own DataManager; returns its idx. */
    public static int addGroup(String name, String... namesAndNumbers) {
        DataManager data = GlobalApplication.getGlobalApplicationContext().getDataManager();
        ContactDto group = new ContactDto();
        group.setName(name);
        data.insertContact(group);
        // The new row's idx is not returned by the insert, so it is read back from the last
        // inserted contact.
        Cursor cursor = data.getLastInsertContactCursor();
        cursor.moveToFirst();
        int idx = data.makeContactDto(cursor).getIdx();
        // namesAndNumbers alternates name and number; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            ContactNumberDto number = new ContactNumberDto();
            number.setContactIdx(idx);
            number.setName(namesAndNumbers[i]);
            number.setNumber(namesAndNumbers[i + 1]);
            data.insertContactNumber(number);
        }
        return idx;
    }

    public static void setSims(SubscriptionInfo... sims) {
        // This replaces the whole active list; calling with no arguments leaves the phone with no
        // SIM.
        shadowOf((SubscriptionManager) app().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfoList(Arrays.asList(sims));
    }

    /** The screen that launch() opened last, to close it as the user does. */
    public static ActivityController<? extends Activity> screen;

    /** Starts the manifest's launcher activity, lets its 100 ms check run and follows it to the next screen. */
    public static Activity launch() throws Exception {
        // The launcher activity comes from the manifest's launch intent, not from a fixed class.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity intro = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Moves the main looper clock forward 100 ms so the intro's delayed check runs and starts
        // the next screen.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(intro).getNextStartedActivity();
        // setup() runs create, start and resume, and the controller is kept so a test can later
        // pause, stop and destroy the screen.
        screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        idle();
        return screen.get();
    }

    public static MainActivity launchMain() throws Exception {
        return (MainActivity) launch();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background work has delivered what the condition waits for. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 1000 times at 10 ms, about ten seconds, idling each time so results posted
        // from background threads get delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The condition is checked once more after the loop, so success on the last try still
        // counts.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
