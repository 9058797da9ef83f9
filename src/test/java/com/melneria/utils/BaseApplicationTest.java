/*
 * Drives BaseApplication under Robolectric through its static entry points and answers each picker
 * it starts with a document or tree Uri. The Uris come from the documents provider over a
 * temporary storage folder. Each test checks both the files left on disk and the ordered native
 * callbacks in NativeSide.calls. Copies finish on another thread, so tests poll with await before
 * asserting. Some tests make the source a named pipe (mkfifo), which keeps a copy blocked halfway
 * while cancelCopying or continueImportingProject is called.
 */
package com.melneria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.WindowManager;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards; Start.start makes it the
     * device's external storage root.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Kept so a test can move the activity through its lifecycle, as the power test does with
     * pause().
     */
    private ActivityController<BaseApplication> app;
    private BaseApplication activity;
    private File projects;

    @Before
    public void setUp() {
        app = Start.start(storage.getRoot());
        activity = app.get();
        // Imported projects are expected to end up here, under the internal storage path rather
        // than the storage root.
        projects = new File(BaseApplication.getInternalStoragePath(), "MelneRia_Projects");
    }

    // Job 1
    @Test
    public void startFindsTheStoragePathUnderAndroidMedia() {
        // For example, root /tmp/x gives /tmp/x/Android/media/com.melneria.utils, and imported
        // media goes to a subfolder of that path.
        String path = new File(storage.getRoot(), "Android/media/com.melneria.utils").getAbsolutePath();
        assertEquals(path, BaseApplication.getInternalStoragePath());
        assertEquals(path + "/MelneRia_ImportedMedia", BaseApplication.getImportedMediaPath());
    }

    // Job 2
    @Test
    public void powerEventsReachTheNativeSideOnlyWhileResumed() {
        // The receiver reads the mode from the system service, so the shadow must report true
        // before the broadcast is sent.
        shadowOf((android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        activity.sendBroadcast(new Intent(android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // Broadcasts are delivered on the main looper, and idle() runs them before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("handlePowerSaveModeChanged true"), NativeSide.calls);

        // After pause() the broadcast must add no call, so the list still holds only the one from
        // the resumed state.
        app.pause();
        activity.sendBroadcast(new Intent(android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NativeSide.calls.size());
    }

    // Job 3
    @Test
    public void permissionResultsReachTheNativeSide() {
        // The expected calls show request code 7 passed through unchanged and each permission
        // matched to its result by index: CAMERA granted gives true, RECORD_AUDIO denied gives
        // false.
        activity.onRequestPermissionsResult(7, new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertEquals(List.of("handlePermissionResult 7 android.permission.CAMERA true",
                "handlePermissionResult 7 android.permission.RECORD_AUDIO false"), NativeSide.calls);
    }

    // Job 4
    @Test
    public void importFilesCopiesThePickedDocumentUnderItsName() throws Exception {
        File photo = write("DCIM/photo.jpg", "jpeg");
        BaseApplication.importFiles(new String[] { "image/*" });
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(document(photo)).getAction());

        // The copy runs on another thread, so the callbacks and the copied file are checked only
        // after it reports finishing.
        await("handleImportFilesFinished");
        // The finished callback carries the document's display name, photo.jpg, which is also the
        // name of the copy.
        assertEquals(List.of("handleImportFilesStarted", "handleImportFilesFinished photo.jpg"), NativeSide.calls);
        assertEquals("jpeg", read(new File(BaseApplication.getImportedMediaPath(), "photo.jpg")));
    }

    @Test
    public void anUnreadableSourceIsReportedAsAnOpenFailure() throws Exception {
        File archive = write("Download/contacts.zip", "zip");
        BaseApplication.importContacts();
        // The source is deleted after the picker has started but before it is answered, so opening
        // the picked document fails.
        archive.delete();
        pick(document(archive));

        await("handleCopyErrorOccured");
        // Only these two callbacks are expected: no started call, and 0x000B0101 as the detector's
        // code for this failure.
        assertEquals(List.of("handleImportErrorOccurred", "handleCopyErrorOccured 0x000B0101"), NativeSide.calls);
    }

    // Job 5
    @Test
    public void importProjectsCopiesEachProjectOfAPickedParent() throws Exception {
        project("Export/Alpha");
        project("Export/Beta");
        BaseApplication.importProjects();
        // The picked tree is the parent folder Export, and each project folder inside it (Alpha,
        // Beta) is copied.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick(tree(new File(storage.getRoot(), "Export"))).getAction());

        await("handleImportProjectsFinished");
        assertEquals(List.of("handleImportProjectsStarted", "handleImportProjectsFinished"), NativeSide.calls);
        assertEquals("Alpha", read(new File(projects, "Alpha/DB/Alpha.db3")));
        assertEquals("Beta", read(new File(projects, "Beta/DB/BetaMeta.db3")));
        // The staging folder MelneRia_ImportedProjects is expected to be gone once the import has
        // finished.
        assertFalse(new File(BaseApplication.getInternalStoragePath(), "MelneRia_ImportedProjects").exists());
    }

    @Test
    public void aFailedProjectImportLeavesNothingForTheNextImport() throws Exception {
        File alpha = project("Export/Alpha");
        // The dangling symlink is listed in the folder but cannot be opened, so the copy of Alpha
        // fails partway.
        Files.createSymbolicLink(new File(alpha, "photo.jpg").toPath(), new File(storage.getRoot(), "gone.jpg").toPath());
        BaseApplication.importProjects();
        pick(tree(alpha));

        await("handleCopyErrorOccured");
        // The staging folder must be removed after a failure too, or its leftovers would reach the
        // next import.
        assertFalse(new File(BaseApplication.getInternalStoragePath(), "MelneRia_ImportedProjects").exists());
    }

    @Test
    public void aFolderWithoutBothDatabasesIsNoProject() throws Exception {
        // A project needs DB/<name>.db3 and DB/<name>Meta.db3, as project() writes them: Alpha
        // lacks Alpha.db3 and Beta has no DB folder.
        write("Export/Alpha/DB/AlphaMeta.db3", "meta");
        write("Export/Beta/Beta.db3", "no DB folder");
        BaseApplication.importProjects();
        pick(tree(new File(storage.getRoot(), "Export")));

        // With no project found, only this callback arrives, with no started call before it.
        assertEquals(List.of("handleMissingProjectInDirectory"), NativeSide.calls);
    }

    // Job 6
    @Test
    public void anExistingProjectIsHeldBackUntilContinueImportingProject() throws Exception {
        // A path starting with "/" is taken as absolute, so this puts an existing Alpha project
        // under the internal storage path.
        File old = write(BaseApplication.getInternalStoragePath() + "/MelneRia_Projects/Alpha/old.txt", "old");
        File alpha = project("Alpha");
        BaseApplication.importProjects();
        // The picked tree is itself a project folder here, not a parent of one.
        pick(tree(alpha));

        // The callback lists each existing destination path, formatted by Arrays.toString, for
        // example "[/…/MelneRia_Projects/Alpha]", and nothing is replaced yet.
        assertEquals("handleProjectsExist [" + new File(projects, "Alpha").getAbsolutePath() + "]", NativeSide.calls.get(0));
        assertTrue(old.exists());

        BaseApplication.continueImportingProject();
        await("handleImportProjectsFinished");
        // Only after continueImportingProject is the old Alpha replaced, so its old.txt is gone.
        assertFalse(old.exists());
        assertEquals("Alpha", read(new File(projects, "Alpha/DB/Alpha.db3")));
    }

    @Test
    public void continueImportingProjectWaitsForTheImportStillCopying() throws Exception {
        write(BaseApplication.getInternalStoragePath() + "/MelneRia_Projects/Alpha/old.txt", "old");
        project("Export/Alpha");
        // Beta's movie.bin becomes a named pipe, so copying Beta blocks until the test writes into
        // it.
        File source = new File(project("Export/Beta"), "movie.bin");
        assertEquals(0, new ProcessBuilder("mkfifo", source.getPath()).start().waitFor());
        File staged = new File(BaseApplication.getInternalStoragePath(), "MelneRia_ImportedProjects/Beta/movie.bin");
        BaseApplication.importProjects();
        pick(tree(new File(storage.getRoot(), "Export")));

        try (RandomAccessFile writer = new RandomAccessFile(source, "rw")) {
            writer.write(new byte[4096]);
            // This polls for up to 1000 × 10 ms, about 10 s, until the first 4096 bytes are
            // staged, which proves the copy is halfway.
            for (int i = 0; i < 1000 && staged.length() < 4096; i++) {
                Thread.sleep(10);
            }
            BaseApplication.continueImportingProject();
            Thread.sleep(1000);
            // continueImportingProject was called while Beta was still copying, so Beta must not
            // have been moved into place yet.
            assertFalse(new File(projects, "Beta").exists());
            writer.write(new byte[4096]);
        }
        // This waits until handleImportProjectsFinished has been recorded twice before checking
        // the final files.
        for (int i = 0; i < 1000 && NativeSide.calls.stream().filter("handleImportProjectsFinished"::equals).count() < 2; i++) {
            Thread.sleep(10);
        }
        // The moved file holds both 4096-byte writes, which shows the continued import waited for
        // the whole copy.
        assertEquals(8192, new File(projects, "Beta/movie.bin").length());
        assertEquals("Alpha", read(new File(projects, "Alpha/DB/Alpha.db3")));
        assertFalse(new File(projects, "Alpha/old.txt").exists());
    }

    // Job 7
    @Test
    public void theLegacyFolderIsImportedByItsExactName() throws Exception {
        project("MelneRia_Projects/Alpha");
        project("Old_Projects/Beta");
        BaseApplication.importProjectsFromLegacyLocation();
        // Old_Projects is rejected because the legacy folder must be named MelneRia_Projects, so
        // nothing is copied.
        pick(tree(new File(storage.getRoot(), "Old_Projects")));
        assertEquals(List.of("invalidLegacyProjDirReceived"), NativeSide.calls);

        BaseApplication.importProjectsFromLegacyLocation();
        // This MelneRia_Projects sits at the storage root and is the source, not the destination
        // folder held in projects.
        pick(tree(new File(storage.getRoot(), "MelneRia_Projects")));
        await("handleImportProjectsFinished");
        assertTrue(new File(projects, "Alpha/DB/Alpha.db3").exists());
    }

    // Job 8
    @Test
    public void importContactsCopiesTheArchiveToTempZip() throws Exception {
        File archive = write("Download/contacts.zip", "zip");
        BaseApplication.importContacts();
        // The picker started by importContacts asks only for application/zip documents.
        assertEquals("application/zip", pick(document(archive)).getType());

        await("handleImportContactsFinished");
        // The picked archive is copied as temp.zip directly under the internal storage path.
        assertEquals("zip", read(new File(BaseApplication.getInternalStoragePath(), "temp.zip")));
    }

    // Job 9
    @Test
    public void exportFileCopiesToThePickedDocument() throws Exception {
        File report = write(BaseApplication.getInternalStoragePath() + "/report.pdf", "pdf");
        BaseApplication.exportFile("file://" + report.getPath());
        // The test creates the empty target itself, standing in for the document the system picker
        // would create.
        File created = write("Documents/report.pdf", "");
        Intent intent = pick(document(created));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        // The picker is offered the source's file name as the title for the new document.
        assertEquals("report.pdf", intent.getStringExtra(Intent.EXTRA_TITLE));

        await("handleExportFileFinished");
        assertEquals(List.of("handleExportFilesStarted", "handleExportFileFinished"), NativeSide.calls);
        assertEquals("pdf", read(created));
    }

    // Job 10
    @Test
    public void cancelCopyingStopsARunningCopyAndDeletesWhatItWrote() throws Exception {
        File source = new File(storage.newFolder("Download"), "movie.bin");
        assertEquals(0, new ProcessBuilder("mkfifo", source.getPath()).start().waitFor());
        File copied = new File(BaseApplication.getImportedMediaPath(), "movie.bin");
        BaseApplication.importFiles(new String[] { "*/*" });
        pick(document(source));

        // Opened for reading and writing, the pipe never blocks the test; the copy waits on it.
        try (RandomAccessFile writer = new RandomAccessFile(source, "rw")) {
            // The copy thread has been blocked opening the pipe; this first write lets it copy
            // 4096 bytes and block again.
            writer.write(new byte[4096]);
            for (int i = 0; i < 1000 && copied.length() < 4096; i++) {
                Thread.sleep(10);
            }
            BaseApplication.cancelCopying();
            // The extra data releases the copy from its blocked read, so it can notice the cancel.
            writer.write(new byte[4096]);
            await("handleCancelCopyingFinished");
        }
        // The cancel replaces any finished or error callback, and the partly written copy is
        // deleted.
        assertEquals(List.of("handleImportFilesStarted", "handleCancelCopyingFinished"), NativeSide.calls);
        assertFalse(copied.exists());
    }

    @Test
    public void cancelCopyingBeforeAnExportDeletesTheCreatedDocument() throws Exception {
        File report = write(BaseApplication.getInternalStoragePath() + "/report.pdf", "pdf");
        BaseApplication.exportFile(report.getPath());
        File created = write("Documents/report.pdf", "");
        // The cancel comes before the picker is answered, so the document it returns is deleted
        // without anything being copied into it.
        BaseApplication.cancelCopying();
        pick(document(created));

        await("handleCancelCopyingFinished");
        assertFalse(created.exists());
    }

    // Job 11
    @Test
    public void aCancelledPickerIsAnInvalidResult() {
        BaseApplication.importProjects();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled picker returns no data, and the app reports only invalidResultReceived.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("invalidResultReceived"), NativeSide.calls);
    }

    // Job 12
    @Test
    public void setKeepScreenOnSetsAndClearsTheWindowFlag() {
        BaseApplication.setKeepScreenOn(true);
        // The window flag is changed through the main looper, so idle() must run before the flags
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        BaseApplication.setKeepScreenOn(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Job 13
    @Test
    public void finishClosesTheActivity() {
        activity.finish();
        assertTrue(activity.isFinishing());
    }

    /** Answers the picker that the app started, as the system does, with the picked Uri. */
    private Intent pick(Uri uri) {
        // This takes the most recent activity the app started for a result and feeds it RESULT_OK
        // with the Uri as data. The intent is returned so the caller can check how the picker was
        // asked.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return request.intent;
    }

    private static Uri document(File file) {
        // For example, <root>/DCIM/photo.jpg gives document id "primary:DCIM/photo.jpg" under the
        // provider's authority.
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, ExternalStorageProvider.documentId(file));
    }

    private static Uri tree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, ExternalStorageProvider.documentId(folder));
    }

    /** Waits for the native side to receive the given callback from a copy's thread. */
    private static void await(String callback) throws InterruptedException {
        // This polls every 10 ms for up to 1000 rounds, about 10 s. It matches by prefix, so
        // callback arguments such as file names or codes are ignored.
        for (int i = 0; i < 1000 && NativeSide.calls.stream().noneMatch(call -> call.startsWith(callback)); i++) {
            Thread.sleep(10);
        }
        // If the callback never arrives, the failure message shows every call that was recorded.
        assertTrue(NativeSide.calls + " lacks " + callback, NativeSide.calls.stream().anyMatch(call -> call.startsWith(callback)));
    }

    /** A project folder: DB holding its database and its Meta database. */
    private File project(String path) throws IOException {
        File folder = new File(storage.getRoot(), path);
        // For example, project("Export/Alpha") writes Export/Alpha/DB/Alpha.db3 and AlphaMeta.db3,
        // both holding "Alpha", so a read shows which project was copied.
        write(path + "/DB/" + folder.getName() + ".db3", folder.getName());
        write(path + "/DB/" + folder.getName() + "Meta.db3", folder.getName());
        return folder;
    }

    private File write(String path, String content) throws IOException {
        File file = path.startsWith("/") ? new File(path) : new File(storage.getRoot(), path);
        // Missing parent folders are created first, and Files.write replaces any existing content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
