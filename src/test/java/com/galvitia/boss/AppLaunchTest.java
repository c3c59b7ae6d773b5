/*
 * Smoke tests launch activities under Robolectric with the API base URL pointed at a closed local
 * port. One test checks the login panel that MainActivity shows first. The other builds each
 * screen in a table, passing the string extras listed for it, and checks that each inflates a
 * screen_content view. ForwardTargetActivity in bundle mode is built separately because it needs a
 * string-array extra.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    /**
     * This runs before every test method, so the property is set before any activity in the test
     * is built.
     */
    @Before
    public void pointAtClosedPort() {
        // Nothing listens there: every screen gets its error path instead of a server.
        System.setProperty("boss.api.base.url", "http://127.0.0.1:9");
    }

    @Test
    public void mainActivityOpensOnItsLoginPanel() {
        // setup() takes the activity through create, start and resume, so the panels' visibility
        // is checked as it stands after launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_panel).getVisibility());
        assertEquals("会话", ((TextView) activity.findViewById(R.id.login_title)).getText().toString());
        assertEquals("进入会话", ((TextView) activity.findViewById(R.id.login_button)).getText().toString());
    }

    @Test
    public void everyScreenOpensWithTheExtrasItsCallersPass() {
        // Each row holds an activity class followed by alternating extra keys and values.
        // GroupCreateActivity appears twice, once with source extras and once with none, so both
        // launch paths are covered.
        Object[][] screens = {
                {AboutActivity.class}, {AiAccountsActivity.class}, {OpsCenterActivity.class},
                {SecurityActivity.class}, {SettingsActivity.class}, {DeviceEnrollmentActivity.class},
                {ConversationFolderActivity.class, "folder_key", "f1", "folder_name", "归档"},
                {ConversationInfoActivity.class, "project_id", "p1", "project_name", "线程"},
                {GroupInfoActivity.class, "project_id", "p1", "project_name", "群聊"},
                {GroupCreateActivity.class, "source_project_id", "p1", "source_project_name", "线程"},
                {GroupCreateActivity.class},
                {ProjectDetailActivity.class, "project_id", "p1", "project_name", "线程"},
                {ProjectGoalsActivity.class, "project_id", "p1", "project_name", "线程"},
                {ProjectVersionsActivity.class, "project_id", "p1", "project_name", "线程"},
                {DeviceDetailActivity.class, "device_id", "d1", "device_name", "设备"},
                {DeviceImportDraftActivity.class, "device_id", "d1", "device_name", "设备"},
                {SkillInventoryActivity.class, "device_id", "d1", "device_name", "设备"},
                {ForwardTargetActivity.class, "source_project_id", "p1", "forward_mode", "single",
                        "source_message_id", "m1"},
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
            // Starting at index 1 and stepping by 2 pairs screen[i] as the key with screen[i + 1]
            // as the value. For example, the folder row yields folder_key=f1 and folder_name=归档.
            for (int i = 1; i < screen.length; i += 2) {
                intent.putExtra((String) screen[i], (String) screen[i + 1]);
            }
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // The simple class name is the assertion message, so a failure names the screen that
            // did not inflate.
            assertNotNull(type.getSimpleName(), activity.findViewById(R.id.screen_content));
        }
        // A string-array extra cannot be written in the table's key/value string format. This
        // launch is therefore built by hand and only checked to start.
        Intent bundle = new Intent(RuntimeEnvironment.getApplication(), ForwardTargetActivity.class)
                .putExtra("source_project_id", "p1")
                .putExtra("forward_mode", "bundle")
                .putExtra("source_message_ids", new String[] {"m1", "m2"});
        assertNotNull(Robolectric.buildActivity(ForwardTargetActivity.class, bundle).setup().get());
    }
}
