/*
 * Drives app launch and PermissionActivity under Robolectric: each test sets up a device through
 * Device, opens a screen and checks which activity comes next. The permission tests follow a fixed
 * order: click the request button, grant or deny on the application shadow, answer the request
 * through answerPermissionRequest, then set the battery exemption on the PowerManager shadow and
 * resume so the screen checks again. The channel tests call NotificationChannelManager against
 * either Robolectric's notification manager or DeviceNotificationManager, which returns a list the
 * caller may change.
 */
package ks.yang.secondsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ks.yang.secondsim.util.NotificationChannelManager;
import ks.yang.secondsim.view.MainActivity;
import ks.yang.secondsim.view.PermissionActivity;

/** Launch, the permission screen and the notification channels. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchOpensMainWhenAllIsGrantedAndCreatesTheChannel() throws Exception {
        // A single SIM in slot 0 and no permission revoked, unlike the next test, so launch goes
        // straight to MainActivity.
        Device.setUp(Device.sim(0, "SKT", "+821011112222"));
        assertTrue(Device.launch() instanceof MainActivity);
        NotificationManager manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // No test step creates the channel, so the launch path itself must have created it.
        assertNotNull(manager.getNotificationChannel(NotificationChannelManager.NOTIFICATION_CHANNEL_ID));
    }

    @Test
    public void launchOpensPermissionScreenWhenAPermissionIsMissing() throws Exception {
        Device.setUp();
        // Revoking one entry of Device.PERMISSIONS after setUp is enough to send launch to the
        // permission screen.
        shadowOf(Device.app()).denyPermissions(Device.PERMISSIONS[2]);
        assertTrue(Device.launch() instanceof PermissionActivity);
    }

    @Test
    public void permissionScreenRequestsPermissionsThenExemptionThenOpensMain() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        clickPermissionButton(activity);
        // The button must ask for every entry of Device.PERMISSIONS in one request.
        assertEquals(Device.PERMISSIONS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // Granted on the shadow before the answer arrives, so any permission check made while the
        // answer is handled sees them granted.
        shadowOf(Device.app()).grantPermissions(Device.PERMISSIONS);
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        // With the permissions in place, the next step is the battery-optimisation exemption
        // screen, started by action rather than by component.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // Marking the package exempt and then cycling pause and resume acts like coming back from
        // the settings screen; the resume is what moves on to MainActivity.
        shadowOf((PowerManager) Device.app().getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(Device.app().getPackageName(), true);
        controller.pause().resume();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // PermissionActivity must close itself once it has started MainActivity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionScreenAsksAgainAfterARefusal() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = controller.get();
        clickPermissionButton(activity);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // Paused before the answer and resumed after it, as when the system dialog covers the
        // screen; the resume must send a fresh request.
        controller.pause();
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        controller.resume();
        // assertNotSame proves this is a second request object, not the first one read again.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Device.PERMISSIONS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // Drains every started intent: none may be the exemption screen, and none may name a
        // component such as MainActivity.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
            assertNull(started.getComponent());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void permissionScreenRecreatedDuringTheRequestChecksAgain() {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        clickPermissionButton(controller.get());
        // recreate() destroys the activity and builds a new one, so the answer reaches an instance
        // that never saw the click and must still move on to the exemption step.
        PermissionActivity activity = controller.recreate().get();
        shadowOf(Device.app()).grantPermissions(Device.PERMISSIONS);
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** A device hands the caller a list that it may change; Robolectric's own is read-only. */
    @Implements(NotificationManager.class)
    public static class DeviceNotificationManager extends ShadowNotificationManager {
        @Implementation
        @Override
        public List<NotificationChannel> getNotificationChannels() {
            return new ArrayList<>(super.getNotificationChannels());
        }
    }

    @Test
    @Config(shadows = DeviceNotificationManager.class)
    public void channelsAreKeptEqualToTheAppsList() {
        NotificationManager manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel the app does not own, created first so that the sync must remove it.
        manager.createNotificationChannel(new NotificationChannel("foreign", "Foreign", NotificationManager.IMPORTANCE_LOW));
        NotificationChannelManager.createNotificationChannel(Device.app());
        assertNull(manager.getNotificationChannel("foreign"));
        // Exactly one channel remains: the app's own, under its backup name.
        assertEquals(1, manager.getNotificationChannels().size());
        assertEquals("Google Drive backup", manager.getNotificationChannel(NotificationChannelManager.NOTIFICATION_CHANNEL_ID).getName());
    }

    /** Answers the pending request the way the system's permission screen does. */
    private static void answerPermissionRequest(PermissionActivity activity, int result) {
        // One result per permission, all the same value, in the same order as the names array.
        int[] results = new int[Device.PERMISSIONS.length];
        Arrays.fill(results, result);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", Device.PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Calls Activity's hidden dispatch method with request code 1000 and the two framework
        // extras, the route a system result takes, so the activity's result handling runs as it
        // would on a device.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, 1000), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    private static void clickPermissionButton(PermissionActivity activity) {
        View root = activity.findViewById(android.R.id.content);
        // Finds the button by position, as the second child of the first view under the content
        // frame; reordering the layout breaks this helper.
        View button = ((android.view.ViewGroup) ((android.view.ViewGroup) root).getChildAt(0)).getChildAt(1);
        // performClick returns true only when a click listener is attached, so this also checks
        // that the button is wired.
        assertTrue(button.performClick());
    }
}
