/*
 * Backs up the app's SQLite database to the user's Google Drive and restores it. It signs in with
 * the drive.file scope, keeps the account email and two backup flags in private preferences, and
 * lists, uploads, downloads and deletes Drive files. The constructor builds an OAuth2 credential
 * and, when an email is already stored, binds it to a Drive service right away. Otherwise
 * setAccount opens the sign-in screen, and the host activity must pass the result to
 * onActivityResult, whose success path builds the service. Requests are packed into RequestData,
 * run in the background by RequestTask, and reported back through OnGoogleDriveListener.onResult
 * with a ResultData.
 */
package ks.yang.secondsim.googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import ks.yang.secondsim.R;
import ks.yang.secondsim.util.Popup;
import ks.yang.secondsim.util.Util;

public class GoogleDriveManager {
    /**
     * The same scope is requested at sign-in, when building the sign-out client and on the
     * credential.
     */
    private static final String DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file";

    private final String APP_NAME = "SecondSim/1.0";
    private final String SEARCH_FOLDER_NAME = "ClevNote";

    /**
     * Created first in setDrive with no account; setAccount and setHelper later select the account
     * it gets tokens for.
     */
    private GoogleAccountCredential m_credential;
    private final HttpTransport m_transport = AndroidHttp.newCompatibleTransport();
    private final JsonFactory m_jsonFactory = JacksonFactory.getDefaultInstance();
    /**
     * Stays null until setHelper runs after a sign-in, and every Drive call below dereferences it,
     * so requests need a completed sign-in first.
     */
    private Drive driveService;
    private DriveServiceHelper mDriveServiceHelper;
    private Activity activity;
    private OnGoogleDriveListener mOnGoogleDriveListener;

    /**
     * Replaces the activity used for preferences, popups, toasts and sign-in; the credential and
     * Drive service built earlier keep the context they were created with.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public GoogleDriveManager(Activity activity) {
        Log.e("test", "GoogleDriveManager");
        this.activity = activity;
        // init needs activity to be assigned first, because the credential and the preferences
        // both read it.
        init();
    }

    private void init() {
        // The credential must exist before setAccount(false), which sets its account name.
        setDrive();
        // An account kept from an earlier run gets its Drive service now, so that auto backup
        // works without the settings tab being opened first.
        if (!"".equals(getGoogleId())) {
            setAccount(false);
        }
    }

    public void setOnGoogleDriveListener(OnGoogleDriveListener listener) {
        mOnGoogleDriveListener = listener;
    }

    /**
     * These activity request codes differ from the GOOGLE_REQ_TYPE values, so a listener can tell
     * a sign-in result from a Drive request result in onResult.
     */
    public static final int REQUEST_CODE_SIGN_IN = 13901;
    public static final int REQUEST_CODE_AUTHORIZATION = 13902;
    public static final String GOOGLE_REQ_PARAMS_FILE_ID = "file_id";
    public static final String GOOGLE_REQ_PARAMS_SAVE_FILE_PATH = "save_file_path";
    public static final String GOOGLE_REQ_PARAMS_UPLOAD_FILE_NAME = "upload_file_name";
    public static final String GOOGLE_REQ_PARAMS_FILE_NAME = "file_name";
    public static final String GOOGLE_REQ_PARAMS_FOLDER = "folder";

    private final String PRE_KEY_GOOGLE_ID = "google_id";
    private final String PRE_KEY_GOOGLE_AUTO_BACKUP = "google_auto_backup";
    private final String PRE_KEY_GOOGLE_BEFORE_DELETE = "google_before_delete";

    /**
     * Each request type picks one branch in RequestTask.doInBackground and comes back unchanged as
     * ResultData.reqType.
     */
    public static final int GOOGLE_REQ_TYPE_GET_FILE = 10001;
    public static final int GOOGLE_REQ_TYPE_DOWNLOAD = 10002;
    public static final int GOOGLE_REQ_TYPE_UPLOAD = 10003;
    public static final int GOOGLE_REQ_TYPE_AUTO_UPLOAD = 10004;
    public static final int GOOGLE_REQ_TYPE_DELETE_UPLOAD = 10005;

    public static final String MIME_TYPE_DB = "application/x-sqlite3";

    public static final String BACKUP_FOLDER_NAME = "SecondSim";

    /**
     * Generated backup names start with this text, and listing and deletion find backups by
     * searching for it, so changing it hides backups that already exist.
     */
    public static final String BACKUP_DB_NAME = "secondSim";
    public static final String BACKUP_DB_NAME_TYPE = ".db";

    private SharedPreferences getSp() {
        // One private preferences file holds the account email and both flags; an empty email
        // means no account is stored.
        SharedPreferences sPref = activity.getSharedPreferences("google_drive_data_pre", Context.MODE_PRIVATE);
        return sPref;
    }

    private boolean setGoogleId(String token) {
        boolean result = false;
        SharedPreferences sPref = getSp();
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(PRE_KEY_GOOGLE_ID, token);
        // commit writes synchronously and returns false if the write failed.
        result = editor.commit();

        return result;
    }

    public String getGoogleId() {
        SharedPreferences sPref = getSp();
        return sPref.getString(PRE_KEY_GOOGLE_ID, "");
    }

    public boolean setAutoBackup(boolean auto){
        boolean result = false;
        SharedPreferences sPref = getSp();
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(PRE_KEY_GOOGLE_AUTO_BACKUP, auto);
        result = editor.commit();

        return result;
    }

    public boolean isAutoBackup(){
        // Both flags count only while an email is stored, so after signOut clears it they read
        // false even though the stored flag is kept.
        if(getGoogleId().equals(""))
            return false;
        SharedPreferences sPref = getSp();
        return sPref.getBoolean(PRE_KEY_GOOGLE_AUTO_BACKUP, false);
    }

    public boolean setBeforeDelete(boolean auto){
        boolean result = false;
        SharedPreferences sPref = getSp();
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(PRE_KEY_GOOGLE_BEFORE_DELETE, auto);
        result = editor.commit();

        return result;
    }

    public boolean isBeforeDelete(){
        if(getGoogleId().equals(""))
            return false;
        SharedPreferences sPref = getSp();
        return sPref.getBoolean(PRE_KEY_GOOGLE_BEFORE_DELETE, false);
    }

    public void setAccount(boolean isReset) {
        Log.e("test", "GoogleDriveManager setAccount");
        // A reset, or no stored email, always goes through the interactive sign-in; otherwise the
        // stored email is reused without any UI.
        if (isReset || getGoogleId().equals("")) {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope(DRIVE_FILE_SCOPE))
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);
            // The sign-in result comes back in the host activity's onActivityResult, which has to
            // forward it to this class's onActivityResult.
            activity.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        } else {
            m_credential.setSelectedAccountName(getGoogleId());
            setHelper();
        }
    }

    public void signOut(Activity activity) {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DRIVE_FILE_SCOPE))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);
        // The listener is bound to the activity, so the stored email is cleared only when sign-out
        // completes while that activity is active; the Drive service built earlier is kept.
        client.signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        setGoogleId("");
                        if (mOnGoogleDriveListener != null) {
                            mOnGoogleDriveListener.onLogout();
                        }
                    }
                });
    }

    public void requestGetFile() {
        RequestData requestData = new RequestData();
        requestData.reqType = GOOGLE_REQ_TYPE_GET_FILE;
        // A file listing takes no parameters and shows no loading popup.
        requestTask(requestData, null);
    }

    public void requestDownloadFile(String fileId, String saveFilePath) {
        RequestData requestData = new RequestData();
        requestData.reqType = GOOGLE_REQ_TYPE_DOWNLOAD;
        requestData.params = new HashMap<>();
        requestData.params.put(GOOGLE_REQ_PARAMS_FILE_ID, fileId);
        requestData.params.put(GOOGLE_REQ_PARAMS_SAVE_FILE_PATH, saveFilePath);
        requestTask(requestData, null);
    }

    /**
     * The names change roles on the way down. doInBackground passes uploadFileName and fileName to
     * uploadFile, and uploadFile hands them to createFileInFolder swapped. So the local file read
     * is saveFilePath + "/" + fileName, and the Drive file is named uploadFileName.
     */
    public void requestUploadFile(String uploadFileName, String folderName, String fileName, String saveFilePath, String loadingMessage) {
        RequestData requestData = new RequestData();
        requestData.reqType = GOOGLE_REQ_TYPE_UPLOAD;
        requestData.params = new HashMap<>();
        requestData.params.put(GOOGLE_REQ_PARAMS_UPLOAD_FILE_NAME, uploadFileName);
        requestData.params.put(GOOGLE_REQ_PARAMS_FILE_NAME, fileName);
        requestData.params.put(GOOGLE_REQ_PARAMS_SAVE_FILE_PATH, saveFilePath);
        requestData.params.put(GOOGLE_REQ_PARAMS_FOLDER, folderName);
        requestTask(requestData, loadingMessage);
    }

    /**
     * Same parameters as a plain upload, but after a successful upload every Drive file whose name
     * contains BACKUP_DB_NAME that existed before this upload is deleted.
     */
    public void requestDeleteUploadFile(String uploadFileName, String folderName, String fileName, String saveFilePath, String loadingMessage) {
        RequestData requestData = new RequestData();
        requestData.reqType = GOOGLE_REQ_TYPE_DELETE_UPLOAD;
        requestData.params = new HashMap<>();
        requestData.params.put(GOOGLE_REQ_PARAMS_UPLOAD_FILE_NAME, uploadFileName);
        requestData.params.put(GOOGLE_REQ_PARAMS_FILE_NAME, fileName);
        requestData.params.put(GOOGLE_REQ_PARAMS_SAVE_FILE_PATH, saveFilePath);
        requestData.params.put(GOOGLE_REQ_PARAMS_FOLDER, folderName);
        requestTask(requestData, loadingMessage);
    }

    /**
     * Like the delete upload, except only earlier files whose names contain the auto backup name
     * are removed.
     */
    public void requestAutoUploadFile(String uploadFileName, String folderName, String fileName, String saveFilePath, String loadingMessage) {
        RequestData requestData = new RequestData();
        requestData.reqType = GOOGLE_REQ_TYPE_AUTO_UPLOAD;
        requestData.params = new HashMap<>();
        requestData.params.put(GOOGLE_REQ_PARAMS_UPLOAD_FILE_NAME, uploadFileName);
        requestData.params.put(GOOGLE_REQ_PARAMS_FILE_NAME, fileName);
        requestData.params.put(GOOGLE_REQ_PARAMS_SAVE_FILE_PATH, saveFilePath);
        requestData.params.put(GOOGLE_REQ_PARAMS_FOLDER, folderName);
        requestTask(requestData, loadingMessage);
    }

    private void requestTask(RequestData requestData, String loadingMessage) {
        // The popup is skipped when there is no activity or it is finishing, so nothing is shown
        // on a closing screen.
        if (requestData.reqType != GOOGLE_REQ_TYPE_GET_FILE && (activity != null && !activity.isFinishing())) {
            Popup.showLoadingPopup(activity, loadingMessage);
        }
        // A new task is created each time because an AsyncTask instance can run only once.
        new RequestTask().execute(requestData);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Log.e("test", "GoogleDriveManager onActivityResult requestCode : " + requestCode);
        // Both request codes are handled the same way, through handleLoginResult.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                handleLoginResult(resultData);
                if (mOnGoogleDriveListener != null) {
                    // onResult is called as soon as the sign-in listeners are registered, without
                    // waiting for the sign-in task; a successful login is reported separately
                    // through onLogIn.
                    mOnGoogleDriveListener.onResult(REQUEST_CODE_SIGN_IN, null);
                }
                break;
            case REQUEST_CODE_AUTHORIZATION:
                handleLoginResult(resultData);
                if (mOnGoogleDriveListener != null) {
                    mOnGoogleDriveListener.onResult(REQUEST_CODE_AUTHORIZATION, null);
                }
                break;
        }
    }


    private void setDrive() {
        // No account is selected yet; the exponential backoff governs retries when a token request
        // fails.
        m_credential = GoogleAccountCredential.usingOAuth2(activity,
                Collections.singletonList(DRIVE_FILE_SCOPE))
                .setBackOff(new ExponentialBackOff());
    }

    public void handleLoginResult(Intent resultData) {
        Log.e("test", "GoogleDriveManager handleLoginResult");
        // On success the email is stored before setHelper, and setHelper reads the last signed-in
        // account from the sign-in library.
        GoogleSignIn.getSignedInAccountFromIntent(resultData)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        Log.e("test", "GoogleDriveManager handleLoginResult onSuccess");
                        setGoogleId(googleSignInAccount.getEmail());
                        setHelper();

                        if (mOnGoogleDriveListener != null) {
                            mOnGoogleDriveListener.onLogIn(googleSignInAccount);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("test", "GoogleDriveManager handleLoginResult onFailure");
                        e.printStackTrace();
                        // On failure no email is stored, so the next setAccount(false) starts the
                        // interactive sign-in again.
                        Toast.makeText(activity, "Google login fail : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void setHelper() {
        // Each login selects its account on the credential. The Drive service is built only once
        // per manager and asks the credential for a token on every request.
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        // This needs a signed-in account to exist; the account chosen here overrides the name set
        // in setAccount.
        m_credential.setSelectedAccount(googleSignInAccount.getAccount());
        // The service is built only once per manager, so later logins change only the credential's
        // account.
        if (mDriveServiceHelper == null) {
            driveService = new Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    m_credential)
                    .setApplicationName(activity.getString(R.string.app_name))
                    .build();
            mDriveServiceHelper = new DriveServiceHelper(activity, driveService);
            setGoogleId(googleSignInAccount.getEmail());
        }
    }


    /**
     * doInBackground runs off the main thread, and onPostExecute delivers the result on the main
     * thread.
     */
    private class RequestTask extends AsyncTask<RequestData, String, ResultData> {

        @Override
        protected ResultData doInBackground(RequestData... params) {

            HashMap<String, String> p = params[0].params;
            int reqType = params[0].reqType;
            ResultData result = null;
            if (reqType == GOOGLE_REQ_TYPE_GET_FILE) {
                try {
                    result = getFileList();

                    // keep only backup files
                    if (result.object != null && result.object instanceof ArrayList) {
                        ArrayList<File> list = (ArrayList<File>) result.object;
                        for (int i = 0; i < list.size(); i++) {
                            File temp = list.get(i);
                            // The match is case-sensitive, so a folder named BACKUP_FOLDER_NAME
                            // ("SecondSim") is dropped, while "secondSim_auto_..." files stay
                            // because they contain "secondSim".
                            if (!temp.getName().contains(BACKUP_DB_NAME)) {
                                list.remove(i);
                                // Stepping back one index re-checks the element that shifted into
                                // the removed slot.
                                i--;
                            }
                        }
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (params[0].reqType == GOOGLE_REQ_TYPE_DOWNLOAD) {
                String fileId = p.get(GOOGLE_REQ_PARAMS_FILE_ID);
                String saveFilePath = p.get(GOOGLE_REQ_PARAMS_SAVE_FILE_PATH);
                result = downloadFile(fileId, saveFilePath);
            } else if (params[0].reqType == GOOGLE_REQ_TYPE_UPLOAD) {

                String uploadFileName = p.get(GOOGLE_REQ_PARAMS_UPLOAD_FILE_NAME);
                String folderName = p.get(GOOGLE_REQ_PARAMS_FOLDER);
                String saveFilePath = p.get(GOOGLE_REQ_PARAMS_SAVE_FILE_PATH);
                String fileName = p.get(GOOGLE_REQ_PARAMS_FILE_NAME);

                String folderID = "";

                try {
                    ResultData folder = getFileList();

                    if (folder.object != null && folder.object instanceof ArrayList) {
                        ArrayList<File> list = (ArrayList<File>) folder.object;
                        for (int i = 0; i < list.size(); i++) {
                            File f = list.get(i);
                            // The first file named exactly folderName gives the folder id. If none
                            // matches, folderID stays "" and uploadFile creates a new folder.
                            if (f.getName().equals(folderName)) {
                                folderID = f.getId();
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Without the listing the folder is unknown: nothing is uploaded or deleted.
                    folderID = null;
                }

                if (folderID != null) result = uploadFile(folderID, uploadFileName, folderName, fileName, saveFilePath);

            } else if (params[0].reqType == GOOGLE_REQ_TYPE_DELETE_UPLOAD) {

                String uploadFileName = p.get(GOOGLE_REQ_PARAMS_UPLOAD_FILE_NAME);
                String folderName = p.get(GOOGLE_REQ_PARAMS_FOLDER);
                String saveFilePath = p.get(GOOGLE_REQ_PARAMS_SAVE_FILE_PATH);
                String fileName = p.get(GOOGLE_REQ_PARAMS_FILE_NAME);

                String folderID = "";

                ArrayList<File> deleteFileList = new ArrayList<>();
                try {
                    ResultData folder = getFileList();

                    if (folder.object != null && folder.object instanceof ArrayList) {
                        ArrayList<File> list = (ArrayList<File>) folder.object;
                        for (int i = 0; i < list.size(); i++) {
                            File f = list.get(i);
                            // There is no break here, so when several files share the folder name,
                            // the last one listed gives the id.
                            if (f.getName().equals(folderName)) {
                                folderID = f.getId();
                            }
                            // The match runs over the whole listing, in any folder, and includes
                            // auto backups, since "secondSim_auto" contains "secondSim".
                            if (f.getName().contains(BACKUP_DB_NAME)) {
                                deleteFileList.add(f);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Without the listing the folder is unknown: nothing is uploaded or deleted.
                    folderID = null;
                }

                // deleteFileList was built before this upload, so the new backup is never in it;
                // only backups that already existed are removed, and only once the upload succeeded.
                if (folderID != null) result = uploadFile(folderID, uploadFileName, folderName, fileName, saveFilePath);
                if (result != null && result.isSuccess) deleteFile(deleteFileList);

            }else if (params[0].reqType == GOOGLE_REQ_TYPE_AUTO_UPLOAD) {
                String uploadFileName = p.get(GOOGLE_REQ_PARAMS_UPLOAD_FILE_NAME);
                String folderName = p.get(GOOGLE_REQ_PARAMS_FOLDER);
                String saveFilePath = p.get(GOOGLE_REQ_PARAMS_SAVE_FILE_PATH);
                String fileName = p.get(GOOGLE_REQ_PARAMS_FILE_NAME);

                String folderID = "";

                ArrayList<File> deleteFileList = new ArrayList<>();
                try {
                    ResultData folder = getFileList();

                    if (folder.object != null && folder.object instanceof ArrayList) {
                        ArrayList<File> list = (ArrayList<File>) folder.object;
                        for (int i = 0; i < list.size(); i++) {
                            File f = list.get(i);
                            if (f.getName().equals(folderName)) {
                                folderID = f.getId();
                            }
                            // Only names containing "secondSim_auto" are collected, so manual
                            // backups named "secondSim_<time>.db" are kept.
                            if (f.getName().contains(getAutoBackupDBName())) {
                                deleteFileList.add(f);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Without the listing the folder is unknown: nothing is uploaded or deleted.
                    folderID = null;
                }

                if (folderID != null) result = uploadFile(folderID, uploadFileName, folderName, fileName, saveFilePath);
                // Earlier auto backups go only once the new one is uploaded.
                if (result != null && result.isSuccess) deleteFile(deleteFileList);
            }

            // This covers a request whose listing threw, leaving result null, so onPostExecute
            // always gets a non-null ResultData.
            if (result == null){
                result = new ResultData();
                result.isSuccess = false;
            }
            // The request type is copied onto every result, success or failure, so the listener
            // can route it.
            result.reqType = params[0].reqType;
            return result;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);
            // The popup is hidden after every request, including a listing that never showed one.
            Popup.hideLoadingPopup();

            if (mOnGoogleDriveListener != null){
                mOnGoogleDriveListener.onResult(resultData.reqType, resultData);
            }
        }
    }

    /**
     * This throws IOException instead of wrapping it, so a failed listing leaves the caller's
     * result unset; on success, object always holds an ArrayList of File.
     */
    public ResultData getFileList() throws IOException {
        ResultData resultData = new ResultData();
        resultData.isSuccess = true;

        ArrayList<File> list = new ArrayList<>();


        String pageToken = null;
        // Each response holds one page plus a token for the next page; a null token ends the loop,
        // so every page is gathered into one list.
        do {
            // trashed=false leaves trashed files out, so they are never matched as a folder or
            // picked for deletion.
            FileList result = driveService.files().list()
                    .setSpaces("drive")
                    .setQ("trashed=false")
                    .setPageToken(pageToken)
                    .execute();
            Log.e("test", "Found files size : " + result.getFiles().size());
            for (File file : result.getFiles()) {
                Log.e("test", "Found file: " + file.getName() + " " + file.getId());
                list.add(file);
            }
            pageToken = result.getNextPageToken();

        } while (pageToken != null);

        resultData.object = list;
        return resultData;
    }

    /**
     * An empty folderId means no folder was found, so one named folderName is created first. An
     * empty id after that, from a failed create, fails without uploading. folderId must not be
     * null.
     */
    public ResultData uploadFile(String folderId, String fileName, String folderName, String uploadFileName, String path) {
        ResultData result = null;
        if ("".equals(folderId)) {
            folderId = createFolder(folderName);
        }
        if (folderId.equals("")) {
            result = new ResultData();
            result.isSuccess = false;
        } else {
            result = createFileInFolder(path, uploadFileName, MIME_TYPE_DB, folderId, fileName);
        }


        return result;
    }

    /**
     * Each file is deleted on its own, so one failure is logged and the rest still go.
     */
    public void deleteFile(ArrayList<File> list) {
        for (int i = 0; i < list.size(); i++) {
            try {
                // The Drive v3 files.delete call removes the file permanently, skipping the trash.
                driveService.files().delete(list.get(i).getId()).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The folder MIME type makes Drive create a folder, and asking only for the id keeps the
     * response small. It returns "" on failure, which uploadFile treats as a failed upload.
     */
    public String createFolder(String folderName) {
        String fileId = "";
        File fileMetadata = null;
        try {
            fileMetadata = new File();
            fileMetadata.setName(folderName);
            fileMetadata.setMimeType("application/vnd.google-apps.folder");
            fileId = driveService.files().create(fileMetadata)
                    .setFields("id")
                    .execute().getId();
        } catch (IOException e) {
            fileId = "";
            e.printStackTrace();
        }


        return fileId;
    }

    /**
     * The uploaded file gets folderId as its only parent. title names the local file and fileName
     * the Drive file. Only isSuccess is set; object stays null.
     */
    public ResultData createFileInFolder(String path, String title, String mimetype, String folderId, String fileName) {
        ResultData result = new ResultData();

        try {
            File fileMetadata = new File();
            fileMetadata.setName(fileName);
            fileMetadata.setParents(Collections.singletonList(folderId));
            // local file to upload
            java.io.File file = new java.io.File(path + "/" + title);
            FileContent mediaContent = new FileContent(mimetype, file);

            // create the file in Drive and print its ID
            File uploadedFile = driveService.files().create(fileMetadata, mediaContent)
                    .setFields("id, parents")
                    .execute();
            System.out.println("File ID: " + uploadedFile.getId());
            result.isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
            result.isSuccess = false;
        }

        return result;
    }

    /**
     * With makeTimeStr giving T, this returns "secondSim_" + T + ".db". That contains "secondSim"
     * but not "secondSim_auto", so only delete uploads remove it.
     */
    public String getBackupDBFileName() {
        StringBuilder result = new StringBuilder();

        result.append(BACKUP_DB_NAME);
        result.append("_");
        result.append(makeTimeStr());
        result.append(BACKUP_DB_NAME_TYPE);

        return result.toString();
    }

    public String getAutoBackupDBFileName() {
        StringBuilder result = new StringBuilder();

        result.append(getAutoBackupDBName());
        result.append("_");
        result.append(makeTimeStr());
        result.append(BACKUP_DB_NAME_TYPE);

        return result.toString();
    }

    /**
     * Gives "secondSim_auto", used both to build auto backup names and to pick earlier auto
     * backups for deletion.
     */
    public String getAutoBackupDBName() {
        StringBuilder builder = new StringBuilder();
        builder.append(BACKUP_DB_NAME);
        builder.append("_");
        builder.append("auto");
        return builder.toString();
    }

    /**
     * Reads the device's local time, appending date digits, "_", then time digits. The year is
     * YEAR % 100 and is not passed through makeTwoNumber, so it goes in as a plain number.
     */
    private String makeTimeStr() {
        Calendar cal = Calendar.getInstance();
        StringBuilder time = new StringBuilder();
        time.append(cal.get(Calendar.YEAR) % 100);
        // Calendar.MONTH counts from 0, so adding 1 gives the usual month number.
        time.append(Util.makeTwoNumber(cal.get(Calendar.MONTH) + 1));
        time.append(Util.makeTwoNumber(cal.get(Calendar.DATE)));
        time.append("_");
        time.append(Util.makeTwoNumber(cal.get(Calendar.HOUR_OF_DAY)));
        time.append(Util.makeTwoNumber(cal.get(Calendar.MINUTE)));
        time.append(Util.makeTwoNumber(cal.get(Calendar.SECOND)));
        return time.toString();
    }

    /**
     * Writes the Drive file's content to saveFilePath, replacing any file already there; isSuccess
     * reports whether the download threw.
     */
    public ResultData downloadFile(String fileId, String saveFilePath){
        ResultData resultData = new ResultData();
        try {

            java.io.File saveFile = new java.io.File(saveFilePath);
            // try-with-resources closes the stream even when the download throws.
            try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                driveService.files().get(fileId).executeMediaAndDownloadTo(fos);
            }

            resultData.isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
            resultData.isSuccess = false;
        }

        return resultData;
    }

    /**
     * Inner classes tie each instance to this manager; params is null for a listing and holds
     * GOOGLE_REQ_PARAMS_* keys otherwise.
     */
    public class RequestData {
        public int reqType;
        public HashMap<String, String> params;
    }

    /**
     * isSuccess is false unless set. Only a listing sets object (an ArrayList of File), and
     * reqType is filled in just before the task returns.
     */
    public class ResultData {
        public boolean isSuccess;
        public Object object;
        public int reqType;
    }

    /**
     * All callbacks run on the main thread: onLogIn and onLogout from sign-in tasks, and onResult
     * from both onActivityResult and RequestTask.
     */
    public interface OnGoogleDriveListener {
        public void onLogIn(GoogleSignInAccount account);

        public void onLogout();

        public void onResult(int reqType, ResultData resultData);
    }
}
