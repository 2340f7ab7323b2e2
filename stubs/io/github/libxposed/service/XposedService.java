/*
 * Stand-in for the libxposed service API's XposedService (no registry here serves it): the app's
 * handle on the framework's storage for this module. Remote preferences are real preference files
 * and remote files real files, both in the given context's "xposed_remote" folder; the LSPosed
 * framework stand-in hands the same ones to the module side.
 */
package io.github.libxposed.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class XposedService {
    private final Context context;
    private final File folder;

    public XposedService(Context context) {
        this.context = context;
        folder = context.getDir("xposed_remote", Context.MODE_PRIVATE);
    }

    public SharedPreferences getRemotePreferences(String group) {
        return context.getSharedPreferences(new File(folder, group + ".xml"), Context.MODE_PRIVATE);
    }

    public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(folder, name),
            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
