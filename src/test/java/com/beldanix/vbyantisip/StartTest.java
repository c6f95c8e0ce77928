/*
 * Checks the app's first screen and its logging without a SIP peer. Launching must show the call
 * history fragment and start the service. Call log rows written beforehand must be shown under day
 * headers with their duration and missed-call text. The debug level stored in the preferences must
 * filter AmsipLog messages according to that level.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.amsip.AmsipCallLogManagerSQLite;
import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipServiceBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ServiceController<AmsipService> mService;

    @After
    public void tearDown() {
        // A test that failed before creating the service leaves mService null, and the guard skips
        // destroying it.
        if (mService != null) {
            mService.destroy();
        }
    }

    @Test
    public void launcherOpensMainScreenWithHistoryAndStartsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mService = AppHost.createService();
        ActivityController<ActivityMain> main = AppHost.launch();

        // The launch must have asked to start the service; the shadow application records that
        // request.
        assertEquals(AmsipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(AmsipServiceBase.getService());
        Fragment content = main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(content instanceof FragmentCallLog);
        assertTrue(AppHost.texts(main.get().getWindow().getDecorView()).contains(app.getString(R.string.tab_history)));
    }

    @Test
    public void historyListsLoggedCallsWithDayDurationAndMissedText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AmsipCallLogManagerSQLite log = new AmsipCallLogManagerSQLite(app);
        long now = System.currentTimeMillis();
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // Three rows are written: one exactly a year ago lasting 1 s, one ending now after 65 s,
        // and a missed call now with an end time of 0.
        log.addCallLog("sip:dave@example.org", false, "200 OK", lastYear.getTimeInMillis(), lastYear.getTimeInMillis() + 1000);
        log.addCallLog("sip:bob@example.org", false, "200 OK", now - 65000, now);
        log.addCallLog("sip:carol@example.org", true, app.getString(R.string.missed_call), now, 0);
        log.close();

        mService = AppHost.createService();
        ActivityController<ActivityMain> main = AppHost.launch();
        View list = main.get().findViewById(R.id.content_frame);
        AppHost.waitFor(() -> AppHost.texts(list).contains("carol"), 3000);
        String shown = AppHost.texts(list);

        assertTrue(shown, shown.contains(app.getString(R.string.call_log_header_today)));
        // 65000 ms is 1 minute 5 seconds, hence the format arguments 1 and 5.
        assertTrue(shown, shown.contains(app.getString(R.string.callDetailsDurationFormat, 1L, 5L)));
        assertTrue(shown, shown.contains(app.getString(R.string.notification_missedCallTitle)));
        // the call of the same day last year heads the other group, also once the rows are bound again
        assertTrue(shown, shown.contains(app.getString(R.string.call_log_header_other) + "\n"));
        RecyclerView rows = main.get().findViewById(R.id.rv_calllog_list);
        // The adapter is told that its data changed, and the text is polled again, so that the
        // other header must survive a fresh binding of the rows.
        rows.getAdapter().notifyDataSetChanged();
        assertTrue(AppHost.texts(list), AppHost.waitFor(() -> AppHost.texts(list).contains(app.getString(R.string.call_log_header_other)), 2000));
    }

    @Test
    public void logLevelFromSettingsFiltersMessages() {
        Application app = RuntimeEnvironment.getApplication();
        // The first service reads level "2"; it is destroyed before the level changes to
        // "verbose", so the second creation starts from the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_debug_level", "2").commit();
        mService = AppHost.createService();
        ShadowLog.clear();
        AmsipLog.i("LevelTest", "info at 2");
        AmsipLog.w("LevelTest", "warning at 2");
        mService.destroy();

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_debug_level", "verbose").commit();
        mService = AppHost.createService();
        AmsipLog.i("LevelTest", "info at 3");
        AmsipLog.d("LevelTest", "debug at 3");
        String logged = ShadowLog.getLogsForTag("LevelTest").stream().map(item -> item.msg).collect(Collectors.joining("\n"));

        // Expected: at "2" info is dropped and warning kept; at "verbose" info is kept but debug
        // is still dropped.
        assertFalse(logged, logged.contains("info at 2"));
        assertTrue(logged, logged.contains("warning at 2"));
        assertTrue(logged, logged.contains("info at 3"));
        assertFalse(logged, logged.contains("debug at 3"));
    }
}
