/*
 * Shows a horizontal strip of contact-group tabs and, below it, the numbers of the selected tab,
 * plus a search pane driven by a text box. setRecyclerView reads every group from DataManager into
 * contactDtoList and appends one last tab for the phone's own contacts. The selected index lives
 * in MainActivity, and changeContact loads it either as a per-group number cursor or as the phone
 * contact list. Typing runs setSearchListView, which queries the app's number data and the phone
 * contacts, and setSearchLayout then shows exactly one of the list pane and the search pane. The
 * context must be a MainActivity, since tab state and the phone contact list are read through
 * casts to it.
 */
package ks.yang.secondsim.view.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ks.yang.secondsim.R;
import ks.yang.secondsim.contact.ContactData;
import ks.yang.secondsim.contact.ContactManager;
import ks.yang.secondsim.data.ContactDto;
import ks.yang.secondsim.data.ContactNumberDto;
import ks.yang.secondsim.util.Popup;
import ks.yang.secondsim.util.Util;
import ks.yang.secondsim.view.MainActivity;

public class ContactFragment extends BaseFragment implements View.OnClickListener {
    private ContactManager mContactManager;
    /**
     * Tab entries in strip order: one per ContactDto in contactDtoList, at the same index,
     * followed by the phone-contacts tab, so a tab index below contactDtoList.size() names a group
     * and the last index names the phone list.
     */
    private ArrayList<Contact> contacts;
    /**
     * Phone contact list taken from MainActivity for the last tab; null means it has not been
     * delivered yet, which starts the retry handler.
     */
    private ArrayList<ContactData> contactDataList;
    private ArrayList<ContactDto> contactDtoList;
    /**
     * Number cursor of the selected group tab, owned by this fragment: changeContact closes it
     * before opening the next one. mListViewAdapter and the long-click handler both move its
     * position.
     */
    private Cursor contactCursor;
    /**
     * Pending retry for the phone-contacts tab; non-null only while a delayed changeContact call
     * is scheduled.
     */
    private Handler phonecontactResponseHandler;

    private RelativeLayout addLayout;
    private RecyclerView mRecyclerView;

    private LinearLayout listLayout;
    private ListView listView;
    private RelativeLayout emptyListLayout;
    private CustomAdapter mCustomAdapter;
    private ListViewAdapter mListViewAdapter;

    private LinearLayout searchLayout;
    private ListView searchListView;
    private RelativeLayout searchEmptyListLayout;
    private SearchListViewAdapter searchListViewAdapter;
    private EditText searchEditText;
    private RelativeLayout searchCancelBtnLayout;

    /**
     * Copy of the last text handled by searchTextWatcher, refreshed on each change.
     */
    private String beforeText = "";

    public ContactFragment(Context context) {
        super(context);
    }

    /**
     * Only onTextChanged acts: on each edit it records the text and rebuilds the search results
     * and pane visibility.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!beforeText.equals(s)) {
                Log.e("test", "onTextChanged s : "+beforeText);
                beforeText = "" + s;
                setSearchListView();
            }
        }
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView has to be set before init, because every findViewById call in the init steps
        // goes through it.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_contact, container, false);
        init();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tabs are rebuilt from the database on each resume, so groups or numbers changed while
        // the fragment was paused show up, and the stored tab index is clamped again.
        setRecyclerView();
        changeContact();
    }

    /**
     * Order matters: views are looked up first, the adapters exist before setRecyclerView and
     * changeContact fill them, and changeContact needs contacts and contactDtoList from
     * setRecyclerView. The text watcher is attached last, so the initial loading does not start a
     * search.
     */
    private void init(){
        initUI();
        initData();
        initRecyclerView();
        initListView();
        initSearchListView();
        setRecyclerView();
        changeContact();
        setSearchListener();
    }

    private void initData(){
        mContactManager = new ContactManager(context);
    }

    private void initUI(){
        addLayout = findViewById(R.id.fragment_contact_add_contact_layout);
        addLayout.setOnClickListener(this);
        searchEditText = findViewById(R.id.fragment_contact_search_edittext);
        searchCancelBtnLayout = findViewById(R.id.fragment_contact_search_cancel_layout);
        emptyListLayout = findViewById(R.id.fragment_contact_empty_layout);
        listLayout = findViewById(R.id.fragment_contact_list_layout);
        searchLayout = findViewById(R.id.fragment_contact_search_result_layout);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the watcher and any pending retry stops callbacks from reaching the views of a
        // destroyed layout; init attaches the same watcher again to the next view.
        searchEditText.removeTextChangedListener(searchTextWatcher);
        clearPhoneContactResponseHandler();
    }

    /**
     * Both panes are hidden first and then exactly one is shown. For example "" or "123" keeps the
     * list, "1234" shows search results, and "kim" shows search results at once.
     */
    private void setSearchLayout(){
        String keyword = searchEditText.getText().toString();
        listLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);

        // Numeric keywords only switch to search results after more than three digits
        if(keyword == null || "".equals(keyword)) {
            listLayout.setVisibility(View.VISIBLE);
        } else if (Util.isNumber(keyword)) {
            if (keyword.length() > 3)searchLayout.setVisibility(View.VISIBLE);
            else listLayout.setVisibility(View.VISIBLE);
        } else {
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any non-empty text counts, spaces included.
     */
    public boolean isHaveSearchText(){
        String searchText = searchEditText.getText().toString();
        if(searchText == null || "".equals(searchText)) return false;
        return true;
    }

    public void clearSearchText(){
        // Clearing the text fires the watcher, whose setSearchListView skips the queries for an
        // empty keyword and only switches back to the list pane; the previous results stay in the
        // search adapter.
        searchEditText.setText("");
    }

    private void setSearchListener() {
        searchCancelBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearchText();
            }
        });

        searchEditText.addTextChangedListener(searchTextWatcher);
    }

    private void initRecyclerView() {
        mRecyclerView = findViewById(R.id.fragment_contact_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Horizontal, so the group tabs scroll sideways as a strip.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mCustomAdapter = new CustomAdapter();
        mRecyclerView.setAdapter(mCustomAdapter);
    }

    private void setRecyclerView(){
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        // The cursor is read only to build DTOs and is closed right after, so contactDtoList keeps
        // no link to it.
        Cursor cursor = getDataManager().getContactCursor();
        this.contactDtoList = new ArrayList<ContactDto>();
        if (cursor != null && cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                this.contactDtoList.add(getDataManager().makeContactDto(cursor));
            }
        }
        if (cursor != null) cursor.close();

        for (int i=0; i<contactDtoList.size();i++){
            Contact contact = new Contact();
            contact.id = contactDtoList.get(i).getIdx();
            contact.name = contactDtoList.get(i).getName();
            contacts.add(contact);
        }
        // The last tab holds the phone's own contacts
        Contact contact = new Contact();
        contact.name = getString(R.string.contact_tab_default);
        contacts.add(contact);
        this.contacts = contacts;
        // The stored tab index can point past the end after groups are removed. For example, with
        // 2 groups there are 3 tabs (0 to 2), so a stored 3 falls back to 0. With no groups, index
        // 0 is the phone-contacts tab.
        if (contacts.size() <= ((MainActivity) context).getContactTabPosition()) ((MainActivity) context).setContactTabPosition(0);

        mCustomAdapter.setData(contacts);
    }

    private void initListView(){
        listView = findViewById(R.id.fragment_contact_listview);
        mListViewAdapter = new ListViewAdapter();
        listView.setAdapter(mListViewAdapter);
        // Long-press edits a number of a group tab. The row position is used directly as a
        // contactCursor row, so this relies on changeContact having loaded the cursor for the same
        // tab.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = ((MainActivity) context).getContactTabPosition();
                // Any index below contactDtoList.size() is a group; the last tab holds phone
                // contacts, which cannot be edited here and get a toast instead.
                if (pos<contactDtoList.size()) {
                    contactCursor.moveToPosition(position);
                    ContactNumberDto contactNumberDto = getDataManager().makeContactNumberDto(contactCursor);
                    Popup.showEditContactNumber(context, contactDtoList.get(pos), contactNumberDto, new Popup.OnEditContactNumberPopupListener() {
                        @Override
                        public void onSave(boolean isSucess) {
                            // The list is reloaded after the popup reports back, whatever isSucess
                            // holds.
                            changeContact();
                        }
                    });
                } else Toast.makeText(context, R.string.toast_can_not_change_default, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void initSearchListView(){
        searchListView = findViewById(R.id.fragment_contact_search_listview);
        searchEmptyListLayout = findViewById(R.id.fragment_contact_search_empty_layout);
        searchListViewAdapter = new SearchListViewAdapter();
        searchListView.setAdapter(searchListViewAdapter);
    }

    /**
     * With an empty keyword no query runs and only the pane switch happens. A numeric keyword of
     * three digits or fewer leaves cCursor null and cdList empty, so the search adapter is emptied
     * even though the list pane stays visible.
     */
    private void setSearchListView(){
        String keyword = searchEditText.getText().toString();
        if (keyword != null && !"".equals(keyword)) {
            boolean isNumber = Util.isNumber(keyword);
            Cursor cCursor = null;
            ArrayList<ContactData> cdList = new ArrayList<ContactData>();
            Log.e("test", "setSearchListView isNumber : "+isNumber);
            if (isNumber) {
                if (keyword.length() > 3) {
                    cCursor = getDataManager().getSearchContactNumberCursor(keyword, true);
                    // If the phone-contact query fails, cdList stays empty and only the app's own
                    // matches are shown.
                    try {
                        Cursor cursor = mContactManager.getSearchNumberPhoneContatCursor(keyword);
                        cdList = mContactManager.makeContactDataList(cursor);
                        if (cursor != null) cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (cCursor != null)
                        Log.v("test", "setSearchListView cCursor getCount : " + cCursor.getCount());
                    Log.v("test", "setSearchListView cdList size : " + cdList.size());
                }
            } else {
                cCursor = getDataManager().getSearchContactNumberCursor(keyword, false);
                try {
                    Cursor cursor = mContactManager.getSearchNamePhoneContatCursor(keyword);
                    cdList = mContactManager.makeContactDataList(cursor);
                    if (cursor != null) cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cCursor != null)
                    Log.v("test", "setSearchListView cCursor getCount : " + cCursor.getCount());
                Log.v("test", "setSearchListView cdList size : " + cdList.size());
            }
            // Cursor ownership passes to the adapter, which closes the previous search cursor when
            // it is replaced.
            searchListViewAdapter.setCursor(cCursor);
            searchListViewAdapter.setContactDataList(cdList);
            // The empty view depends on the combined count of app rows and phone-contact rows.
            if (searchListViewAdapter.getCount() > 0) searchEmptyListLayout.setVisibility(View.GONE);
            else searchEmptyListLayout.setVisibility(View.VISIBLE);
        }
        setSearchLayout();
    }

    /**
     * One retry at a time: any earlier message is dropped before a new one is queued 100 ms ahead.
     * If the list is still null, changeContact calls back here, so this polls every 100 ms until
     * the list arrives, a group tab is chosen, or the view is destroyed.
     */
    private void setPhoneContactResponseHandler(){
        clearPhoneContactResponseHandler();
        // Retry shortly until the phone contact list has been loaded
        phonecontactResponseHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                changeContact();
            }
        };
        phonecontactResponseHandler.sendEmptyMessageDelayed(0,100);
    }

    private void clearPhoneContactResponseHandler(){
        if (phonecontactResponseHandler != null){
            phonecontactResponseHandler.removeMessages(0);
            phonecontactResponseHandler = null;
        }
    }

    public void changeContact(){
        Log.e("test", "changeContact");
        emptyListLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        int pos = ((MainActivity) context).getContactTabPosition();
        Log.e("test", "changeContact pos : "+pos);
        // The last tab index equals contactDtoList.size(). For example, with 2 groups, tab 2 is
        // the phone-contacts tab.
        if (pos == contacts.size()-1) {
            try {
                // If MainActivity throws, contactDataList keeps its previous value.
                contactDataList = ((MainActivity) context).getContactDataList();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Switching the adapter to the list drops its cursor reference but leaves
            // contactCursor open; it is closed the next time a group tab is loaded.
            mListViewAdapter.setContactDataList(contactDataList);
            if (contactDataList == null || contactDataList.size()==0) emptyListLayout.setVisibility(View.VISIBLE);
            else listView.setVisibility(View.VISIBLE);
            // Null and empty differ: an empty list just shows the empty view, while null means the
            // list is not loaded yet and schedules a retry.
            if (contactDataList == null) setPhoneContactResponseHandler();
        } else {
            // Leaving the phone-contacts tab cancels any pending retry, so a later retry cannot
            // switch the list back.
            clearPhoneContactResponseHandler();
            // The old cursor is closed before a new one is opened, so only one group cursor is
            // open at a time.
            if (contactCursor != null) contactCursor.close();
            contactCursor = getDataManager().getContactNumberCursor(contactDtoList.get(pos).getIdx());
            mListViewAdapter.setCursor(contactCursor);
            if (contactCursor == null || contactCursor.getCount() == 0) {
                Log.e("test", "changeContact contactCursor is null");
                emptyListLayout.setVisibility(View.VISIBLE);
            }else {
                Log.e("test", "changeContact contactCursor getCount : "+contactCursor.getCount());
                listView.setVisibility(View.VISIBLE);
            }
        }
        // The list view was just reset, so the pane choice is applied again to keep search results
        // on top while a keyword is typed.
        setSearchLayout();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_contact_add_contact_layout) addContacts();
    }

    private void addContacts(){
        ((MainActivity) context).startContactEditActivity(null);
    }

    /**
     * Tab strip adapter; each tab shows its name and is highlighted when its index matches the
     * position stored in MainActivity.
     */
    public class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        private ArrayList<Contact> contacts;

        public void setData(ArrayList<Contact> contacts){
            this.contacts = contacts;
            notifyDataSetChanged();
        }

        /**
         * The index is stored before changeContact reads it, and all tabs are rebound afterwards
         * so the highlight moves.
         */
        public void setSelectPosition(int pos){
            ((MainActivity) context).setContactTabPosition(pos);
            changeContact();
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.recycler_item_contact_title, viewGroup, false);
            Log.e("RecyclerView.Adapter", "onCreateViewHolder viewType : "+viewType);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            Log.e("RecyclerView.Adapter", "onBindViewHolder position : "+position);
            viewHolder.getTextView().setText(contacts.get(position).name);
            if (((MainActivity) context).getContactTabPosition() == position) viewHolder.getTextView().setBackgroundResource(R.drawable.btn_contact_tab_select);
            else viewHolder.getTextView().setBackgroundResource(R.drawable.btn_contact_tab_default);
            // The listener captures the bound position; every selection calls
            // notifyDataSetChanged, so the listeners are rebound with fresh positions.
            viewHolder.getTextView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectPosition(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Null until setRecyclerView first calls setData.
            if (contacts != null) {
                Log.e("RecyclerView.Adapter", "getItemCount localDataSet.length : "+contacts.size());
                return contacts.size();
            }
            return 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.recycler_item_contact_title_textview);
        }

        public TextView getTextView() {
            return textView;
        }
    }

    /**
     * id stays -1 for the trailing phone-contacts tab, which has no database row.
     */
    private class Contact {
        public int id = -1;
        public String name;
    }

    /**
     * Main list adapter with two sources that exclude each other: a phone contact list or a group
     * number cursor. Setting one clears the other, and getCount checks the list first.
     */
    public class ListViewAdapter extends BaseAdapter {
        private Cursor cursor;
        private ArrayList<ContactData> contactDataList;

        public void setContactDataList(ArrayList<ContactData> contactDataList) {
            this.contactDataList = contactDataList;
            this.cursor = null;
            notifyDataSetChanged();
        }

        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
            this.contactDataList = null;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (contactDataList != null) return contactDataList.size();
            else if (cursor != null) return cursor.getCount();
            else return 0;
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
            ListViewAdapter.ViewHolder holder;
            // Rows are recycled: the holder is built once per inflated view and kept in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_contact, parent, false);
                holder = new ListViewAdapter.ViewHolder();
                holder.view = convertView;
                holder.nameTextView = convertView.findViewById(R.id.listitem_contact_name_textview);
                holder.typeTextView = convertView.findViewById(R.id.listitem_contact_type_textview);
                holder.numberTextView = convertView.findViewById(R.id.listitem_contact_number_textview);
                holder.callLayout = convertView.findViewById(R.id.listitem_contact_call_layout);
                holder.msgLayout = convertView.findViewById(R.id.listitem_contact_msg_layout);
                convertView.setTag(holder);
            } else {
                holder = (ListViewAdapter.ViewHolder) convertView.getTag();
            }
            String name = "";
            String number = "";
            String type = "";
            if (contactDataList != null) {
                ContactData contactData = contactDataList.get(position);
                holder.typeTextView.setVisibility(View.VISIBLE);
                name = contactData.name;
                // Only phone contacts carry a number-type label; cursor rows hide the type view.
                type = mContactManager.getPhoneNumberType(contactData.numType);
                number = contactData.number;
            } else if (cursor != null) {
                cursor.moveToPosition(position);
                ContactNumberDto contactNumberDto = getDataManager().makeContactNumberDto(cursor);
                name = contactNumberDto.getName();
                number = contactNumberDto.getNumber();
                holder.typeTextView.setVisibility(View.GONE);
            }
            // Dashes are stripped for both display and the call and message actions, e.g.
            // "010-1234-5678" becomes "01012345678".
            if (number != null) number = number.replace("-", "");
            holder.nameTextView.setText(name);
            holder.typeTextView.setText(type);
            holder.numberTextView.setText(number);
            // Effectively-final copies for the click listeners below.
            String finalName = name;
            String finalNumber = number;
            holder.callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calling and messaging are offered only on API 23 or newer; on older versions
                    // a tap does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Popup.openCallPopup(context, finalName, finalNumber);
                    }
                }
            });

            holder.msgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Util.openMessagePage(context, finalNumber);
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            View view;
            TextView nameTextView, typeTextView, numberTextView;
            LinearLayout callLayout, msgLayout;
        }
    }


    /**
     * Search result adapter. Unlike the main list adapter, it shows both sources at once: cursor
     * rows from the app's data first, then phone-contact rows.
     */
    public class SearchListViewAdapter extends BaseAdapter {
        private Cursor cursor;
        private ArrayList<ContactData> contactDataList;

        /**
         * Leaves the cursor in place, so both sources count together.
         */
        public void setContactDataList(ArrayList<ContactData> contactDataList) {
            Log.v("test", "SearchListViewAdapter setContactDataList");
            this.contactDataList = contactDataList;
            notifyDataSetChanged();
        }

        public void setCursor(Cursor cursor) {
            Log.v("test", "SearchListViewAdapter setCursor");
            // The previous search's cursor is closed when it is replaced.
            if (this.cursor != null && this.cursor != cursor) this.cursor.close();
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The total is the sum of both sources. For example, 3 cursor rows and 2 phone
            // contacts give 5 rows.
            int allCount = 0;
            if (contactDataList != null) allCount += contactDataList.size();
            if (cursor != null) allCount += cursor.getCount();
            Log.v("test", "SearchListViewAdapter getCount : "+allCount);
            return allCount;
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
            SearchListViewAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_contact_search, parent, false);
                holder = new SearchListViewAdapter.ViewHolder();
                holder.view = convertView;
                holder.titleTextView = convertView.findViewById(R.id.listitem_contact_search_title_textview);
                holder.nameTextView = convertView.findViewById(R.id.listitem_contact_search_name_textview);
                holder.typeTextView = convertView.findViewById(R.id.listitem_contact_search_type_textview);
                holder.numberTextView = convertView.findViewById(R.id.listitem_contact_search_number_textview);
                holder.callLayout = convertView.findViewById(R.id.listitem_contact_search_call_layout);
                holder.msgLayout = convertView.findViewById(R.id.listitem_contact_search_msg_layout);
                convertView.setTag(holder);
            } else {
                holder = (SearchListViewAdapter.ViewHolder) convertView.getTag();
            }
            String name = "";
            String number = "";
            String type = "";
            holder.titleTextView.setVisibility(View.GONE);
            // Cursor rows come first, followed by the phone contact list
            if(cursor != null && cursor.getCount() > position) {
                cursor.moveToPosition(position);
                ContactNumberDto contactNumberDto = getDataManager().makeContactNumberDto(cursor);
                if (position == 0) {
                    holder.titleTextView.setVisibility(View.VISIBLE);
                    holder.titleTextView.setText(getContactName(contactNumberDto.getContactIdx()));
                } else {
                    // Show a group title only where the contact differs from the previous row
                    int beforePos = position - 1;
                    // Only the previous row is compared, so rows of one contact share a single
                    // title only when they sit next to each other in the cursor. The cursor is
                    // left on the previous row, and each getView moves it again before reading.
                    cursor.moveToPosition(beforePos);
                    ContactNumberDto contactNumberDto2 = getDataManager().makeContactNumberDto(cursor);
                    if (contactNumberDto2.getContactIdx() != contactNumberDto.getContactIdx()){
                        holder.titleTextView.setVisibility(View.VISIBLE);
                        holder.titleTextView.setText(getContactName(contactNumberDto.getContactIdx()));
                    }
                }
                name = contactNumberDto.getName();
                number = contactNumberDto.getNumber();
                holder.typeTextView.setVisibility(View.GONE);
            } else {
                int listpos = position;
                // The offset is subtracted only when the cursor has rows; a null or empty cursor
                // makes positions map straight into the list.
                if (cursor != null && cursor.getCount() > 0) listpos -= cursor.getCount();
                ContactData contactData = contactDataList.get(listpos);
                // The first phone-contact row carries the phone-contacts title as a section
                // header.
                if (listpos == 0) {
                    holder.titleTextView.setVisibility(View.VISIBLE);
                    holder.titleTextView.setText(R.string.contact_tab_default);
                }
                holder.typeTextView.setVisibility(View.VISIBLE);
                name = contactData.name;
                type = mContactManager.getPhoneNumberType(contactData.numType);
                number = contactData.number;
            }
            if (number != null) number = number.replace("-", "");
            holder.nameTextView.setText(name);
            holder.typeTextView.setText(type);
            holder.numberTextView.setText(number);

            // Runs after the texts are set, because the highlight reads the displayed text back.
            setHighriteSearch(holder.nameTextView, holder.numberTextView);

            String finalName = name;
            String finalNumber = number;
            holder.callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Popup.openCallPopup(context, finalName, finalNumber);
                    }
                }
            });

            holder.msgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Util.openMessagePage(context, finalNumber);
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            View view;
            TextView titleTextView, nameTextView, typeTextView, numberTextView;
            LinearLayout callLayout, msgLayout;
        }

        /**
         * For a numeric keyword the match is highlighted in the number, otherwise in the name. The
         * span covers keyword.length() characters from the first occurrence; for example, keyword
         * "12" in "31245" colours indices 1 to 3. A row that the search matched without the
         * keyword in its text (a name in other case, or a number matched in its normalized form)
         * stays plain.
         */
        private void setHighriteSearch(TextView nameTextView, TextView numberTextView) {
            String keyword = searchEditText.getText().toString();
            TextView textView = nameTextView;
            if (Util.isNumber(keyword)) textView = numberTextView;
            String contents = textView.getText().toString();
            SpannableString spannableString = new SpannableString(contents);
            int startIndex = contents.indexOf(keyword);
            if (startIndex < 0) return;
            int endIndex = startIndex + keyword.length();
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#00bb00"));
            spannableString.setSpan(foregroundColorSpan,startIndex,endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(bss, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            textView.setText(spannableString);
        }

        /**
         * Linear lookup over the groups loaded by setRecyclerView; returns "" when no group has
         * the given index.
         */
        private String getContactName(int contactIdx){
            String name = "";
            for (int i=0; i<contactDtoList.size(); i++){
                if (contactDtoList.get(i).getIdx() == contactIdx){
                    name = contactDtoList.get(i).getName();
                    break;
                }
            }
            return name;
        }
    }
}
