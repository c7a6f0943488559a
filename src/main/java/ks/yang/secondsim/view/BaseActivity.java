/*
 * Base for the app's screens. Each one is locked to portrait and added to the GlobalApplication
 * activity list on creation, then removed on destroy. It is the application's current activity
 * only between onResume and onPause, where the value is set and then cleared to null. Subclasses
 * reach the shared DataManager through the application object and can use canBackPressed to
 * require a second back press before leaving.
 */
package ks.yang.secondsim.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ks.yang.secondsim.GlobalApplication;
import ks.yang.secondsim.R;
import ks.yang.secondsim.data.DataManager;

public class BaseActivity extends AppCompatActivity {
    private long finishTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        GlobalApplication.getGlobalApplicationContext().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalApplication.setCurrentActivity(this);
    }

    // Returns true only when back is pressed twice within two seconds
    protected boolean canBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Example: a press at 10000 ms stores 10000 and returns false; a press at 11500 gives
        // 1500, which is not over 2000, so it returns true. A press at 12500 instead restarts the
        // window.
        if (currentTime - finishTime > 2000) {
            finishTime = currentTime;
            Toast.makeText(this, R.string.toast_end_app, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalApplication.setCurrentActivity(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalApplication.getGlobalApplicationContext().removeActivity(this);
    }

    public DataManager getDataManager() {
        return GlobalApplication.getGlobalApplicationContext().getDataManager();
    }
}
