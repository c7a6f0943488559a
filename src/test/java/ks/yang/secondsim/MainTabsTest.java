/*
 * Launches MainActivity with one SIM before every test, then checks the tab bar, back handling and
 * the ad banner. Device.idle() after each click lets the pager and fragment work finish before the
 * assertions read state.
 */
package ks.yang.secondsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ks.yang.secondsim.view.MainActivity;

/** Tabs, back and the ad banner of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        Device.setUp(Device.sim(0, "SKT", "+821011112222"));
        main = Device.launchMain();
    }

    @Test
    public void tabBarSwitchesPagesAndShowsMoreOnContactsOnly() {
        ViewPager2 pager = main.findViewById(R.id.activity_main_viewpager);
        View more = main.findViewById(R.id.activity_main_more_layout);
        // The extra menu starts hidden while the first page is shown.
        assertEquals(View.GONE, more.getVisibility());

        main.findViewById(R.id.activity_main_tab_contact).performClick();
        Device.idle();
        // The contacts tab maps to page 1, and it is the only page that shows the menu; settings
        // is page 2.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, more.getVisibility());

        main.findViewById(R.id.activity_main_tab_setting).performClick();
        Device.idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void backClearsTheDialerInputBeforeLeaving() {
        main.findViewById(R.id.fragment_dialer_1_textview).performClick();
        TextView input = main.findViewById(R.id.fragment_dialer_input_textview);
        assertEquals("1", input.getText().toString());
        // The first back press only empties the input; the second one finishes the activity.
        main.onBackPressed();
        assertEquals("", input.getText().toString());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void adBannerIsLoaded() {
        // Checks only AdView.isLoaded() after launch; the test makes no ad request itself.
        assertTrue(((AdView) main.findViewById(R.id.activity_main_adview)).isLoaded());
    }
}
