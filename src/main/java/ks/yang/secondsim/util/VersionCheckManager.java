/*
 * Asks a version-check server for the newest release of this app and caches the answer in the
 * default SharedPreferences. The constructor reads the installed version code and name.
 * requestRecentlyVersion builds a query URL and runs RequestAsyncTask, which fetches the response
 * off the main thread, parses it and stores the latest version, the store URLs, the app idx and
 * the package. On the main thread afterwards, the listener gets the stored version. The getters
 * read those preferences, falling back to the installed version or the default store URLs until a
 * response has been saved.
 */
package ks.yang.secondsim.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckManager {
	private OnReceiveRecentlyVersionListener listener;
	/**
	 * Shared by all getters and setters; every put uses commit, so it writes synchronously and
	 * returns whether the write succeeded.
	 */
	private SharedPreferences mSharedPreferences;
	
	private int currentVersionCode;
	private String currentVersionName;
	private String defaultMarketUrl;
	private Activity activity;
	
	private final String DEVELOPER_OTHER_APP_URL = "https://play.google.com/store/search?q=ExampleDeveloper";
	private final String VERSION_CHECK_URL = "https://version.example/app/version_check/app_version_check.php";
	/**
	 * Query parameter names sent to the version-check server.
	 */
	private final String PARAMETER_PACKAGE = "package";
	private final String PARAMETER_VERSION_CODE = "version_code";
	private final String PARAMETER_VERSION_NAME = "version_name";
	private final int CONNECT_TIME_OUT = 30000;	//30sec
	/**
	 * Charset used to read the server response.
	 */
	private final String RECORD_TYPE = "UTF-8";
	
	/*
	 * KEY
	 */
	private final String KEY_VERSION_CODE = "version_code";
	/**
	 * SharedPreferences keys under which the parsed response is cached.
	 */
	private final String KEY_VERSION_NAME = "version_name";
	private final String KEY_MARKET_URL = "market_url";
	private final String KEY_MARKET_DEVELOPER_URL = "market_developer_url";
	private final String KEY_APP_IDX = "app_idx";
	private final String KEY_PACKAGE = "package";
	
	public VersionCheckManager(Activity activity){
		this.activity = activity;
		defaultMarketUrl = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		// If the package lookup fails, currentVersionName stays null and currentVersionCode stays
		// 0.
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			currentVersionName = pInfo.versionName;
			currentVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void setOnReceiveRecentlyVersionListener(OnReceiveRecentlyVersionListener listener){
		this.listener = listener;
	}
	
	private boolean putMarketUrl(String storeUrl){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_MARKET_URL, storeUrl);
		return editor.commit();
	}
	
	public String getMarketUrl(){
		return mSharedPreferences.getString(KEY_MARKET_URL, defaultMarketUrl);
	}
	
	private boolean putMarketDeveloperUrl(String storeDeveloperUrl){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_MARKET_DEVELOPER_URL, storeDeveloperUrl);
		return editor.commit();
	}
	
	public String getMarketDeveloperUrl(){
		return mSharedPreferences.getString(KEY_MARKET_DEVELOPER_URL, DEVELOPER_OTHER_APP_URL);
	}
	
	private boolean putVersion(int versionCode, String versionName){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(KEY_VERSION_CODE, versionCode);
		editor.putString(KEY_VERSION_NAME, versionName);
		return editor.commit();
	}
	
	public int getCurrentVersionCode(){
		return currentVersionCode;
	}
	
	public String getCurrentVersionName(){
		return currentVersionName;
	}
	
	public int getRecentlyVersionCode(){
		return mSharedPreferences.getInt(KEY_VERSION_CODE, currentVersionCode);
	}
	
	public boolean setAppIdx(int idx){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(KEY_APP_IDX, idx);
		return editor.commit();
	}
	
	public int getAppIdx(){
		return mSharedPreferences.getInt(KEY_APP_IDX, -1);
	}
	
	public boolean setPackage(String packageName){
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_PACKAGE, packageName);
		return editor.commit();
	}
	
	public String getPackage(){
		return mSharedPreferences.getString(KEY_PACKAGE, "");
	}
	
	public String getRecentlyVersionName(){
		return mSharedPreferences.getString(KEY_VERSION_NAME, currentVersionName);
	}
	
	private class RequestAsyncTask extends AsyncTask<String, Integer, Boolean>{
		
		/**
		 * Any network or JSON failure stores the installed version as the latest, so listeners
		 * then see no newer release.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			String url;
			try {
				url = params[0];
				Log.e("VersionCheckManager", "request : " + url);
				
				String json = getJson(url);
				parser(json);
			
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			putVersion(currentVersionCode, currentVersionName);
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			Log.e("VersionCheckManager", "result : " + result);
			if(listener != null){
				listener.onReceive(getRecentlyVersionCode(), getRecentlyVersionName());
			}
		}
	}
	
	/**
	 * The query looks like "?package=<name>&version_code=<code>&version_name=<name>" appended to
	 * the check URL, and the response is handled asynchronously by RequestAsyncTask.
	 */
	public void requestRecentlyVersion(String packageName){
		String serverUrl, pkg, versionCode, versionName;  
		
		pkg = "?" + PARAMETER_PACKAGE + "=" + packageName;
		versionCode = "&" + PARAMETER_VERSION_CODE + "=" + currentVersionCode;
		versionName = "&" + PARAMETER_VERSION_NAME + "=" + currentVersionName;
		serverUrl = VERSION_CHECK_URL + pkg + versionCode + versionName;
		
		new RequestAsyncTask().execute(serverUrl);
	}
	
	private String getJson(String url)throws IOException{
		StringBuilder json = new StringBuilder();
		
		URL Url = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)Url.openConnection();
		
		if(conn != null){
			try {
				conn.setConnectTimeout(CONNECT_TIME_OUT);
				conn.setUseCaches(false);
				
				// Only an HTTP 200 body is read. Any other status leaves json empty, which new
				// JSONObject then rejects with a JSONException, sending the task down its failure
				// path.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), RECORD_TYPE))) {
						while(true){
							final String line = reader.readLine();
							
							if(line == null){
								break;
							}else{
								json.append(line + "\n");
							}
						}
					}
				}
			} finally {
				conn.disconnect();
			}
		}
		Log.d("test", "json : " + json.toString());
		return json.toString();
	}
	
	/**
	 * Requires result > 0. With result 0 nothing is stored, yet the task still counts as a success
	 * and the listener gets whatever was cached before. A missing data key throws JSONException.
	 */
	private void parser(String json) throws JSONException{
		JSONObject rootObj = new JSONObject(json);
		int result = rootObj.getInt("result");
		
		if(result > 0){
			JSONObject dataObj = rootObj.getJSONObject("data");
			int idx = dataObj.getInt("idx");
			String packageName = dataObj.getString("package");
			String name = dataObj.getString("name");
			int versionCode = dataObj.getInt("version_code");
			String versionName = dataObj.getString("version_name");
			String marketUrl = dataObj.getString("market_url");
			String marketDeveloperUrl = dataObj.getString("market_developer_url");
			
			Log.d("VersionCheckManager", "idx : " + idx);
			Log.d("VersionCheckManager", "packageName : " + packageName);
			Log.d("VersionCheckManager", "appName : " + name);
			Log.d("VersionCheckManager", "versionCode : " + versionCode);
			Log.d("VersionCheckManager", "versionName : " + versionName);
			Log.d("VersionCheckManager", "marketUrl : " + marketUrl);
			Log.d("VersionCheckManager", "marketDeveloperUrl : " + marketDeveloperUrl);
			
			// The stored version never drops below the installed one. Example: installed 12,
			// server 10, so 12 and its name are saved.
			if(currentVersionCode > versionCode){
				versionCode = currentVersionCode;
				versionName = currentVersionName;
			}
			
			putVersion(versionCode, versionName);
			
			// An empty URL from the server keeps the previously stored one, or the default.
			if(marketUrl != null && !"".equals(marketUrl)){
				putMarketUrl(marketUrl);
			}
			
			if(marketDeveloperUrl != null && !"".equals(marketDeveloperUrl)){
				putMarketDeveloperUrl(marketDeveloperUrl);
			}
			
			setAppIdx(idx);
			setPackage(packageName);
		}
	}
	
	private String encording(String text){
		String result = "";
		if(text != null && !"".equals(text)){
			try {
				result = URLEncoder.encode(new String(text.getBytes(RECORD_TYPE)));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
}
