/*
 * Drives the settings screen in Robolectric and checks what it shows, what each control writes to
 * the local "keep_screen_on" preferences, and what reaches the framework's remote preferences and
 * remote file. launch() builds the activity, flattens its view tree into views and keeps the three
 * check boxes in tree order; spinner, bar and text pick controls out of that list, so they need
 * launch() first. Tests that bind the service or start system_server show changes on the screen
 * reaching the module, and tearDown kills the service and quits the module's worker threads after
 * every test.
 */
package com.obdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.server.power.PowerManagerService;

import io.github.libxposed.service.XposedService;
import lsposed.LSPosedFramework;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service and the framework share the application's "xposed_remote" folder, so what the
     * screen publishes is what the module reads.
     */
    private final XposedService service = new XposedService(app);
    private final LSPosedFramework framework = new LSPosedFramework(service);
    private ActivityController<MainActivity> controller;
    private final List<View> views = new ArrayList<>();
    private final List<CheckBox> boxes = new ArrayList<>();

    @After
    public void tearDown() { ModuleMainTest.stopHost(framework); }

    private void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Example.collect(controller.get().getWindow().getDecorView(), views);
        for (View view : views) if (view instanceof CheckBox) boxes.add((CheckBox) view);
    }

    @Test
    public void launchedScreenShowsControlsAndDisconnectedStatus() {
        launch();
        assertEquals("Keep-Screen-On", controller.get().getTitle().toString());
        // The stored mode defaults to keep-awake, so only the normal-mode label is shown at
        // launch.
        assertTrue(text("极限实验：").isEmpty() && !text("普通模式：").isEmpty());
        assertEquals(3, boxes.size());
        for (CheckBox box : boxes) assertTrue(box.isChecked());
        assertEquals(2, spinner().getCount());
        assertEquals(100, bar().getProgress());
        assertEquals(1, text("屏幕亮度：100%").size());
        assertEquals(1, text("LSPosed 服务未连接").size());
    }

    @Test
    public void eachChangeIsSavedLocallyAndTheBarPublishesOnRelease() {
        launch();
        SharedPreferences local = app.getSharedPreferences("keep_screen_on", Context.MODE_PRIVATE);
        // The label follows the bar at once, but the stored brightness stays 100 until the touch
        // ends.
        bar().setProgress(30);
        assertEquals(1, text("屏幕亮度：30%").size());
        assertEquals(100, local.getInt("brightness", 100));
        shadowOf(bar()).getOnSeekBarChangeListener().onStopTrackingTouch(bar());
        assertEquals(30, local.getInt("brightness", -1));
        spinner().setSelection(1);
        // The spinner's selection is delivered through queued work, so the saved mode is read only
        // after settle.
        Example.settle();
        assertEquals(1, local.getInt("mode", -1));
        assertEquals(1, text("极限实验：").size());
        boxes.get(0).performClick();
        boxes.get(1).performClick();
        boxes.get(2).performClick();
        assertFalse(local.getBoolean("enabled", true));
        assertFalse(local.getBoolean("ignore_keys", true));
        assertFalse(local.getBoolean("ignore_lock", true));
    }

    @Test
    public void storedModeOutOfRangeStillOpens() {
        // 5 lies outside the spinner's two entries. The screen still opens and shows position 1,
        // the last entry.
        app.getSharedPreferences("keep_screen_on", Context.MODE_PRIVATE).edit().putInt("mode", 5).commit();
        launch();
        assertEquals(1, spinner().getSelectedItemPosition());
    }

    @Test
    public void boundServiceGetsEveryChangeUntilItDies() throws Exception {
        launch();
        framework.bindService();
        // The status line shows the connection only after this pause and resume.
        controller.pause().resume();
        assertEquals(1, text("LSPosed 服务已连接").size());
        boxes.get(2).performClick();
        assertFalse(service.getRemotePreferences("keep_screen_on").getBoolean("ignore_lock", true));
        Properties remote = new Properties();
        try (FileInputStream in = new FileInputStream(service.openRemoteFile("keep_screen_on.properties").getFileDescriptor())) {
            remote.load(in);
        }
        // The five keys are enabled, mode, brightness, ignore_keys and ignore_lock, written as one
        // properties file.
        assertEquals(5, remote.size());
        assertEquals("false", remote.getProperty("ignore_lock"));
        // Once the service dies, a change is still saved locally but no longer reaches the remote
        // preferences, which keep their old true.
        framework.killService();
        boxes.get(1).performClick();
        assertFalse(app.getSharedPreferences("keep_screen_on", Context.MODE_PRIVATE).getBoolean("ignore_keys", true));
        assertTrue(service.getRemotePreferences("keep_screen_on").getBoolean("ignore_keys", false));
    }

    @Test
    public void changeOnTheScreenReachesTheRunningHooks() throws Throwable {
        launch();
        framework.bindService();
        framework.startSystemServer();
        Example.settle();
        Object sleepService = Example.bare(PowerManagerService.class);
        // Under the default keep-awake mode the power-button sleep (reason 4) runs. After the
        // screen switches to extreme, the same call is skipped.
        assertTrue(ModuleMainTest.ranOriginal(framework, Example.sleepMethod(), sleepService, null, 0L, 4, 0));
        spinner().setSelection(1);
        Example.settle();
        assertFalse(ModuleMainTest.ranOriginal(framework, Example.sleepMethod(), sleepService, null, 0L, 4, 0));
    }

    private Spinner spinner() { return (Spinner) Example.first(views, Spinner.class); }

    private SeekBar bar() { return (SeekBar) Example.first(views, SeekBar.class); }

    /**
     * Matches by prefix, unlike Example.find, which matches anywhere in the text.
     */
    private List<TextView> text(String start) {
        List<TextView> found = new ArrayList<>();
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) found.add((TextView) view);
        }
        return found;
    }
}
