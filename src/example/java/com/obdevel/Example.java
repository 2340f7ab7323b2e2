/*
 * The README's start: opens the settings screen as the launcher would and prints it, then plays
 * the host's part with the LSPosed framework stand-in: loads the module into system_server and
 * SystemUI, binds the service, changes settings on the screen and calls the hooked methods.
 * Run: mvn -q test -Dtest=Example
 */
package com.obdevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.IntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.server.policy.PhoneWindowManager;
import com.android.server.power.PowerManagerService;
import com.android.systemui.keyguard.KeyguardViewMediator;

import io.github.libxposed.service.XposedService;
import lsposed.LSPosedFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Example {
    private LSPosedFramework framework;
    private int logShown;

    @Test
    public void run() throws Throwable {
        // The module keeps the user's own brightness mode and level in this file (ModuleMainTest
        // reads "1\n200\n" from it) and deletes it when disabled. Removing a leftover from an
        // earlier run lets the values put just below be the ones it captures.
        new File("/data/system").mkdirs();
        new File("/data/system/kso_brightness_original").delete();
        Application app = RuntimeEnvironment.getApplication();
        // The user's own brightness before the module: automatic mode, level 200.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so the whole view
        // tree exists before it is walked below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        System.out.println("== Settings screen: " + activity.getTitle() + " (icon "
            + app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).icon + ")");
        // The list holds the live views, not copies, so every later find, first and describe reads
        // their current state.
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) System.out.println("  " + describe(view));

        // Binding before the module starts gives it remote preferences. ModuleMainTest shows that
        // a framework without a service logs "Remote preferences unavailable" and installs no
        // hooks.
        framework = new LSPosedFramework(new XposedService(app));
        framework.bindService();
        framework.startSystemServer();
        // The last argument marks the first package of the process. ModuleMainTest shows that
        // false, or any package other than SystemUI, installs no keyguard hooks.
        framework.startPackage("com.android.systemui", "com.android.systemui", true);
        // At launch the status line reads disconnected. The tests cycle pause and resume after
        // binding before they read the connected text.
        controller.pause().resume();
        settle();
        // Both status texts, connected and not connected, contain this prefix, so find matches the
        // line in either state.
        System.out.println("== Status: " + ((TextView) find(views, "LSPosed 服务")).getText());

        // The boxes keep tree order: 0 is the enable switch, 1 ignores keys and 2 ignores the
        // lock, as MainActivityTest's saved keys show.
        List<CheckBox> boxes = new ArrayList<>();
        for (View view : views) if (view instanceof CheckBox) boxes.add((CheckBox) view);
        Spinner spinner = (Spinner) first(views, Spinner.class);
        SeekBar bar = (SeekBar) first(views, SeekBar.class);

        System.out.println("== Keep awake, brightness 40%");
        // Position 0 is keep-awake and 1 is extreme. The selection reaches the screen's listener
        // only once queued work runs, so settle follows.
        spinner.setSelection(0);
        bar.setProgress(40);
        // Moving the bar only updates its label. Saving and publishing happen when the finger
        // lifts, so the listener is called here as a release would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        settle();
        callHooks(app);

        System.out.println("== Extreme, ignore keys and lock");
        spinner.setSelection(1);
        settle();
        callHooks(app);

        System.out.println("== Disabled");
        // Clicking the enable switch turns the module off, so the run below should show every
        // original running, no wake lock and the brightness put back.
        boxes.get(0).performClick();
        settle();
        callHooks(app);
    }

    /**
     * Runs each hooked method once under the current settings and prints whether its original ran.
     * It then prints the wake lock, the brightness values and the watchdog's effect, and the log
     * lines added since the last call.
     */
    private void callHooks(Application app) throws Throwable {
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        Method sleep = sleepMethod();
        Object service = bare(PowerManagerService.class);
        // The reasons are Android's sleep reasons: 2 is a timeout and 4 the power button.
        // Keep-awake skips only 2, extreme skips both, and when disabled both run.
        System.out.println("  goToSleepInternal(timeout): " + ran(sleep, service, null, 0L, 2, 0));
        System.out.println("  goToSleepInternal(power button): " + ran(sleep, service, null, 0L, 4, 0));
        Method key = PhoneWindowManager.class.getDeclaredMethod("interceptKeyBeforeQueueing", KeyEvent.class, int.class);
        PhoneWindowManager policy = bootedPolicy();
        // In extreme with keys ignored, the power key is swallowed (the call returns 0) only while
        // the display is interactive. When the display is off, the original runs.
        for (boolean interactive : new boolean[] {true, false}) {
            power.setIsInteractive(interactive);
            System.out.println("  power key, interactive=" + interactive + ": "
                + ran(key, policy, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER), 0));
        }
        power.setIsInteractive(true);
        // Interactive is set back first, so the volume key is tried in the same state each round.
        // It always reaches the original.
        System.out.println("  volume key: " + ran(key, policy, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP), 0));
        // The keyguard methods succeed whether or not they are skipped, so they are called without
        // ran, and the counter tells the result: 0 when enabled, extreme and ignoring the lock,
        // otherwise 2. A new mediator starts the count at 0.
        KeyguardViewMediator mediator = new KeyguardViewMediator();
        for (String name : new String[] {"doKeyguardLocked", "showLocked"}) {
            framework.call(KeyguardViewMediator.class.getDeclaredMethod(name, android.os.Bundle.class), mediator, (Object) null);
        }
        System.out.println("  keyguard lock methods run: " + mediator.locksRun + " of 2");
        // This is the lock most recently created, which the module acquires once it starts. It is
        // null if none was made, hence the null check.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        System.out.println("  wake lock held: " + (lock != null && lock.isHeld()));
        // The defaults -1 and NaN show an unset value. For example, ModuleMainTest forces 50% as
        // mode 0, level 128 and float 0.5, and disabling restores mode 1 and level 200.
        System.out.println("  brightness: mode=" + Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1)
            + " level=" + Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1)
            + " float=" + Settings.System.getFloat(app.getContentResolver(), "screen_brightness_float", Float.NaN));
        // With the display off, the watchdog's tick wakes it only in extreme mode, logging
        // "Watchdog woke the display". Interactive is set back afterwards for the next round.
        System.out.println("  watchdog tick with the display off");
        power.setIsInteractive(false);
        tick();
        power.setIsInteractive(true);
        List<String> lines = framework.logLines();
        for (String line : lines.subList(logShown, lines.size())) System.out.println("  log " + line);
        logShown = lines.size();
    }

    // Says whether the original ran: on a bare instance it fails, a skipped call returns.
    private String ran(Method method, Object target, Object... args) {
        try {
            return "skipped, returned " + framework.call(method, target, args);
        } catch (Throwable t) {
            return "original ran (" + t.getClass().getSimpleName() + ")";
        }
    }

    // PowerManagerService can't be constructed here; its sleep method fails on a bare instance.
    static Object bare(Class<?> type) throws Exception {
        Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        // allocateInstance makes the object without running any constructor, so every field keeps
        // its default (null, 0 or false), which is why the original fails on it.
        return ((sun.misc.Unsafe) field.get(null)).allocateInstance(type);
    }

    /**
     * The parameter types must match the declared method exactly, or getDeclaredMethod throws
     * NoSuchMethodException.
     */
    static Method sleepMethod() throws Exception {
        return PowerManagerService.class.getDeclaredMethod("goToSleepInternal", IntArray.class, long.class, int.class, int.class);
    }

    // A booted policy runs its original, which fails on this bare instance.
    static PhoneWindowManager bootedPolicy() throws Exception {
        PhoneWindowManager policy = new PhoneWindowManager();
        Field booted = PhoneWindowManager.class.getDeclaredField("mSystemBooted");
        booted.setAccessible(true);
        booted.setBoolean(policy, true);
        return policy;
    }

    // Runs what the main looper and the module's worker threads have queued.
    static void settle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    // Lets the watchdog's 1.5 s period pass and runs its tick.
    static void tick() {
        // idleFor moves the main looper's clock on by 1.5 s and runs the tasks that fall due.
        // settle then runs what those tasks handed to the worker threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        settle();
    }

    /**
     * Pre-order, depth first: each parent comes before its children, and the decor view is first.
     */
    static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static View find(List<View> views, String text) {
        for (View view : views) if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        return null;
    }

    /**
     * Returns the first match in tree order, or null when there is none. Callers cast the result
     * straight away.
     */
    static View first(List<View> views, Class<?> type) {
        for (View view : views) if (type.isInstance(view)) return view;
        return null;
    }

    /**
     * CheckBox is tested first because it is a TextView; checked in the other order, a box would
     * print as its text. Spinner and SeekBar are not TextViews.
     */
    private static String describe(View view) {
        if (view instanceof CheckBox) return "[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] switch";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof Spinner) return "spinner: " + ((Spinner) view).getSelectedItem();
        if (view instanceof SeekBar) return "bar: " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax();
        return view.getClass().getSimpleName();
    }
}
