/*
 * The screen's mode depends on whether the intent carries a contact. init loads data, binds views,
 * builds the list, applies the mode and then loads the numbers. Saving a new contact inserts it
 * and reloads it, so setUI can switch to edit mode and numbers can be added. Adding, editing and
 * deleting numbers all end by calling setList. setList queries the database again and hands the
 * new cursor to the adapter, which closes the previous one. Deleting the contact closes the
 * screen.
 */
package ks.yang.secondsim.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ks.yang.secondsim.R;
import ks.yang.secondsim.data.ContactDto;
import ks.yang.secondsim.data.ContactNumberDto;
import ks.yang.secondsim.util.Const;
import ks.yang.secondsim.util.Popup;

/**
 * Adds a contact when there is no EXTRA_CONTACT_DATA extra, otherwise edits it. The delete
 * button and numbers section show only once a contact exists.
 */
public class ContactEditActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleTextView;
    private RelativeLayout saveLayout, deleteLayout, addLayout;
    private EditText nameEditText;
    private LinearLayout numberLayout;
    private ListView listView;
    private ListViewAdapter adapter;
    /**
     * contactNumberCursor is opened once in initData and closed only in onDestroy. contactCursor
     * backs the list, and each setList replaces it.
     */
    private Cursor contactNumberCursor, contactCursor;
    /**
     * A null value means add mode. A successful clickSave replaces it with the stored contact,
     * which carries its idx.
     */
    private ContactDto mContactDto;
    private ContactNumberDto mContactNumberDto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_edit);
        // The steps run in this order because setUI and setList branch on mContactDto, which is
        // set by initData. setUI needs the views from initUI, and setList needs the adapter from
        // initList.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's current cursor is contactCursor, so both open cursors are closed here.
        if (contactNumberCursor != null) contactNumberCursor.close();
        if (contactCursor != null) contactCursor.close();
    }

    private void init() {
        initData();
        initUI();
        initList();
        setUI();
        setList();
    }

    private void initUI() {
        titleTextView = findViewById(R.id.activity_contact_edit_title_textview);
        saveLayout = findViewById(R.id.activity_contact_edit_save_layout);
        deleteLayout = findViewById(R.id.activity_contact_edit_delete_layout);
        addLayout = findViewById(R.id.activity_contact_edit_add_layout);
        numberLayout = findViewById(R.id.activity_contact_edit_number_layout);
        nameEditText = findViewById(R.id.activity_contact_edit_name_edittext);

        saveLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        addLayout.setOnClickListener(this);
    }

    private void initData() {
        // If the extra is absent, this is null and the screen starts in add mode with no number
        // query.
        mContactDto = getIntent().getParcelableExtra(Const.EXTRA_CONTACT_DATA);
        mContactNumberDto = getIntent().getParcelableExtra(Const.EXTRA_CONTACT_NUMBER_DATA);
        if (mContactDto != null) {
            contactNumberCursor = getDataManager().getContactNumberCursor(mContactDto.getIdx());
        }
    }

    private void setUI() {
        if (mContactDto == null) {
            titleTextView.setText(R.string.menu_item_contact_add);
            deleteLayout.setVisibility(View.GONE);
            numberLayout.setVisibility(View.GONE);
        } else {
            titleTextView.setText(R.string.menu_item_contact_edit);
            deleteLayout.setVisibility(View.VISIBLE);
            numberLayout.setVisibility(View.VISIBLE);
            nameEditText.setText(mContactDto.getName());
        }
    }

    private void initList() {
        listView = findViewById(R.id.activity_contact_edit_listview);
        adapter = new ListViewAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row is read from the same cursor the adapter draws from. After the
                // popup saves, setList queries again so the list shows the change.
                contactCursor.moveToPosition(position);
                ContactNumberDto dto = getDataManager().makeContactNumberDto(contactCursor);
                Popup.showEditContactNumber(ContactEditActivity.this, mContactDto, dto, new Popup.OnEditContactNumberPopupListener() {
                    @Override
                    public void onSave(boolean isSuccess) {
                        setList();
                    }
                });
            }
        });
    }

    private void setList() {
        // In add mode no cursor is made, so the adapter reports zero rows.
        if (mContactDto != null) {
            contactCursor = getDataManager().getContactNumberCursor(mContactDto.getIdx());
        } else {
            contactCursor = null;
        }
        adapter.setCursor(contactCursor);
    }

    public void clickedBackButton(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_contact_edit_save_layout:
                clickSave();
                break;
            case R.id.activity_contact_edit_delete_layout:
                showDeletePopup();
                break;
            case R.id.activity_contact_edit_add_layout:
                clickAddNumber();
                break;
            default:
        }
    }

    private void clickSave() {
        String name = nameEditText.getText().toString();
        // Only an exactly empty name is rejected with the hint toast. A name of only spaces passes
        // and is saved.
        if (name == null || "".equals(name)) {
            Toast.makeText(this, R.string.edit_text_hint_enter_contact_name, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mContactDto == null) {
            mContactDto = new ContactDto();
            mContactDto.setName(name);
            getDataManager().insertContact(mContactDto);

            // Reload the inserted contact so it carries its generated idx
            Cursor cursor = getDataManager().getLastInsertContactCursor();
            // The cursor moves to its first row only if a row exists, before makeContactDto reads
            // it.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
            }
            // The new contact is replaced with the reloaded one, so later updates, deletes and
            // number inserts use its stored idx.
            mContactDto = getDataManager().makeContactDto(cursor);
            cursor.close();
        } else {
            mContactDto.setName(name);
            getDataManager().updateContact(mContactDto);
        }

        Toast.makeText(this, R.string.toast_save_success, Toast.LENGTH_SHORT).show();

        // After the first save, this switches the title to edit and shows the delete button and
        // numbers section. It also writes the saved name back into the field.
        setUI();
    }

    private void showDeletePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.popup_delete_contact_body);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This is reachable only with an existing contact, because the delete button is
                // hidden in add mode. After deleting, the screen closes.
                getDataManager().deleteContact(mContactDto.getIdx());
                finish();
            }
        });
        builder.setNegativeButton(R.string.close, null);
        builder.show();
    }

    private void clickAddNumber() {
        // The current contact is passed with no number. The screen is refreshed whether or not
        // isSuccess is true.
        Popup.showEditContactNumber(this, mContactDto, null, new Popup.OnEditContactNumberPopupListener() {
            @Override
            public void onSave(boolean isSuccess) {
                setUI();
                setList();
            }
        });
    }

    private void showDeleteNumberPopup(final ContactNumberDto dto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        // The message puts the number's name in quotes on its own line above the confirmation
        // text.
        builder.setMessage("'" + dto.getName() + "'\n" + getString(R.string.popup_delete_contact_number_body));
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The number is deleted by its idx, then the mode and list are refreshed so the
                // removed row disappears.
                getDataManager().deleteContactNumber(dto.getIdx());
                setUI();
                setList();
            }
        });
        builder.setNegativeButton(R.string.close, null);
        builder.show();
    }

    public class ListViewAdapter extends BaseAdapter {
        private Cursor cursor;

        public void setCursor(Cursor cursor) {
            // The cursor of the previous load is closed when it is replaced.
            if (this.cursor != null && this.cursor != cursor) this.cursor.close();
            this.cursor = cursor;
            // This makes the ListView call getCount and getView again against the new cursor.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row view is inflated only when there is none to reuse. Its child views are cached
            // in a ViewHolder stored as its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(ContactEditActivity.this).inflate(R.layout.listitem_contact_edit, parent, false);
                holder = new ViewHolder();
                holder.view = convertView;
                holder.nameTextView = convertView.findViewById(R.id.listitem_contact_edit_name_textview);
                holder.typeTextView = convertView.findViewById(R.id.listitem_contact_edit_type_textview);
                holder.numberTextView = convertView.findViewById(R.id.listitem_contact_edit_number_textview);
                holder.deleteLayout = convertView.findViewById(R.id.listitem_contact_edit_delete_layout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (cursor != null) {
                // The shared cursor is moved to this row before it is read. The row's dto is
                // captured by a new delete listener on each bind, so a reused view deletes the row
                // it now shows.
                cursor.moveToPosition(position);
                final ContactNumberDto dto = getDataManager().makeContactNumberDto(cursor);
                holder.nameTextView.setText(dto.getName());
                // The type label is always hidden. Only the name and number are shown.
                holder.typeTextView.setVisibility(View.GONE);
                holder.numberTextView.setText(dto.getNumber());
                holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteNumberPopup(dto);
                    }
                });
            }

            return convertView;
        }

        private class ViewHolder {
            View view;
            TextView nameTextView, typeTextView, numberTextView;
            LinearLayout subLayout, deleteLayout;
        }
    }
}
