/*
 * Keypad taps on the dialer screen build up a typed string, show it in a text view, and re-run a
 * number search after every edit. The search runs once the input is longer than three characters.
 * It fills a list from two sources: a cursor from the data manager and a phone-contact list from
 * ContactManager. The inner adapter shows the cursor rows first, then the contact rows, and
 * highlights the typed text inside each number. Each row has its own call and message buttons.
 * init must finish building every view and the adapter before setNumberTextView runs, because that
 * method uses all of them.
 */
package ks.yang.secondsim.view.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ks.yang.secondsim.R;
import ks.yang.secondsim.call.CallUtil;
import ks.yang.secondsim.contact.ContactData;
import ks.yang.secondsim.contact.ContactManager;
import ks.yang.secondsim.data.ContactNumberDto;
import ks.yang.secondsim.util.Popup;
import ks.yang.secondsim.util.Util;

public class DialerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Holds the typed digits plus any '*' or '#'. initData sets it to empty, and the edit methods
     * only append to it, shorten it or reset it to empty, so it is never null after init.
     */
    private String inputNumber;
    private TextView inputTextView;
    private ArrayList<TextView> dialTextViewList;
    private RelativeLayout callLayout;
    private RelativeLayout dialBackLayout;
    private ContactManager mContactManager;

    private ListView searchListView;
    private SearchListViewAdapter searchListViewAdapter;

    public DialerFragment(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_dialer, container, false);
        init();
        return rootView;
    }

    /**
     * setNumberTextView comes last because it uses inputTextView, dialBackLayout, searchListView
     * and the adapter, which the earlier steps create. With empty input it hides the back button
     * and the list.
     */
    private void init() {
        initData();
        initUI();
        initDialTextView();
        initSearchListView();
        setNumberTextView();
    }

    private void initSearchListView() {
        mContactManager = new ContactManager(context);

        searchListView = findViewById(R.id.fragment_dialer_num_search_listview);

        searchListViewAdapter = new SearchListViewAdapter();
        searchListView.setAdapter(searchListViewAdapter);
    }

    /**
     * Returns true only when at least one character has been typed.
     */
    public boolean isHaveInputNumber() {
        if (inputNumber != null && !"".equals(inputNumber)) {
            return true;
        }
        return false;
    }

    public void clearInputNumber() {
        inputNumber = "";
        setNumberTextView();
    }

    /**
     * The search starts only at four or more characters: "0101" searches, while "010" hides and
     * clears the list. Both sources are fetched again on every edit rather than narrowed from the
     * previous results.
     */
    private void setSearchListView() {
        if (inputNumber != null && !"".equals(inputNumber) && inputNumber.length() > 3) {
            ArrayList<ContactData> cdList = new ArrayList<>();

            Cursor cCursor = getDataManager().getSearchContactNumberCursor(inputNumber, true);

            // If the phone-contact lookup throws, the stack trace is printed and cdList stays the
            // empty list made above. The list then shows only cursor rows.
            try {
                Cursor phoneCursor = mContactManager.getSearchNumberPhoneContatCursor(inputNumber);
                cdList = mContactManager.makeContactDataList(phoneCursor);
                if (phoneCursor != null) phoneCursor.close();
            } catch(Exception e) {
                e.printStackTrace();
            }

            if (cCursor != null) {
                Log.v("test", "setSearchListView cCursor getCount : " + cCursor.getCount());
            }
            Log.v("test", "setSearchListView cdList size : " + cdList.size());
            // setCursor closes the cursor that the previous search left in the adapter, so each
            // edit releases the earlier one.
            searchListViewAdapter.setCursor(cCursor);
            searchListViewAdapter.setContactDataList(cdList);

            // When both sources come back empty, the list is hidden. The setCursor(null) call also
            // closes the empty cursor that was just fetched.
            if (searchListViewAdapter.getCount() > 0) {
                searchListView.setVisibility(View.VISIBLE);
            } else {
                searchListView.setVisibility(View.GONE);
                searchListViewAdapter.setCursor(null);
                searchListViewAdapter.setContactDataList(null);
            }

        } else {
            // Input that is too short or empty hides the list and drops both sources, closing any
            // cursor the adapter still holds.
            searchListView.setVisibility(View.GONE);
            searchListViewAdapter.setCursor(null);
            searchListViewAdapter.setContactDataList(null);
        }
    }

    private void initData() {
        inputNumber = "";
    }

    private void initUI() {
        inputTextView = findViewById(R.id.fragment_dialer_input_textview);

        callLayout = findViewById(R.id.fragment_dialer_call_layout);
        callLayout.setOnClickListener(this);
    }

    /**
     * The twelve keys (0 to 9, star, sharp) and the back button all route to onClick. The order of
     * this list is not used for lookup, since onClick dispatches by view id.
     */
    private void initDialTextView() {
        dialTextViewList = new ArrayList<>();
        dialTextViewList.add(findViewById(R.id.fragment_dialer_0_textview));
        dialTextViewList.add(findViewById(R.id.fragment_dialer_1_textview));
        dialTextViewList.add(findViewById(R.id.fragment_dialer_2_textview));
        dialTextViewList.add(findViewById(R.id.fragment_dialer_3_textview));
        dialTextViewList.add(findViewById(R.id.fragment_dialer_4_textview));
        dialTextViewList.add(findViewById(R.id.fragment_dialer_5_textview));
        dialTextViewList.add(findViewById(R.id.fragment_dialer_6_textview));
        dialTextViewList.add(findViewById(R.id.fragment_dialer_7_textview));
        dialTextViewList.add(findViewById(R.id.fragment_dialer_8_textview));
        dialTextViewList.add(findViewById(R.id.fragment_dialer_9_textview));
        dialTextViewList.add(findViewById(R.id.fragment_dialer_star_textview));
        dialTextViewList.add(findViewById(R.id.fragment_dialer_sharp_textview));

        for (int i=0; i< dialTextViewList.size(); i++) {
            dialTextViewList.get(i).setOnClickListener(this);
        }

        dialBackLayout = findViewById(R.id.fragment_dialer_back_layout);
        dialBackLayout.setOnClickListener(this);
        // A long press on the back button clears all input. Returning true consumes the press, so
        // the single-character delete does not also fire.
        dialBackLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearInputNumber();
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Maps the tapped view's id to an edit or to a call. Ids that are not listed fall through
        // and do nothing.
        switch (v.getId()) {
            case R.id.fragment_dialer_0_textview : putNumber(0); break;
            case R.id.fragment_dialer_1_textview : putNumber(1); break;
            case R.id.fragment_dialer_2_textview : putNumber(2); break;
            case R.id.fragment_dialer_3_textview : putNumber(3); break;
            case R.id.fragment_dialer_4_textview : putNumber(4); break;
            case R.id.fragment_dialer_5_textview : putNumber(5); break;
            case R.id.fragment_dialer_6_textview : putNumber(6); break;
            case R.id.fragment_dialer_7_textview : putNumber(7); break;
            case R.id.fragment_dialer_8_textview : putNumber(8); break;
            case R.id.fragment_dialer_9_textview : putNumber(9); break;
            case R.id.fragment_dialer_back_layout : popNumber(); break;
            case R.id.fragment_dialer_call_layout : clickedCall(); break;
            case R.id.fragment_dialer_sharp_textview : putChar("#"); break;
            case R.id.fragment_dialer_star_textview : putChar("*"); break;
        }
    }

    /**
     * Does nothing on empty input or below API 23. Otherwise it dials the typed string using the
     * SIM slot index taken from the data manager's SIM data.
     */
    private void clickedCall() {
        if (!"".equals(inputNumber)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CallUtil.call(context, inputNumber, getDataManager().getSimData().getSimSlotIdx());
            }
        }
    }

    /**
     * The int is appended as decimal text, so "01" plus 2 becomes "012".
     */
    private void putNumber(int number) {
        inputNumber += number;
        setNumberTextView();
    }

    private void putChar(String character) {
        inputNumber += character;
        setNumberTextView();
    }

    /**
     * Removes the last character. On empty input it leaves the string unchanged but still
     * refreshes the view.
     */
    private void popNumber() {
        if (inputNumber.length() > 0) {
            inputNumber = inputNumber.substring(0, inputNumber.length() - 1);
        }
        setNumberTextView();
    }

    /**
     * Every edit funnels through here, which keeps the shown text, the back button's visibility
     * and the search results in step with inputNumber.
     */
    private void setNumberTextView() {
        inputTextView.setText(inputNumber);

        if ("".equals(inputNumber)) {
            dialBackLayout.setVisibility(View.GONE);
        } else {
            dialBackLayout.setVisibility(View.VISIBLE);
        }
        setSearchListView();
    }


    /**
     * Joins two sources into one position range. With c cursor rows, positions 0 to c-1 read the
     * cursor and the rest read contactDataList. getItem and getItemId return fixed values, so rows
     * are identified only by position.
     */
    public class SearchListViewAdapter extends BaseAdapter {
        private Cursor cursor;
        private ArrayList<ContactData> contactDataList;

        public void setContactDataList(ArrayList<ContactData> contactDataList) {
            Log.v("test", "SearchListViewAdapter setContactDataList");
            this.contactDataList = contactDataList;
            notifyDataSetChanged();
        }

        /**
         * Passing the cursor the adapter already holds leaves it open.
         */
        public void setCursor(Cursor cursor) {
            Log.v("test", "SearchListViewAdapter setCursor");
            // The previous search's cursor is closed when it is replaced.
            if (this.cursor != null && this.cursor != cursor) this.cursor.close();
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The row count is the sum of both sources; for example, 2 cursor rows and 3 contacts
            // give 5 rows.
            int cnt = 0;
            if (contactDataList != null) {
                cnt += contactDataList.size();
            }

            if (cursor != null) {
                cnt += cursor.getCount();
            }

            Log.v("test", "SearchListViewAdapter getCount : " + cnt);
            return cnt;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private class ViewHolder {
            View view;
            TextView nameTextView;
            TextView typeTextView;
            TextView numberTextView;
            LinearLayout callLayout;
            LinearLayout msgLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row layout is inflated only when there is no recycled view. Otherwise the holder
            // stored in the view's tag supplies the child views.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_dialer_contact_search, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.view = convertView;
                viewHolder.nameTextView = convertView.findViewById(R.id.listitem_dialer_contact_search_name_textview);
                viewHolder.typeTextView = convertView.findViewById(R.id.listitem_dialer_contact_search_type_textview);
                viewHolder.numberTextView = convertView.findViewById(R.id.listitem_dialer_contact_search_number_textview);
                viewHolder.callLayout = convertView.findViewById(R.id.listitem_dialer_contact_search_call_layout);
                viewHolder.msgLayout = convertView.findViewById(R.id.listitem_dialer_contact_search_msg_layout);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            String name = "";
            String number = "";
            String numType = "";
            // Cursor rows come first, then the phone contact list
            if (cursor != null && cursor.getCount() > position) {
                cursor.moveToPosition(position);
                ContactNumberDto contactNumberDto = getDataManager().makeContactNumberDto(cursor);
                name = contactNumberDto.getName();
                number = contactNumberDto.getNumber();
                viewHolder.typeTextView.setVisibility(View.GONE);
            } else {
                // Positions past the cursor rows are shifted down by the cursor count: with 2
                // cursor rows, position 3 reads contactDataList index 1. The type label is shown
                // only for these contact rows.
                if (cursor != null && cursor.getCount() > 0) {
                    position -= cursor.getCount();
                }
                ContactData contactData = contactDataList.get(position);
                viewHolder.typeTextView.setVisibility(View.VISIBLE);
                name = contactData.name;
                numType = mContactManager.getPhoneNumberType(contactData.numType);
                number = contactData.number;
            }
            // Dashes are removed so the typed digits can match inside the number. For example,
            // "010-1234-5678" becomes "01012345678".
            if (number != null) {
                number = number.replace("-", "");
            }

            viewHolder.nameTextView.setText(name);
            viewHolder.typeTextView.setText(numType);
            viewHolder.numberTextView.setText(number);

            // This reads the number back from the view, so it must run after setText. The fresh
            // setText also drops spans left on a recycled view.
            setHighriteSearch(viewHolder.numberTextView);

            // Final copies let the click listeners capture this row's name and number. The
            // listeners are replaced on every bind, so a recycled view never calls an earlier
            // row's number.
            final String callName = name;
            final String callNumber = number;
            viewHolder.callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Popup.openCallPopup(context, callName, callNumber);
                    }
                }
            });

            viewHolder.msgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Util.openMessagePage(context, callNumber);
                    }
                }
            });
            return convertView;
        }

        /**
         * Only the first occurrence of the typed text gets green bold spans. For example, with
         * "01012345678" and input "1234", index is 3 and length is 7, so characters 3 to 6 are
         * styled. If there is no match, the text is left plain.
         */
        private void setHighriteSearch(TextView textView) {
            String number = textView.getText().toString();
            SpannableString spannableString = new SpannableString(number);

            int index = number.indexOf(inputNumber);
            if (index < 0) {
                return;
            }
            int length = inputNumber.length() + index;

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#00bb00"));
            spannableString.setSpan(colorSpan, index, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(styleSpan, index, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannableString);
        }
    }
}
