/*
 * Shares the settings through a remote file kept by the Xposed service. publish turns a
 * ModuleConfig into Java properties text and overwrites the file, and read parses the file back
 * from a hooked process. Every value is stored as a string, so readers must parse the booleans and
 * ints themselves.
 */
package com.obdevel;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.XposedService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Properties;

final class RemoteConfigStore {
    private static final String FILE_NAME = "keep_screen_on.properties";

    private RemoteConfigStore() {}

    // Writes the settings into the remote properties file, replacing its previous content.
    static void publish(XposedService service, ModuleConfig config) {
        if (service == null) return;
        Properties properties = new Properties();
        properties.setProperty(ModuleConfig.KEY_ENABLED, Boolean.toString(config.enabled));
        properties.setProperty(ModuleConfig.KEY_MODE, Integer.toString(config.mode));
        properties.setProperty(ModuleConfig.KEY_BRIGHTNESS, Integer.toString(config.brightnessPercent));
        properties.setProperty(ModuleConfig.KEY_IGNORE_KEYS, Boolean.toString(config.ignoreKeys));
        properties.setProperty(ModuleConfig.KEY_IGNORE_LOCK, Boolean.toString(config.ignoreLock));
        try (ParcelFileDescriptor descriptor = service.openRemoteFile(FILE_NAME);
             FileOutputStream output = new FileOutputStream(descriptor.getFileDescriptor())) {
            FileChannel channel = output.getChannel();
            // Rewinding and truncating before writing ensures a shorter new content leaves no tail
            // of the old file behind.
            channel.position(0L);
            channel.truncate(0L);
            properties.store(output, null);
            // force(true) pushes both data and metadata to storage before the descriptor closes.
            channel.force(true);
        } catch (IOException | RuntimeException error) {
            Log.w("KSO-Config", "Unable to publish remote config", error);
        }
    }

    // Reads the remote properties file from a hooked process; returns null on failure.
    static Properties read(XposedModule module) {
        try (ParcelFileDescriptor descriptor = module.openRemoteFile(FILE_NAME);
             FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
            Properties properties = new Properties();
            properties.load(input);
            return properties;
        } catch (IOException | RuntimeException ignored) {
            // Open and parse failures both end here, so a caller gets null rather than a partly
            // filled Properties.
            return null;
        }
    }
}
