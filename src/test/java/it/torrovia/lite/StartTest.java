/*
 * Two Robolectric checks. The first is that the splash routes to privacy, then to the licence,
 * then to the tabs, as each is accepted. The second is that the Glicemia tab's title indicator
 * turns the pager. splash() builds a fresh splash each time and polls for the activity it starts.
 * tap() sends a single ACTION_UP at an x on an indicator laid out 300 wide.
 */
package it.torrovia.lite;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.torrovia.lite.viewpagerindicator.TitlePageIndicator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher's splash: its defaults, then privacy first, the licence next, the tabs once both are accepted. */
    @Test
    public void splashOpensPrivacyThenLicenceThenTheTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(PrivacyActivity.class.getName(), splash(app));
        SharedPreferences preferences = app.getSharedPreferences("Torrovia", 0);
        // Read with a fallback of 0, so 6 means the splash wrote its default into the "Torrovia"
        // preferences.
        assertEquals(6, preferences.getInt("MAXPERI", 0));
        assertEquals(app.getString(R.string.custom7), preferences.getString("periodocustoms1", ""));

        Robolectric.buildActivity(PrivacyActivity.class).setup().get().accettaprivacy(null);
        // Accepting may itself start an activity; the queue is cleared so the next splash() poll
        // reads only the new splash's intent.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(LicenzaActivity.class.getName(), splash(app));

        Robolectric.buildActivity(LicenzaActivity.class).setup().get().accetta(null);
        shadowOf(app).clearNextStartedActivities();
        assertEquals(TabMenuActivity.class.getName(), splash(app));
    }

    /** The Glicemia tab's title indicator follows the pager, and a tap on a side title turns it. */
    @Test
    public void titleIndicatorFollowsAndTurnsThePager() {
        TorroviaLiteActivity glu = App.tab(App.withSettings(1), 0);
        ViewPager pager = (ViewPager) glu.findViewById(R.id.pager);
        TitlePageIndicator indicator = (TitlePageIndicator) glu.findViewById(R.id.indicator);
        // A width of 300 puts the taps at 10, 150 and 290 on the left title, the centre and the
        // right title.
        indicator.layout(0, 0, 300, 40);

        // From page 0 a right-side tap moves to page 1.
        tap(indicator, 290);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(3, false);
        App.idle();
        // A right-side tap on page 3 does not move the pager further.
        tap(indicator, 290);
        assertEquals(3, pager.getCurrentItem());
        tap(indicator, 10);
        assertEquals(2, pager.getCurrentItem());
        // A tap on the centre title changes nothing.
        tap(indicator, 150);
        assertEquals(2, pager.getCurrentItem());
    }

    /** Starts the splash and gives the activity it opens when its time is up. */
    private static String splash(Application app) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Ver 1.0", ((TextView) splash.findViewById(R.id.textsplash)).getText().toString());
        Intent next = null;
        // At most 50 rounds of 100 ms real sleep; if nothing starts within about 5 s, next stays
        // null and getComponent() throws.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            App.idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        return next.getComponent().getClassName();
    }

    private static void tap(TitlePageIndicator indicator, float x) {
        long now = SystemClock.uptimeMillis();
        // downTime equals eventTime and only the up event is sent; y = 20 is the middle of the
        // 40-high indicator.
        indicator.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 20, 0));
        App.idle();
    }
}
