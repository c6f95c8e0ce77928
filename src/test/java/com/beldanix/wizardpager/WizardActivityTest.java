package com.beldanix.wizardpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.beldanix.vbyantisip.AmsipService;
import com.beldanix.vbyantisip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** J80-J82: provider choice, its preset on the SIP page, and the account saved on leaving it. */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {
    private WizardActivity activity;

    @Test
    public void presetsAndSavesTheAccount() {
        // The host's part: the app binds AmsipService when it comes to the foreground.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AmsipService> service = Robolectric.buildService(AmsipService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AmsipService.class),
                service.get().onBind(null));

        Intent intent = new Intent().setComponent(new ComponentName(app, "com.beldanix.wizardpager.WizardActivity"));
        activity = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();

        choose(activity.getString(R.string.wz_choice_sip_account));
        tap(R.id.next_button);
        choose("ekiga");
        tap(R.id.next_button);
        assertEquals("ekiga.net", field(R.id.wz_domain).getText().toString());
        assertEquals("TCP", field(R.id.wz_protocol).getText().toString());

        tap(R.id.prev_button);
        choose(activity.getString(R.string.other_server));
        tap(R.id.next_button);
        field(R.id.wz_username).setText("alice");
        field(R.id.wz_password).setText("secret");
        field(R.id.wz_domain).setText("127.0.0.1:5070");
        tap(R.id.next_button);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("127.0.0.1:5070", prefs.getString("key_domain", null));
        assertEquals("alice", prefs.getString("key_username", null));
        assertEquals("secret", prefs.getString("key_password", null));
        assertEquals("TCP", prefs.getString("key_protocol", null));
        service.destroy();
    }

    /** The view of the page the pager shows: the adapter makes only that fragment's menu visible. */
    private View currentPage() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isMenuVisible() && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no current page");
    }

    private void choose(String label) {
        ListView list = currentPage().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    private EditText field(int id) {
        return currentPage().findViewById(id);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
