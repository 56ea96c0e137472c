/*
 * Checks that AdMobView shows its banner window for a SIM whose country ISO is "us" and shows
 * nothing for one whose country ISO is "cn". The show helper sets a ready SIM's country and
 * operator on the shadow TelephonyManager before building and showing the view, and windows reads
 * what the shadow window manager holds.
 */
package com.garsario.pay.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AdMobViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AdMobView show(String iso, String operator) throws InterruptedException {
        ShadowTelephonyManager tm = shadowOf(activity.getSystemService(TelephonyManager.class));
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        tm.setSimCountryIso(iso);
        tm.setSimOperator(operator);
        AdMobView view = new AdMobView(activity);
        view.show();
        // Waits at most 50 rounds of 20 ms (about one second), idling the main looper each round
        // so posted work can run; when the close button never appears, all 50 rounds run.
        for (int i = 0; i < 50 && (view.closeButton == null || !view.closeButton.isShown()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view;
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void foreignSimShowsBannerUntilClosed() throws Exception {
        AdMobView view = show("us", "310260");
        assertTrue(windows().contains(view.adContainer));
        assertEquals(View.VISIBLE, view.closeButton.getVisibility());
        assertTrue(view.closeButton.performClick());
        assertFalse(windows().contains(view.adContainer));
    }

    @Test
    public void domesticSimShowsNothing() throws Exception {
        // Counted before show, so any window the view added would change the size.
        int before = windows().size();
        assertNull(show("cn", "46000").adContainer);
        assertEquals(before, windows().size());
    }
}
