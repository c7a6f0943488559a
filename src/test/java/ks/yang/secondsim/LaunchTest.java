package ks.yang.secondsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import ks.yang.secondsim.util.NotificationChannelManager;
import ks.yang.secondsim.view.IntroActivity;
import ks.yang.secondsim.view.MainActivity;
import ks.yang.secondsim.view.PermissionActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void allGrantedOpensMain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Device.PERMISSIONS);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main);
    }
}
