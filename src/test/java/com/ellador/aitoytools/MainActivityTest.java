/*
 * Robolectric tests of MainActivity's first screen. One stores two toys in MMKV as a Gson JSON
 * list under DevicesInfo, then checks that both rows show in order, with the login button visible
 * and scan hidden while signed out. The other checks that a first back press only shows a toast
 * and a second press one second later closes the activity.
 */
package com.ellador.aitoytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellador.aitoytools.bean.DevicesInfo;
import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithSavedToysAndLoginButtonWhenSignedOut() {
        // Written before the activity is built, so the first layout already has both toys.
        MMKV.defaultMMKV().encode("DevicesInfo", new Gson().toJson(Arrays.asList(
                new DevicesInfo("Toy A", "00:11:22:33:44:55"), new DevicesInfo("Toy B", "00:11:22:33:44:66"))));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work, so the RecyclerView lays out its rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getChildCount());
        assertEquals("Toy A", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        assertEquals("Toy B", ((TextView) list.getChildAt(1).findViewById(R.id.item_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvLogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvScan).getVisibility());
    }

    @Test
    public void secondBackPressWithinTwoSecondsLeaves() {
        // A device's clock counts from boot, long past the first 2 s.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());

        // One second after the first press, the second press falls inside the two-second window
        // the test name gives.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
