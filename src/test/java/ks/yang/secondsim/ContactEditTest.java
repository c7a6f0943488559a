/*
 * Robolectric tests that reach ContactEditActivity the way a user does: openEditor sets up one
 * SIM, launches MainActivity, switches to the contacts tab and picks the first "more" menu item,
 * then builds the editor from the intent MainActivity started. The helpers read the stored groups
 * back from the DataManager, read the editor's number list through its adapter, and fill or
 * confirm the latest dialog. Each test acts through clicks, then checks the screen and the stored
 * data together. This shows that saving, renaming and deleting reach the database.
 */
package ks.yang.secondsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ks.yang.secondsim.data.DataManager;
import ks.yang.secondsim.view.ContactEditActivity;
import ks.yang.secondsim.view.MainActivity;

/** The contact editor, opened from the contacts tab's "more" menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {
    private ContactEditActivity editor;

    @Before
    public void openEditor() throws Exception {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"));
        MainActivity main = Device.launchMain();
        main.findViewById(R.id.activity_main_tab_contact).performClick();
        // The tab switch has to finish first, because the items in the "more" menu depend on the
        // selected tab.
        Device.idle();
        main.findViewById(R.id.activity_main_more_layout).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 is the add entry, so the editor opens in add mode with no contact passed in.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // Building from the intent that MainActivity started gives the editor the same extras it
        // would get on a device.
        editor = Robolectric.buildActivity(ContactEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static DataManager data() {
        return GlobalApplication.getGlobalApplicationContext().getDataManager();
    }

    private static List<String> groups() {
        List<String> names = new ArrayList<>();
        Cursor cursor = data().getContactCursor();
        // Collects every stored group name in cursor order, so an empty list means no groups are
        // stored.
        while (cursor.moveToNext()) {
            names.add(data().makeContactDto(cursor).getName());
        }
        return names;
    }

    private void setName(String name) {
        ((EditText) editor.findViewById(R.id.activity_contact_edit_name_edittext)).setText(name);
    }

    private void fillNumberPopup(String name, String number) {
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_edit_contact_name_edittext)).setText(name);
        ((EditText) popup.findViewById(R.id.popup_edit_contact_number_edittext)).setText(number);
        // The looper is idled after the click so work posted by the popup lands before the list is
        // read.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    private List<String> numbers() {
        ListView list = editor.findViewById(R.id.activity_contact_edit_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Row views come fresh from the adapter, so this reads every row even though the
            // ListView is never laid out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.listitem_contact_edit_name_textview)).getText() + " "
                    + ((TextView) row.findViewById(R.id.listitem_contact_edit_number_textview)).getText());
        }
        return rows;
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    @Test
    public void addRenameAndDeleteAGroup() {
        // In add mode the number section stays hidden until the group exists.
        assertEquals(View.GONE, editor.findViewById(R.id.activity_contact_edit_number_layout).getVisibility());
        editor.findViewById(R.id.activity_contact_edit_save_layout).performClick();
        // Saving with an empty name only shows a toast and stores nothing.
        assertEquals("Enter a contact name", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), groups());

        setName("Friends");
        editor.findViewById(R.id.activity_contact_edit_save_layout).performClick();
        assertEquals(List.of("Friends"), groups());
        // After the first save the editor switches to edit mode: the title changes and delete
        // appears.
        assertEquals("Edit contact", ((TextView) editor.findViewById(R.id.activity_contact_edit_title_textview)).getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.activity_contact_edit_delete_layout).getVisibility());

        setName("Best friends");
        editor.findViewById(R.id.activity_contact_edit_save_layout).performClick();
        // The second save renames the same stored row, so there is still exactly one group.
        assertEquals(List.of("Best friends"), groups());

        editor.findViewById(R.id.activity_contact_edit_add_layout).performClick();
        fillNumberPopup("Ann", "01012345678");
        editor.findViewById(R.id.activity_contact_edit_delete_layout).performClick();
        confirm();
        assertEquals(List.of(), groups());
        // Deleting the group also removes its numbers: the search for Ann, which was added just
        // before, finds nothing.
        assertEquals(0, data().getSearchContactNumberCursor("Ann", false).getCount());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void addEditAndDeleteNumbers() {
        setName("Friends");
        editor.findViewById(R.id.activity_contact_edit_save_layout).performClick();

        editor.findViewById(R.id.activity_contact_edit_add_layout).performClick();
        // An empty number is rejected with a toast, and no row is added.
        fillNumberPopup("Ann", "");
        assertEquals("Enter a number", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), numbers());
        editor.findViewById(R.id.activity_contact_edit_add_layout).performClick();
        fillNumberPopup("Ann", "01012345678");
        editor.findViewById(R.id.activity_contact_edit_add_layout).performClick();
        fillNumberPopup("Bob", "01087654321");
        assertEquals(List.of("Ann 01012345678", "Bob 01087654321"), numbers());

        ListView list = editor.findViewById(R.id.activity_contact_edit_listview);
        // Position 1 is Bob, and editing that row replaces it in place rather than adding a third
        // row.
        list.performItemClick(null, 1, 0);
        fillNumberPopup("Bobby", "01087654321");
        assertEquals(List.of("Ann 01012345678", "Bobby 01087654321"), numbers());

        // The delete button on row 0 (Ann) asks for confirmation before removing the row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.listitem_contact_edit_delete_layout).performClick();
        confirm();
        assertEquals(List.of("Bobby 01087654321"), numbers());

        editor.clickedBackButton(null);
        assertTrue(editor.isFinishing());
    }
}
