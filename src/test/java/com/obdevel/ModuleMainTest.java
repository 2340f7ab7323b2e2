/*
 * Checks the module's hooks from the host's side. Each test loads the module through the
 * framework, publishes a configuration as the app would, and calls hooked methods through
 * framework.call; whether the call threw shows whether the original ran. setUp removes the
 * brightness state file, registers ConfigPublisher, binds the service and marks the display
 * interactive before any module start, and tearDown kills the service and quits the KSO- worker
 * threads. publish settles the loopers after handing a ModuleConfig to ConfigPublisher, so each
 * assertion sees the module's reaction. stopHost and ranOriginal are shared with MainActivityTest.
 */
package com.obdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;

import com.android.server.policy.PhoneWindowManager;
import com.android.server.power.PowerManagerService;
import com.android.systemui.keyguard.KeyguardViewMediator;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.XposedService;
import lsposed.LSPosedFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleMainTest {
    private static final File STATE_FILE = new File("/data/system/kso_brightness_original");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final XposedService service = new XposedService(app);
    private final LSPosedFramework framework = new LSPosedFramework(service);
    private final ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));

    @Before
    public void setUp() {
        new File("/data/system").mkdirs();
        STATE_FILE.delete();
        ConfigPublisher.register();
        framework.bindService();
        power.setIsInteractive(true);
    }

    @After
    public void tearDown() { stopHost(framework); }

    @Test
    public void moduleLoadsInEachProcessAndInstallsItsHooks() throws Exception {
        framework.startSystemServer();
        framework.startPackage("com.android.systemui", "com.android.systemui", true);
        assertTrue(framework.logLines().containsAll(List.of(
            "KSO: Loaded in system_server, system_server=true",
            "KSO-System: Installed system hooks",
            "KSO: Loaded in com.android.systemui, system_server=false",
            "KSO-Keyguard: Installed 2 keyguard hooks")));
    }

    @Test
    public void installsNothingForLaterOrOtherPackagesOrWithoutRemotePreferences() throws Exception {
        framework.startPackage("com.android.systemui", "com.android.systemui", false);
        framework.startPackage("com.android.phone", "com.android.phone", true);
        LSPosedFramework bare = new LSPosedFramework(null);
        bare.startSystemServer();
        // Neither start here installs anything. Each framework ends with two log lines, and the
        // bare one's second line reports the missing remote preferences.
        assertEquals(2, framework.logLines().size());
        assertEquals(2, bare.logLines().size());
        assertTrue(bare.logLines().get(1).startsWith("KSO: Remote preferences unavailable"));
    }

    @Test
    public void sleepIsSkippedByModeAndReason() throws Throwable {
        framework.startSystemServer();
        Object sleepService = Example.bare(PowerManagerService.class);
        publish(true, ModuleConfig.MODE_KEEP_AWAKE, 100, true);
        // Sleep reason 2 is a timeout and 4 the power button. Keep-awake skips only 2, extreme
        // skips both, and when disabled 2 runs again.
        assertFalse(ranOriginal(framework, Example.sleepMethod(), sleepService, null, 0L, 2, 0));
        assertTrue(ranOriginal(framework, Example.sleepMethod(), sleepService, null, 0L, 4, 0));
        publish(true, ModuleConfig.MODE_EXTREME, 100, true);
        assertFalse(ranOriginal(framework, Example.sleepMethod(), sleepService, null, 0L, 4, 0));
        publish(false, ModuleConfig.MODE_EXTREME, 100, true);
        assertTrue(ranOriginal(framework, Example.sleepMethod(), sleepService, null, 0L, 2, 0));
    }

    @Test
    public void powerKeyIsSwallowedOnlyInExtremeWhileInteractive() throws Throwable {
        framework.startSystemServer();
        Method key = PhoneWindowManager.class.getDeclaredMethod("interceptKeyBeforeQueueing", KeyEvent.class, int.class);
        PhoneWindowManager policy = Example.bootedPolicy();
        KeyEvent powerKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER);
        publish(true, ModuleConfig.MODE_EXTREME, 100, true);
        // A return of 0 without an exception means the key was swallowed and the original never
        // ran. The volume key, a non-interactive display and ignore_keys off all let the original
        // run.
        assertEquals(0, framework.call(key, policy, powerKey, 0));
        assertTrue(ranOriginal(framework, key, policy, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP), 0));
        power.setIsInteractive(false);
        assertTrue(ranOriginal(framework, key, policy, powerKey, 0));
        power.setIsInteractive(true);
        publish(true, ModuleConfig.MODE_EXTREME, 100, false);
        assertTrue(ranOriginal(framework, key, policy, powerKey, 0));
    }

    @Test
    public void wakeLockIsHeldWhileEnabledAndReleasedOnDisable() throws Exception {
        framework.startSystemServer();
        Example.settle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Field flags = PowerManager.WakeLock.class.getDeclaredField("mFlags");
        flags.setAccessible(true);
        // mFlags is private, so it is read by reflection. 10 is
        // PowerManager.SCREEN_BRIGHT_WAKE_LOCK, which keeps the screen bright.
        assertEquals(10, flags.getInt(lock));
        publish(false, ModuleConfig.MODE_KEEP_AWAKE, 100, true);
        assertFalse(lock.isHeld());
    }

    @Test
    public void brightnessIsForcedOnceCapturedAndRestored() throws Exception {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        framework.startSystemServer();
        publish(true, ModuleConfig.MODE_KEEP_AWAKE, 50, true);
        // 50% forces manual mode 0, level 128 and float 0.5; 20% later gives level 52.
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(128, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(0.5f, Settings.System.getFloat(resolver, "screen_brightness_float", Float.NaN), 0.01f);
        publish(true, ModuleConfig.MODE_KEEP_AWAKE, 20, true);
        assertEquals(52, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        // The file still holds the first values captured, mode 1 then level 200, not the forced 0
        // and 128, so disabling can put them back and then delete the file.
        assertEquals("1\n200\n", Files.readString(STATE_FILE.toPath()));
        publish(false, ModuleConfig.MODE_KEEP_AWAKE, 20, true);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertFalse(STATE_FILE.exists());
    }

    @Test
    public void watchdogReadsTheRemoteFileAndWakesOnlyInExtreme() throws Exception {
        framework.startSystemServer();
        Example.settle();
        power.setIsInteractive(false);
        Example.tick();
        assertFalse(framework.logLines().contains("KSO-System: Watchdog woke the display"));
        // Only the mode is set on a fresh ModuleConfig. Publishing through RemoteConfigStore
        // alone, without ConfigPublisher, is enough for the next tick, which reads the remote
        // file.
        ModuleConfig extreme = new ModuleConfig();
        extreme.mode = ModuleConfig.MODE_EXTREME;
        RemoteConfigStore.publish(service, extreme);
        Example.tick();
        assertTrue(framework.logLines().contains("KSO-System: Watchdog woke the display"));
    }

    @Test
    public void lockScreenIsSkippedOnlyWhenEnabledExtremeAndIgnoringLock() throws Throwable {
        framework.startPackage("com.android.systemui", "com.android.systemui", true);
        KeyguardViewMediator mediator = new KeyguardViewMediator();
        // Each case is enabled, mode, both ignore flags and the expected count of lock methods
        // run. Only the first case skips both methods.
        Object[][] cases = {
            {true, ModuleConfig.MODE_EXTREME, true, 0}, {true, ModuleConfig.MODE_KEEP_AWAKE, true, 2},
            {true, ModuleConfig.MODE_EXTREME, false, 2}, {false, ModuleConfig.MODE_EXTREME, true, 2},
        };
        for (Object[] each : cases) {
            publish((Boolean) each[0], (Integer) each[1], 100, (Boolean) each[2]);
            // The same mediator serves every case, so its counter is reset each time.
            mediator.locksRun = 0;
            for (String name : new String[] {"doKeyguardLocked", "showLocked"}) {
                framework.call(KeyguardViewMediator.class.getDeclaredMethod(name, Bundle.class), mediator, (Object) null);
            }
            assertEquals(each[3], mediator.locksRun);
        }
    }

    @Test
    public void malformedOrUnreadableRemoteValuesKeepTheCurrentOnes() throws Exception {
        XposedModule module = framework.startSystemServer();
        HookConfig config = HookConfig.from(service.getRemotePreferences(ModuleConfig.PREFS));
        File remote = new File(app.getDir("xposed_remote", 0), "keep_screen_on.properties");
        Files.writeString(remote.toPath(), "enabled=false\nmode=abc\nbrightness=10\n");
        // refresh reads the remote file through the module. enabled=false is taken, the unreadable
        // mode keeps 0, and brightness=10 is not taken either, leaving 100.
        config.refresh(module);
        assertFalse(config.enabled());
        assertEquals(0, config.mode());
        assertEquals(100, config.brightnessPercent());
        Files.writeString(remote.toPath(), "enabled=true\nignore_keys=\\u00zz\n");
        config.refresh(module);
        assertFalse(config.enabled());
    }

    private void publish(boolean enabled, int mode, int brightness, boolean ignore) {
        ModuleConfig config = new ModuleConfig();
        config.enabled = enabled;
        config.mode = mode;
        config.brightnessPercent = brightness;
        config.ignoreKeys = ignore;
        // Both ignore flags get the same value, so a single argument covers keys and lock.
        config.ignoreLock = ignore;
        ConfigPublisher.publish(app, config);
        Example.settle();
    }

    // Kills the service and stops the module's worker threads, as the end of a process would.
    static void stopHost(LSPosedFramework framework) {
        framework.killService();
        // getAllStackTraces gives the live threads. Only HandlerThreads whose names start with
        // "KSO-" are quit.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().startsWith("KSO-")) ((HandlerThread) thread).quit();
        }
    }

    // A skipped call returns; the original fails on the bare or unbooted instance.
    static boolean ranOriginal(LSPosedFramework framework, Method method, Object target, Object... args) {
        try {
            framework.call(method, target, args);
            return false;
        } catch (Throwable t) {
            return true;
        }
    }
}
