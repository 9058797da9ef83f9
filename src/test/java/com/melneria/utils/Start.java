/*
 * Prepares the host side and starts BaseApplication under Robolectric. start() clears the recorded
 * native calls and points external storage at the given folder. It registers the documents
 * provider under its authority so that picked Uris resolve. It then creates, starts and resumes
 * the activity and makes the projects folder. The run test does this on a fresh temporary folder
 * and prints the two storage paths.
 */
package com.melneria.utils;

import android.content.pm.ProviderInfo;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: does the host's part, then starts the app as Android starts its launcher activity.
 * Run it with `mvn test -Dtest=Start`; tests start the app through start() too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Makes storage the device's external storage, serves it through the documents provider,
     * creates and resumes BaseApplication and the native side's MelneRia_Projects folder.
     */
    public static ActivityController<BaseApplication> start(File storage) {
        // calls is static and outlives each test, so it is emptied before the app can record
        // anything.
        NativeSide.calls.clear();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir(storage.getAbsolutePath());
        ProviderInfo provider = new ProviderInfo();
        provider.authority = ExternalStorageProvider.AUTHORITY;
        // The provider is registered before the activity is built, so any Uri the activity
        // receives resolves through it.
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(provider);
        ActivityController<BaseApplication> app = Robolectric.buildActivity(BaseApplication.class).create().start().resume();
        // Import tests expect this folder to exist already, for example when they count existing
        // projects or delete them on continue.
        new File(BaseApplication.getInternalStoragePath(), "MelneRia_Projects").mkdirs();
        return app;
    }

    @Test
    public void run() throws Exception {
        start(Files.createTempDirectory("storage").toFile());
        System.out.println("getInternalStoragePath: " + BaseApplication.getInternalStoragePath());
        System.out.println("getImportedMediaPath: " + BaseApplication.getImportedMediaPath());
    }
}
