/*
 * Start screen: it sets up the notification channel and, 100 ms later, checks permissions through
 * PermissionManager. A success result opens MainActivity and any other result opens
 * PermissionActivity. The intro then finishes, so it is not left behind the next screen.
 */
package ks.yang.secondsim.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ks.yang.secondsim.R;
import ks.yang.secondsim.util.NotificationChannelManager;
import ks.yang.secondsim.util.PermissionManager;

public class IntroActivity extends BaseActivity {
    private PermissionManager mPermissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        init();
        NotificationChannelManager.createNotificationChannel(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init() {
        setDelay();
    }

    private void setDelay() {
        // This Handler is created on the main thread in onCreate, so it uses that thread's looper.
        // The message content is ignored; the delayed message only triggers checkPermission.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                checkPermission();
            }
        };
        handler.sendEmptyMessageDelayed(0, 100);
    }

    private void checkPermission() {
        // The manager and its listener are made once, and later calls reuse them.
        if (mPermissionManager == null) {
            mPermissionManager = new PermissionManager(this);
            mPermissionManager.setOnCheckResultListener(new PermissionManager.OnCheckResultListener() {
                @Override
                public void onResult(int result) {
                    Log.e("test", "checkPermission onResult : " + result);
                    Intent intent = new Intent();
                    // Only CHECK_RESULT_SUCCESS leads to MainActivity. Every other result value
                    // goes to PermissionActivity.
                    if (result == PermissionManager.CHECK_RESULT_SUCCESS) {
                        intent.setClass(IntroActivity.this, MainActivity.class);
                    } else {
                        intent.setClass(IntroActivity.this, PermissionActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
            });
        }
        mPermissionManager.checkPermissions(false, true, false);
    }
}
