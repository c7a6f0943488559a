/*
 * Shows a dialog listing backup files from Google Drive so the user can pick one to restore. The
 * constructor builds the dialog and its views once, and the dialog starts in a loading state. The
 * caller later passes the fetched list to setFileList, which feeds the adapter and switches the
 * dialog to the list or to a no-data message, sized to fit. Tapping a row records the file, hands
 * it to the OnRestoreClickListener and dismisses the dialog. showDialog may be called before or
 * after the list arrives.
 */
package ks.yang.secondsim.googledrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

import ks.yang.secondsim.GlobalApplication;
import ks.yang.secondsim.R;
import ks.yang.secondsim.data.DataManager;
import ks.yang.secondsim.util.Util;

public class GoogleRestorePopup {
    private Activity activity;
    private Dialog mDefaultPopup;
    private OnRestoreClickListener mOnRestoreClickListener;
    /**
     * Created once in makeView and kept; setFileList pushes each new list into it.
     */
    private FileListAdaper adaper;

    private View view;
    private RelativeLayout layout;
    private LinearLayout loadingLinearLayout;
    private TextView noneDateTextView;
    private ListView listView;

    /**
     * Kept alongside the adapter's copy of the reference so a row click can map its position back
     * to a File.
     */
    private ArrayList<File> fileList;
    /**
     * Set only by a row click; once it is non-null, setUI hides the list and shrinks the dialog.
     */
    private File selectFile;
    /**
     * Stays false until setFileList runs, even when that call passes a null list; while false,
     * setUI shows the loading view.
     */
    private boolean isReceiveList;

    public GoogleRestorePopup(Activity activity) {
        this.activity = activity;
        this.isReceiveList = false;

        // setDialog must run first, because makeView inside it creates the views that setUI
        // touches; the reverse order would hit null fields.
        setDialog();
        setUI();
    }

    public void dismissDialog() {
        if (mDefaultPopup != null) {
            mDefaultPopup.dismiss();
        }
    }

    public void setFileList(ArrayList<File> fileList) {
        this.fileList = fileList;
        if (fileList == null) {
            Log.v("test", "GoogleRestorePopup setFileList is null");
        } else {
            Log.v("test", "GoogleRestorePopup setFileList size : " + fileList.size());
        }
        adaper.setList(fileList);
        isReceiveList = true;
        // A null list still counts as received, so setUI shows the no-data text instead of the
        // loading view.
        setUI();
    }

    public void setOnRestoreClickListener(OnRestoreClickListener listener) {
        this.mOnRestoreClickListener = listener;
    }

    private View makeView() {
        view = activity.getLayoutInflater().inflate(R.layout.layout_google_restore_popup, null);

        layout = view.findViewById(R.id.layout_google_restore_popup_layout);
        loadingLinearLayout = view.findViewById(R.id.layout_google_restore_popup_loading_layout);
        noneDateTextView = view.findViewById(R.id.layout_google_restore_popup_none_data_textview);
        listView = view.findViewById(R.id.layout_google_restore_popup_listview);
        adaper = new FileListAdaper();

        listView.setAdapter(adaper);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the outer list rather than the adapter's; both point at the same list
                // because setFileList sets both.
                selectFile = fileList.get(position);
                if (mOnRestoreClickListener != null) {
                    mOnRestoreClickListener.onClick(selectFile);
                }
                // Dismissing also fires any listener given to setOnMyDismissListener, so that
                // listener runs after every pick and not only after Close.
                dismissDialog();
            }
        });
        return view;
    }

    private void setUI() {
        // All three views are hidden first, so at most one of them is visible afterwards, and none
        // once a file has been chosen.
        loadingLinearLayout.setVisibility(View.GONE);
        noneDateTextView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        if (isReceiveList) {
            if (selectFile == null) {
                if (fileList != null && fileList.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    // Each row gets 40dp, capped at 200dp, plus 20dp of padding. For example, 3
                    // files give 120 + 20 = 140dp, and 7 files give 280, capped to 200, so 220dp.
                    int height = fileList.size() * 40;
                    if (height > 200) {
                        height = 200;
                    }
                    height += 20;
                    setLayoutHeight(Util.dpToPx(activity, height));
                } else {
                    noneDateTextView.setVisibility(View.VISIBLE);
                    setLayoutHeight(Util.dpToPx(activity, 50));
                }
            } else {
                // After a pick, the dialog keeps only a 50dp body with every content view hidden.
                setLayoutHeight(Util.dpToPx(activity, 50));
            }
        } else {
            loadingLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setLayoutHeight(int height) {
        // The cast requires the layout's parent to be a LinearLayout; any other parent type would
        // throw ClassCastException here.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
        lp.height = height;
        layout.setLayoutParams(lp);
    }

    private DataManager getDataManager() {
        return GlobalApplication.getGlobalApplicationContext().getDataManager();
    }

    /**
     * Left-pads values below 10 with a zero, so 7 gives "07" and 12 gives "12".
     */
    private String makeTwoNumber(int value) {
        String result;

        if (value < 10) {
            result = "0" + value;
        } else {
            result = value + "";
        }
        return result;
    }

    private void setDialog() {
        AlertDialog.Builder dialog;

        dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.popup_restore_select_file);
        dialog.setView(makeView());
        // A null listener still closes the dialog, because AlertDialog buttons dismiss it when
        // clicked.
        dialog.setNegativeButton(R.string.close, null);
        mDefaultPopup = dialog.create();
    }

    public void showDialog() {
        mDefaultPopup.show();
    }

    public void setOnMyDismissListener(DialogInterface.OnDismissListener listener) {
        mDefaultPopup.setOnDismissListener(listener);
    }

    /**
     * Backs the ListView with the popup's list; each row shows only the file's name.
     */
    private class FileListAdaper extends BaseAdapter {
        private ArrayList<File> fileList;


        public void setList(ArrayList<File> fileList) {
            this.fileList = fileList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView draws no rows before setFileList is
            // called.
            if (fileList != null) {
                return fileList.size();
            } else {
                return 0;
            }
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
            ViewHolder viewHolder;

            // Row views are recycled: a new one is inflated only when none is offered, and its
            // holder is stored as the view's tag so reuse skips findViewById.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.listview_google_restore_popup, null);
                viewHolder = new ViewHolder();

                viewHolder.convertView = convertView;
                viewHolder.nameTextView = convertView.findViewById(R.id.listview_google_restore_popup_textview);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            File fileData = fileList.get(position);
            viewHolder.nameTextView.setText(fileData.getName());

            return convertView;
        }

        private class ViewHolder {
            View convertView;
            TextView nameTextView;
        }
    }

    /**
     * Receives the Drive File the user tapped; it is called before the dialog is dismissed.
     */
    public interface OnRestoreClickListener {
        public abstract void onClick(File file);
    }
}
