/*
 * Static helpers used across the app. They start the backup service, map the SIM's country to an
 * international dialing prefix and strip it from numbers, check numeric text, and format small
 * numbers and dp sizes. They also open URLs or the messaging screen through intents, and locate
 * the database directory. The two country-code helpers share one lookup, the R.array.CountryCodes
 * entries read as "code,ISO" pairs compared against the SIM's country ISO.
 */
package ks.yang.secondsim.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;

import ks.yang.secondsim.R;
import ks.yang.secondsim.data.DB;
import ks.yang.secondsim.googledrive.GoogleAutoBackupService;

public class Util {
	
	public static void startAutoBackupService(Context context){
		Intent backupIntent = new Intent();
		backupIntent.setClass(context, GoogleAutoBackupService.class);
		
		startForegroundService(context, backupIntent);
	}
	
	/**
	 * From Android O on, background starts must use startForegroundService, and the started
	 * service is then expected to call startForeground soon after.
	 */
	public static void startForegroundService(Context context, Intent intent){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
	}
	
	public static int getNotificationIcon(){
		return R.drawable.icon;
	}
	
	/**
	 * Returns "+" plus the code whose ISO matches the SIM's country, or "0" when none matches.
	 * Example: entry "44,GB" and SIM ISO "gb" become "+44". Each entry must contain a comma.
	 */
	public static String GetCountryZipCode(Context context){
		String countryIso = "";
		String countryZipCode = "0";

		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		countryIso = manager.getSimCountryIso().toUpperCase();
		String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);
		
		for(int i=0; i<countryCodes.length; i++){
			String[] codeAndIso = countryCodes[i].split(",");
			if(codeAndIso[1].trim().equals(countryIso.trim())){
				countryZipCode = "+"+codeAndIso[0];
				break;
			}
		}
		return countryZipCode;
	}
	
	/**
	 * Numbers that are null or have no leading "+" come back unchanged.
	 */
	public static String removeCountryZipCode(Context context, String number){
		if(number == null || !number.startsWith("+")){
			return number;
		}
		
		String countryIso= "";
		String resultNumber = number;

		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		countryIso = manager.getSimCountryIso().toUpperCase();
		String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);
		
		for(int i=0; i<countryCodes.length; i++){
			String[] codeAndIso = countryCodes[i].split(",");
			if(codeAndIso[1].trim().equals(countryIso.trim())){
				String countryZipCode = "+"+codeAndIso[0];
				// The loop stops only when the prefix actually matches. Example: SIM ISO GB and
				// "+447700" become "07700".
				if(number.startsWith(countryZipCode)){
					resultNumber = resultNumber.replace(countryZipCode, "0");
					break;
				}
			}
		}
		
		return resultNumber;
	}
	
	/**
	 * Any text Long.parseLong accepts counts, so "-5" and "+5" are true, while "1.5", "" and
	 * values beyond the long range are false.
	 */
	public static boolean isNumber(String text){
		if(text != null && !"".equals(text)){
			try{
				Long.parseLong(text);
				return true;
			}catch(Exception e){
				return false;
			}
		}
		
		return false;
	}
	
	public static void openUrl(Activity a, String url){
		Log.d("test", "Util] openUrl : "+url);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		a.startActivity(intent);
	}
	
	/**
	 * When the database file exists, the result is its path cut just before the file name, which
	 * gives the directory with a trailing separator. Otherwise it falls back to the usual
	 * databases folder under the package.
	 */
	public static String getDBPath(Context c){
		String DB_PATH = "";
		
		String databasePath = DB.FILE_NAME;
		
		File dbFile = c.getDatabasePath(databasePath);
        if (dbFile.exists()) {
        	DB_PATH = dbFile.getPath().split(databasePath)[0];
        } else {
        	DB_PATH = "/data/data/" + c.getPackageName() + "/databases/";
        }
        
        return DB_PATH;
	}

	/**
	 * Pads to two digits for times and dates: 7 becomes "07", 12 stays "12".
	 */
	public static String makeTwoNumber(int number){
        if(number < 10){
            return "0" + number;
        }else{
            return number + "";
        }
    }
	
	/**
	 * The result is truncated, not rounded: 10dp at density 1.5 gives 15, and 3dp at 1.33 gives 3.
	 */
	public static int dpToPx(Context context, float dp){
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	public static void openMessagePage(Context context, String number){
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("address", number);
        // The address extra and this MIME type open the platform's messaging screen with the
        // number filled in.
        sendIntent.setType("vnd.android-dir/mms-sms");
        context.startActivity(sendIntent);
    }
}
