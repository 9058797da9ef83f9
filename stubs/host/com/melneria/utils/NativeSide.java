// Stand-in for the app's Qt (C++/QML) native side: under Robolectric it receives every native
// callback of BaseApplication, PermissionsManager and PowerManager, prints it and records it, in
// order, in calls. It only receives.
package com.melneria.utils;

import com.permissions.PermissionsManager;
import com.powermanagement.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BaseApplication.class)
public class NativeSide extends ShadowActivity {

    /** Each call as its name followed by its arguments, separated by spaces. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    static void record(Object... call) {
        StringBuilder line = new StringBuilder();
        for (Object part : call) {
            line.append(line.length() == 0 ? "" : " ").append(part instanceof Object[] ? Arrays.toString((Object[]) part) : part);
        }
        System.out.println("native: " + line);
        calls.add(line.toString());
    }

    /**
     * These bodies only record the call; whatever the native implementations do in response is not
     * carried out, so tests see which callbacks arrive and in what order, not their effects.
     */
    @Implementation public static void invalidResultReceived() { record("invalidResultReceived"); }
    @Implementation public static void invalidLegacyProjDirReceived() { record("invalidLegacyProjDirReceived"); }
    @Implementation public static void handleUri(String uri) { record("handleUri", uri); }
    @Implementation public static void handleImportFilesStarted() { record("handleImportFilesStarted"); }
    @Implementation public static void handleImportProjectsStarted() { record("handleImportProjectsStarted"); }
    @Implementation public static void handleImportFilesFinished(String fileName) { record("handleImportFilesFinished", fileName); }
    @Implementation public static void handleImportProjectsFinished() { record("handleImportProjectsFinished"); }
    @Implementation public static void handleImportErrorOccurred() { record("handleImportErrorOccurred"); }
    @Implementation public static void handleImportContactsFinished() { record("handleImportContactsFinished"); }
    @Implementation public static void handleExportFilesStarted() { record("handleExportFilesStarted"); }
    @Implementation public static void handleExportFileFinished() { record("handleExportFileFinished"); }
    @Implementation public static void handleExportErrorOccurred() { record("handleExportErrorOccurred"); }
    @Implementation public static void handleCancelCopyingFinished() { record("handleCancelCopyingFinished"); }
    @Implementation public static void handleCopyErrorOccured(int errorCode) { record("handleCopyErrorOccured", String.format("0x%08X", errorCode)); }
    @Implementation public static void handleSameDocumentFileDetected() { record("handleSameDocumentFileDetected"); }
    @Implementation public static void handleProjectsExist(String[] existingProjectsInDirectory) { record("handleProjectsExist", existingProjectsInDirectory); }
    @Implementation public static void handleMissingProjectInDirectory() { record("handleMissingProjectInDirectory"); }

    @Implements(PermissionsManager.class)
    public static class Permissions {
        @Implementation
        public static void handlePermissionResult(int requestCode, String permission, boolean granted) {
            record("handlePermissionResult", requestCode, permission, granted);
        }
    }

    @Implements(PowerManager.class)
    public static class Power {
        @Implementation
        public static void handlePowerSaveModeChanged(boolean powerSaveMode) {
            record("handlePowerSaveModeChanged", powerSaveMode);
        }
    }
}
