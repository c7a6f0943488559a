package ks.yang.secondsim.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import ks.yang.secondsim.R;
import ks.yang.secondsim.util.PermissionManager;

/**
 * Gate screen that moves to MainActivity once the permission check reports success.
 */
public class PermissionActivity extends BaseActivity {

    private PermissionManager mPermissionManager;
    private boolean isClickCheckPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check re-runs on resume only after the user has tapped the button once.
        if (isClickCheckPermission)
            checkPermission();
    }

    public void clickedSetPermission(View view) {
        isClickCheckPermission = true;
        checkPermission();
    }

    //현재 디바이스에 설정된 권한 여부 확인후 프로세스 실행
    private void checkPermission() {
        // The manager and its listener are created once and reused on every later check.
        if (mPermissionManager == null) {
            mPermissionManager = new PermissionManager(this);
            mPermissionManager.setOnCheckResultListener(new PermissionManager.OnCheckResultListener() {
                @Override
                public void onResult(int result) {
                    Log.e("test", "checkPermission onResult : " + result);
                    // Success opens the main screen and finishes this one, so back does not return
                    // here. Both RECHECK and FAIL run the check again.
                    if (result == PermissionManager.CHECK_RESULT_SUCCESS) {
                        Intent intent = new Intent();
                        intent.setClass(PermissionActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (result == PermissionManager.CHECK_RESULT_RECHECK) {
                        checkPermission();
                    } else if (result == PermissionManager.CHECK_RESULT_FAIL) {
                        checkPermission();
                    }
                }
            });
        }
        mPermissionManager.checkPermissions(true, true, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A screen recreated while the request was open (rotated) has no manager yet: it checks
        // again, as a tap on the button does.
        if (mPermissionManager == null) clickedSetPermission(null);
        else mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
