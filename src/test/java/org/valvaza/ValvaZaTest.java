/*
 * Checks ValvaZa.installApp. For an apk under the internal storage path it starts
 * ACTION_INSTALL_PACKAGE with a FileProvider content Uri and only a read grant, and returns 0. It
 * returns -1 when no activity can take the intent, and it throws IllegalArgumentException for a
 * file outside the provider's paths.
 */
package org.valvaza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melneria.utils.BaseApplication;
import com.melneria.utils.Start;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ValvaZaTest {

    // One storage for the class: FileProvider keeps the paths it first resolved, as on a device.
    @ClassRule
    public static TemporaryFolder storage = new TemporaryFolder();

    private BaseApplication activity;

    @Before
    public void setUp() {
        activity = Start.start(storage.getRoot()).get();
    }

    // Job 14
    @Test
    public void installAppStartsTheInstallerWithAProviderUri() {
        File apk = new File(BaseApplication.getInternalStoragePath(), "update.apk");
        // The apk never exists on disk; only its path is mapped to a content Uri.
        assertEquals(0, ValvaZa.installApp(apk.getPath(), activity));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        // For example, <storage>/Android/media/com.melneria.utils/update.apk maps to the "media"
        // path of the fileprovider authority, giving …/media/update.apk.
        assertEquals("content://com.melneria.utils.fileprovider/media/update.apk", intent.getData().toString());
        // The flags must equal the read grant exactly, with no other flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void installAppGivesMinusOneWithoutAnInstaller() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent, and installApp turns that into -1.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(-1, ValvaZa.installApp(BaseApplication.getInternalStoragePath() + "/update.apk", activity));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aFileOutsideTheProviderPathsIsRefused() {
        // Download under the storage root lies outside the internal storage path, so the provider
        // cannot map it.
        ValvaZa.installApp(storage.getRoot() + "/Download/update.apk", activity);
    }
}
