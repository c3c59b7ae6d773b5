package com.galvitia.boss;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.boss.stub.BossStubServer;
import com.galvitia.boss.stub.HostHttp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Starts the stand-in server for each test, points the app at it, and drives the real screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected BossStubServer server;

    @Before
    public void startStandIn() {
        HostHttp.install();
        server = BossStubServer.start(0);
        System.setProperty("boss.api.base.url", server.baseUrl());
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; the screens post their results to it. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first shown TextView (or Button) whose text contains the given text, or null. */
    protected static TextView findText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static TextView waitForText(Activity activity, String text) {
        waitUntil("\"" + text + "\"", () -> findText(activity.getWindow().getDecorView(), text) != null);
        return findText(activity.getWindow().getDecorView(), text);
    }

    protected static void waitForToast(String text) {
        waitUntil("toast \"" + text + "\"", () -> {
            String toast = ShadowToast.getTextOfLatestToast();
            return toast != null && toast.contains(text);
        });
    }

    /** Taps the view showing the text, or the nearest clickable view holding it. */
    protected static void clickText(Activity activity, String text) {
        View view = waitForText(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T launch(Class<T> type, String... extras) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens, as the system would, the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** MainActivity after 进入会话, on its content. */
    protected static MainActivity loggedIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickText(activity, "进入会话");
        waitUntil("content panel", () -> activity.findViewById(R.id.content_panel).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** MainActivity opened again: it restores the session by itself. */
    protected static MainActivity reopenedMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("content panel", () -> main.findViewById(R.id.content_panel).getVisibility() == View.VISIBLE);
        return main;
    }

    /** What a pull does: the layout shows its spinner and calls its refresh listener. */
    protected static void pull(SwipeRefreshLayout layout) throws Exception {
        layout.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The stand-in's stored project. */
    protected JSONObject project(String projectId) {
        JSONArray projects = server.state().optJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (projectId.equals(projects.optJSONObject(i).optString("id"))) {
                return projects.optJSONObject(i);
            }
        }
        throw new AssertionError("no project " + projectId);
    }

    protected static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return (AlertDialog) dialog;
    }
}
