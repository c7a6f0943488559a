/*
 * Builds the settings screen as a ListView of rows, each a SettingData tagged with a type code,
 * and rebuilds the whole row list through setList whenever the SIM choice, Google sign-in state,
 * auto-backup flag or fetched version info changes. Taps are dispatched by row type to a SIM
 * picker, Google sign-in or sign-out, backup, restore, an auto-backup toggle or a version popup.
 * Drive work goes through the activity's GoogleDriveManager, whose asynchronous results return to
 * one listener that refreshes rows, shows toasts or fills the open restore popup. The context is
 * cast to MainActivity in several places, so any other host would throw ClassCastException.
 */
package ks.yang.secondsim.view.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;

import ks.yang.secondsim.R;
import ks.yang.secondsim.call.SimInfo;
import ks.yang.secondsim.data.DB;
import ks.yang.secondsim.googledrive.GoogleDriveManager;
import ks.yang.secondsim.googledrive.GoogleRestorePopup;
import ks.yang.secondsim.util.OnReceiveRecentlyVersionListener;
import ks.yang.secondsim.util.Popup;
import ks.yang.secondsim.util.Util;
import ks.yang.secondsim.util.VersionCheckManager;
import ks.yang.secondsim.view.MainActivity;

/**
 * Holds the row list and the adapter that draws it; every refresh replaces settingDataList and
 * hands the new list to the adapter, so both always point at the same list.
 */
public class SettingFragment extends BaseFragment {

    private ListView listview;
    private ListViewAdapter adapter;

    private ArrayList<SettingData> settingDataList;

    /**
     * Row type codes: SIM through auto backup count up from 0 (SIM 0, account 1, backup 2, restore
     * 3, auto backup 4), and version sits apart at 100. They are only compared for equality in the
     * click handler, so they just need to be distinct; TYPE_NONE is the default for a new
     * SettingData.
     */
    private int TYPE_NONE = -1;
    private int TYPE_SIM = 0;
    private int TYPE_GOOGLE_ACCOUNT = TYPE_SIM + 1;
    private int TYPE_GOOGLE_BACKUP = TYPE_GOOGLE_ACCOUNT + 1;
    private int TYPE_GOOGLE_RESTORE = TYPE_GOOGLE_BACKUP + 1;
    private int TYPE_GOOGLE_AUTO_BACKUP = TYPE_GOOGLE_RESTORE + 1;
    private int TYPE_VERSION = 100;

    private VersionCheckManager mVersionCheckManager;

    private final int CLICK_TYPE_DATA_GOOGLE_ACCOUNT = 102;
    private final int CLICK_TYPE_DATA_GOOGLE_BACKUP = 103;
    private final int CLICK_TYPE_DATA_GOOGLE_RESTORE = 104;
    private final int CLICK_TYPE_DATA_GOOGLE_AUTO = 105;
    /**
     * Non-null only while a restore popup is open; the popup's dismiss listener clears it again.
     */
    private GoogleRestorePopup mGoogleRestorePopup;

    public SettingFragment(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment framework attaches
        // the returned view itself; init() runs afterwards so its view lookups can find the list
        // inside this layout.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_setting, container, false);

        init();

        return rootView;
    }

    private void init() {
        // Created first because setList reads the current and recent version names from it; the
        // listener rebuilds the rows once the recent version arrives, which updates the version
        // row's body.
        mVersionCheckManager = new VersionCheckManager((MainActivity) context);
        mVersionCheckManager.setOnReceiveRecentlyVersionListener(new OnReceiveRecentlyVersionListener() {
            @Override
            public void onReceive(int recentlyVersionCode, String recentlyVersionName) {
                setList();
            }
        });

        // initListView must run before setList, since setList ends with adapter.setList and the
        // adapter field is still null until initListView creates it.
        initGoogle();

        initListView();
        setList();
        // Requested after the first setList, so the first render shows whatever recent version
        // name the manager holds before any reply; the onReceive listener above redraws it.
        mVersionCheckManager.requestRecentlyVersion(context.getPackageName());
    }

    private void initListView() {
        listview = findViewById(R.id.fragment_setting_listview);
        adapter = new ListViewAdapter();
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes settingDataList directly, which matches the adapter because
                // both hold the same list reference.
                int type = settingDataList.get(position).type;

                // After a SIM is picked the rows are rebuilt so the SIM row's body shows the new
                // choice, and the activity re-checks its SIM data when it is a MainActivity.
                if (type == TYPE_SIM) {
                    SimInfo simData = getDataManager().getSimData();
                    Popup.showSelectSimPopup(context, simData, new Popup.OnSimSelectPopupListener() {
                        @Override
                        public void onSelectSim(SimInfo simInfo) {
                            setList();

                            if (context instanceof MainActivity) {
                                ((MainActivity) context).checkSimData();
                            }
                        }
                    });
                } else if (type == TYPE_GOOGLE_ACCOUNT) {
                    setGoogleAccount();
                } else if (type == TYPE_GOOGLE_BACKUP) {
                    setGoogleBackup();
                } else if (type == TYPE_GOOGLE_RESTORE) {
                    setGoogleRestore();
                } else if (type == TYPE_GOOGLE_AUTO_BACKUP) {
                    setGoogleAuto();
                } else if (type == TYPE_VERSION) {
                    // The update popup opens only when the installed and recent version codes
                    // differ: current 12 and recent 13 opens it with the market URL, while both 13
                    // does nothing.
                    if (mVersionCheckManager.getCurrentVersionCode() != mVersionCheckManager.getRecentlyVersionCode()) {
                        ((MainActivity) context).showVersionPopup(mVersionCheckManager.getMarketUrl());
                    }
                }
            }
        });
    }

    private void setList() {
        // A fresh list is built on every call, always in the same order: SIM, account, backup,
        // restore, auto backup, version, so positions 0 to 5.
        settingDataList = new ArrayList<>();

        SettingData simData = new SettingData();
        simData.type = TYPE_SIM;
        simData.title = getString(R.string.setting_item_sim_title);
        simData.body = getSimText();
        settingDataList.add(simData);

        SettingData googleAccountData = new SettingData();
        googleAccountData.type = TYPE_GOOGLE_ACCOUNT;
        googleAccountData.title = getString(R.string.setting_item_google_contact_title);
        // An empty Google id counts as signed out, and the body then shows the sign-in prompt
        // instead of the account id.
        if ("".equals(getGoogleDriveManager().getGoogleId())) {
            googleAccountData.body = getString(R.string.setting_item_google_contact_message);
        } else {
            googleAccountData.body = getGoogleDriveManager().getGoogleId();
        }
        settingDataList.add(googleAccountData);

        SettingData googleBackupData = new SettingData();
        googleBackupData.type = TYPE_GOOGLE_BACKUP;
        googleBackupData.title = getString(R.string.setting_item_contact_backup_title);
        googleBackupData.body = getString(R.string.setting_item_contact_backup_message);
        settingDataList.add(googleBackupData);

        SettingData googleRestoreData = new SettingData();
        googleRestoreData.type = TYPE_GOOGLE_RESTORE;
        googleRestoreData.title = getString(R.string.setting_item_contact_restore_title);
        googleRestoreData.body = getString(R.string.setting_item_contact_restore_message);
        settingDataList.add(googleRestoreData);

        SettingData googleAutoData = new SettingData();
        googleAutoData.type = TYPE_GOOGLE_AUTO_BACKUP;
        googleAutoData.title = getString(R.string.setting_item_contact_auto_backup_title);
        googleAutoData.body = getString(R.string.setting_item_contact_auto_backup_message);
        // Only this row sets an icon, used as a checkbox for the auto-backup flag; every other row
        // keeps iconId -1 and so draws no icon.
        if (getGoogleDriveManager().isAutoBackup()) {
            googleAutoData.iconId = R.drawable.ic_check_box_20_ok;
        } else {
            googleAutoData.iconId = R.drawable.ic_check_box_20_no;
        }
        settingDataList.add(googleAutoData);

        SettingData version = new SettingData();
        version.type = TYPE_VERSION;
        // The title joins the version label, a space and the installed version name; the body does
        // the same with the recent version name.
        version.title = context.getString(R.string.version) + " " + mVersionCheckManager.getCurrentVersionName();
        version.body = context.getString(R.string.recent_version) + " " + mVersionCheckManager.getRecentlyVersionName();
        settingDataList.add(version);

        // adapter.setList swaps in the new list and calls notifyDataSetChanged, so the ListView
        // redraws every row.
        adapter.setList(settingDataList);
    }

    /**
     * A SIM is shown only when data exists and its slot index is 0 or more; null data or a
     * negative index, such as -1, falls back to the not-found text. The number goes through
     * Util.removeCountryZipCode before display.
     */
    private String getSimText() {
        SimInfo simData = getDataManager().getSimData();
        if (simData != null && simData.getSimSlotIdx() >= 0) {
            return simData.getDisplayName() + " " + Util.removeCountryZipCode(context, simData.getNumber());
        } else {
            return getString(R.string.popup_not_found_sim);
        }
    }

    /**
     * Every Drive call goes through the activity's manager, so this fragment and the activity
     * share one sign-in state and one listener slot.
     */
    public GoogleDriveManager getGoogleDriveManager() {
        return ((MainActivity) context).getGoogleDriveManager();
    }

    /**
     * Results are routed by request type: sign-in, log-in and log-out rebuild the rows; upload and
     * delete-then-upload share the backup toasts; download shows the restore toasts; a file list
     * fills the restore popup. Any other type is ignored, and a failed file-list request shows
     * nothing.
     */
    private GoogleDriveManager.OnGoogleDriveListener mOnGoogleDriveListener = new GoogleDriveManager.OnGoogleDriveListener() {
        @Override
        public void onResult(int type, GoogleDriveManager.ResultData resultData) {
            if (type == GoogleDriveManager.REQUEST_CODE_SIGN_IN) {
                setList();
            } else if (type == GoogleDriveManager.GOOGLE_REQ_TYPE_UPLOAD) {
                if (resultData.isSuccess) {
                    Toast.makeText(context, R.string.toast_backup_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.toast_backup_fail, Toast.LENGTH_SHORT).show();
                }
            } else if (type == GoogleDriveManager.GOOGLE_REQ_TYPE_DELETE_UPLOAD) {
                if (resultData.isSuccess) {
                    Toast.makeText(context, R.string.toast_backup_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.toast_backup_fail, Toast.LENGTH_SHORT).show();
                }
            } else if (type == GoogleDriveManager.GOOGLE_REQ_TYPE_DOWNLOAD) {
                if (resultData.isSuccess) {
                    Toast.makeText(context, R.string.toast_restore_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.toast_restore_fail, Toast.LENGTH_SHORT).show();
                }
            } else if (type == GoogleDriveManager.GOOGLE_REQ_TYPE_GET_FILE) {
                if (mGoogleRestorePopup != null && resultData.isSuccess) {
                    // The result object is cast unchecked to a list of Drive files, so GET_FILE
                    // results must carry that type; the list is dropped if the popup was already
                    // dismissed.
                    mGoogleRestorePopup.setFileList((ArrayList<File>) resultData.object);
                }
            }
        }

        @Override
        public void onLogIn(GoogleSignInAccount account) {
            setList();
        }

        @Override
        public void onLogout() {
            setList();
        }
    };

    /**
     * Registers the listener before any request is made so no result is missed. When an id is
     * already stored, setAccount is called with false, unlike the tap paths, which pass true.
     */
    private void initGoogle() {
        getGoogleDriveManager().setOnGoogleDriveListener(mOnGoogleDriveListener);

        if (!"".equals(getGoogleDriveManager().getGoogleId())) {
            getGoogleDriveManager().setAccount(false);
        }
    }

    /**
     * Signed out starts sign-in; signed in asks for confirmation before signing out. Either
     * outcome comes back through the listener, which rebuilds the rows.
     */
    public void setGoogleAccount() {
        if (getGoogleDriveManager().getGoogleId().equals("")) {
            getGoogleDriveManager().setAccount(true);
        } else {
            // 로그아웃 팝업 처리
            showGoogleLogoutDialog();
        }
    }

    /**
     * Backup, restore and auto backup share this guard: when signed out they show the login
     * dialog, which only starts sign-in, so the user must tap the row again afterwards.
     */
    public void setGoogleBackup() {
        if (getGoogleDriveManager().getGoogleId().equals("")) {
            showGoogleLoginDialog();
        } else {
            showGoogleBackupDialog();
        }
    }

    public void setGoogleRestore() {
        if (getGoogleDriveManager().getGoogleId().equals("")) {
            showGoogleLoginDialog();
        } else {
            // 파일 불러오기

            showGoogleRestoreDialog();
        }
    }

    public void setGoogleAuto() {
        if (getGoogleDriveManager().getGoogleId().equals("")) {
            showGoogleLoginDialog();
        } else {
            // The flag is flipped in the manager and the rows are rebuilt at once, because no
            // listener callback reports this change; the checkbox icon follows isAutoBackup.
            getGoogleDriveManager().setAutoBackup(!getGoogleDriveManager().isAutoBackup());
            setList();
        }
    }

    /**
     * The popup is stored in a field before requestGetFile runs, because the GET_FILE result only
     * fills a popup that is still held here; after dismissal the field is null and that result is
     * dropped.
     */
    private void showGoogleRestoreDialog() {
        mGoogleRestorePopup = new GoogleRestorePopup((MainActivity) context);
        mGoogleRestorePopup.setOnRestoreClickListener(new GoogleRestorePopup.OnRestoreClickListener() {
            @Override
            public void onClick(File file) {
                String filePath = Util.getDBPath(context);
                // The target path is the database directory and DB.FILE_NAME joined with no
                // separator in between, so the download overwrites the local database file at that
                // path.
                String finalSavePath = filePath + DB.FILE_NAME;

                getGoogleDriveManager().requestDownloadFile(file.getId(), finalSavePath);
            }
        });
        mGoogleRestorePopup.showDialog();
        mGoogleRestorePopup.setOnMyDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mGoogleRestorePopup = null;
            }
        });

        // The file list is requested after the popup is shown and stored, so the GET_FILE result
        // has a popup to fill.
        getGoogleDriveManager().requestGetFile();
    }

    private void showGoogleLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_google_login);
        builder.setMessage(R.string.dialog_message_google_login);
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getGoogleDriveManager().setAccount(true);
            }
        });
        // A null listener means Cancel just closes the dialog without starting sign-in.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showGoogleLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_google_logout);
        builder.setMessage(R.string.dialog_message_google_logout);
        builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sign-out is reported back through onLogout, which rebuilds the rows to show the
                // signed-out account text.
                getGoogleDriveManager().signOut((MainActivity) context);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * The image is read back from the manager's flag rather than from local state, so calling it
     * again after a toggle keeps the picture in step with the stored value.
     */
    private void setCheckImage(ImageView imageView) {
        if (getGoogleDriveManager().isBeforeDelete()) {
            imageView.setBackgroundResource(R.drawable.ic_check_box_20_ok);
        } else {
            imageView.setBackgroundResource(R.drawable.ic_check_box_20_no);
        }
    }

    private void showGoogleBackupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_set_backup_db_drive);
        // Read once and captured by the Backup button's listener, so the path shown and the name
        // uploaded are the same value.
        String fileName = getGoogleDriveManager().getBackupDBFileName();

        String explainMessage = GoogleDriveManager.BACKUP_FOLDER_NAME + "/" + fileName;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customLayout = inflater.inflate(R.layout.layout_google_backup_popup, null);

        TextView explainTextView = customLayout.findViewById(R.id.layout_google_backup_popup_message_textview);
        LinearLayout checkLayout = customLayout.findViewById(R.id.layout_google_backup_popup_check_layout);
        ImageView checkImageView = customLayout.findViewById(R.id.layout_google_backup_popup_check_image);

        explainTextView.setText(explainMessage);
        setCheckImage(checkImageView);

        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag changes in the manager as soon as the row is tapped, and stays changed
                // even if the dialog is then cancelled.
                getGoogleDriveManager().setBeforeDelete(!getGoogleDriveManager().isBeforeDelete());
                setCheckImage(checkImageView);
            }
        });

        builder.setView(customLayout);
        builder.setPositiveButton(R.string.backup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String filePath = Util.getDBPath(context);

                // The checkbox state picks requestDeleteUploadFile over requestUploadFile; both
                // send the local database file to the backup folder.
                if (getGoogleDriveManager().isBeforeDelete()) {
                    getGoogleDriveManager().requestDeleteUploadFile(fileName, GoogleDriveManager.BACKUP_FOLDER_NAME, DB.FILE_NAME, filePath, null);
                } else {
                    getGoogleDriveManager().requestUploadFile(fileName, GoogleDriveManager.BACKUP_FOLDER_NAME, DB.FILE_NAME, filePath, null);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * getCount returns 0 until setList is first called, so the list shows no rows before data
     * arrives.
     */
    public class ListViewAdapter extends BaseAdapter {
        private ArrayList<SettingData> dataList;

        /**
         * Caches the row's child views in the view's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            public View view;
            public TextView titleTextView;
            public TextView bodyTextView;
            public ImageView iconImageView;
        }

        public void setList(ArrayList<SettingData> dataList) {
            this.dataList = dataList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (dataList != null)
                return dataList.size();
            else
                return 0;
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
            ViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listitem_setting, null);
                holder = new ViewHolder();
                holder.view = convertView;
                holder.iconImageView = convertView.findViewById(R.id.listitem_setting_icon_imageview);
                holder.titleTextView = convertView.findViewById(R.id.listitem_setting_title_textview);
                holder.bodyTextView = convertView.findViewById(R.id.listitem_setting_body_textview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every row sets both visibility states below, because a recycled view keeps its old
            // state: without the VISIBLE branches, a view once used for a row without an icon
            // would hide the auto-backup checkbox when reused.
            SettingData data = dataList.get(position);

            holder.titleTextView.setText(data.title);

            // A null or empty body hides the body line, so the title stands alone.
            if (data.body == null || "".equals(data.body)) {
                holder.bodyTextView.setVisibility(View.GONE);
            } else {
                holder.bodyTextView.setVisibility(View.VISIBLE);
                holder.bodyTextView.setText(data.body);
            }

            // -1 is SettingData's default and means no icon.
            if (data.iconId == -1) {
                holder.iconImageView.setVisibility(View.GONE);
            } else {
                holder.iconImageView.setVisibility(View.VISIBLE);
                holder.iconImageView.setBackgroundResource(data.iconId);
            }

            return convertView;
        }
    }

    /**
     * One row's data, read by the adapter for drawing and by the click handler for its type. A row
     * left at TYPE_NONE matches no click branch, so tapping it does nothing.
     */
    private class SettingData {
        public int iconId = -1;
        public int type = TYPE_NONE;
        public String title;
        public String body;
    }

}
