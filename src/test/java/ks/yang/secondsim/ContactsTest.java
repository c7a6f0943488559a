/*
 * Robolectric tests of the contacts tab: launch seeds the phone's contacts provider with three
 * rows for two people, stores two groups through the app's DataManager, and opens the tab. The tab
 * strip holds the groups, newest first, then "Phone contacts". Selecting a tab fills the list,
 * typing in the search box switches to a combined result list, and the "more" menu changes with
 * the selected tab. The helpers read tabs and rows back as plain strings so each test can compare
 * whole lists.
 */
package ks.yang.secondsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ks.yang.secondsim.data.ContactDto;
import ks.yang.secondsim.view.ContactEditActivity;
import ks.yang.secondsim.view.MainActivity;

/** The contacts tab and its "more" menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"));
        Device.contactsProvider();
        // Kim is stored twice under one contact id with the same normalized number, once in
        // domestic and once in international form.
        Device.addPhoneContact(1, "Kim", "010-5555-1234", "+821055551234", 2);
        Device.addPhoneContact(1, "Kim", "+82 10-5555-1234", "+821055551234", 1);
        Device.addPhoneContact(2, "Lee", "010-7777-8888", "+821077778888", 3);
        main = Device.launchMain();
        // Empty is stored last, so it becomes the first tab.
        Device.addGroup("Family", "Mom", "01012341111", "Dad", "01022223333");
        Device.addGroup("Empty");
        main.findViewById(R.id.activity_main_tab_contact).performClick();
        Device.idle();
    }

    private List<String> tabs() {
        RecyclerView recycler = main.findViewById(R.id.fragment_contact_recyclerview);
        List<String> names = new ArrayList<>();
        // Only attached children are read, so this assumes every tab fits on screen.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private void selectTab(int position) {
        RecyclerView recycler = main.findViewById(R.id.fragment_contact_recyclerview);
        recycler.getChildAt(position).performClick();
        Device.idle();
    }

    /** The rows of a list as "name number" or, with a title, "title: name number". */
    private static List<String> rows(ListView list, int titleId, int nameId, int numberId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A titleId of 0 means the list has no title column.
            TextView title = titleId == 0 ? null : row.findViewById(titleId);
            rows.add((title != null && title.getVisibility() == View.VISIBLE ? title.getText() + ": " : "")
                    + ((TextView) row.findViewById(nameId)).getText() + " " + ((TextView) row.findViewById(numberId)).getText());
        }
        return rows;
    }

    private List<String> listRows() {
        return rows(main.findViewById(R.id.fragment_contact_listview), 0, R.id.listitem_contact_name_textview, R.id.listitem_contact_number_textview);
    }

    private List<String> searchRows() {
        return rows(main.findViewById(R.id.fragment_contact_search_listview), R.id.listitem_contact_search_title_textview,
                R.id.listitem_contact_search_name_textview, R.id.listitem_contact_search_number_textview);
    }

    private void search(String text) {
        ((EditText) main.findViewById(R.id.fragment_contact_search_edittext)).setText(text);
    }

    @Test
    public void tabsListGroupsNewestFirstThenPhoneContacts() {
        // The selected first tab, Empty, has no numbers, so the empty layout shows.
        assertEquals(List.of("Empty", "Family", "Phone contacts"), tabs());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_contact_empty_layout).getVisibility());

        selectTab(1);
        // Family's numbers list Dad before Mom, though Mom was stored first.
        assertEquals(List.of("Dad 01022223333", "Mom 01012341111"), listRows());
        ListView list = main.findViewById(R.id.fragment_contact_listview);
        list.performItemClick(null, 0, 0);
        // A long press on a group number opens the edit popup filled with that row's number.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("01022223333", ((EditText) edit.findViewById(R.id.popup_edit_contact_number_edittext)).getText().toString());

        selectTab(2);
        // Kim's two provider rows collapse into one row, and the +82 form is shown as 01055551234.
        assertEquals(List.of("Kim 01055551234", "Lee 01077778888"), listRows());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Phone contacts can only be read here, so a long press shows a toast instead of a popup.
        assertEquals("Phone contacts can't be edited here", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFindsNamesAndNumbersInBothSources() {
        search("m");
        // "m" matches the names Mom and Kim in either source; each row is prefixed with its group
        // or source.
        assertEquals(List.of("Family: Mom 01012341111", "Phone contacts: Kim 01055551234"), searchRows());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_contact_search_result_layout).getVisibility());

        search("kim");
        // Matching ignores case: "kim" finds Kim.
        assertEquals(List.of("Phone contacts: Kim 01055551234"), searchRows());

        search("123");
        // With three digits the normal list stays shown; the search starts at four digits, as
        // "1234" below shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_contact_list_layout).getVisibility());
        search("1234");
        assertEquals(List.of("Family: Mom 01012341111", "Phone contacts: Kim 01055551234"), searchRows());

        search("zzz");
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_contact_search_empty_layout).getVisibility());

        main.findViewById(R.id.fragment_contact_search_cancel_layout).performClick();
        assertEquals("", ((EditText) main.findViewById(R.id.fragment_contact_search_edittext)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_contact_list_layout).getVisibility());

        search("m");
        // Back clears an open search instead of closing MainActivity.
        main.onBackPressed();
        assertEquals("", ((EditText) main.findViewById(R.id.fragment_contact_search_edittext)).getText().toString());
        assertFalse(main.isFinishing());
    }

    private PopupMenu openMenu() {
        main.findViewById(R.id.activity_main_more_layout).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(PopupMenu menu, int index) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
    }

    @Test
    public void moreMenuAddsEditsAndAddsNumbers() {
        selectTab(1);
        PopupMenu menu = openMenu();
        // On a group tab, the edit and add-number items (1 and 2) are visible.
        assertTrue(menu.getMenu().getItem(1).isVisible() && menu.getMenu().getItem(2).isVisible());

        choose(menu, 0);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactEditActivity.class.getName(), add.getComponent().getClassName());
        // Item 0 starts the editor with no contact extra, so it opens in add mode.
        assertNull(add.getParcelableExtra("extra_contact_data"));

        choose(menu, 1);
        // Item 1 passes the selected group, Family, as a ContactDto extra.
        ContactDto edited = shadowOf(main).getNextStartedActivity().getParcelableExtra("extra_contact_data");
        assertEquals("Family", edited.getName());

        choose(menu, 2);
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_edit_contact_name_edittext)).setText("Aunt");
        ((EditText) popup.findViewById(R.id.popup_edit_contact_number_edittext)).setText("01055556666");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Item 2 adds the number straight to the selected group, and Aunt sorts ahead of Dad and
        // Mom.
        assertEquals(List.of("Aunt 01055556666", "Dad 01022223333", "Mom 01012341111"), listRows());

        selectTab(2);
        menu = openMenu();
        // On the phone contacts tab both group-only items are hidden.
        assertFalse(menu.getMenu().getItem(1).isVisible() || menu.getMenu().getItem(2).isVisible());
    }
}
