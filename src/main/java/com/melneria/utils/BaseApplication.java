/*
 * Hosts a Qt activity and connects it to Android's system file pickers: static entry points launch
 * a picker, and onActivityResult sends the picked Uri, by request code, to a handler that imports
 * files, projects or a zip archive into the app's media storage, or exports a file out. Long
 * copies run on background threads and report start, success, errors and cancellation to native
 * code through the native callbacks, with error types recorded in FileCopyErrorDetector. One
 * AtomicBoolean, set by cancelCopying, stops the byte loop and directory walks, after which
 * partial output is deleted and the flag is reset. Project imports are staged in a separate folder
 * and moved into the projects folder only after every project has copied. Name clashes are
 * reported first and imported later through continueImportingProject. Every static method works
 * through s_instance, which the constructor sets.
 */
package com.melneria.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.WindowManager;

import androidx.documentfile.provider.DocumentFile;

import com.permissions.PermissionsManager;
import com.powermanagement.PowerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.qtproject.qt5.android.bindings.QtActivity;

public class BaseApplication extends QtActivity {

    protected static String TAG = "PT.MainActivity";
    private static final String IMPORTED_PROJECTS_DIR_NAME = "MelneRia_ImportedProjects";
    private static final String TMP_ZIP_FILENAME = "temp.zip";
    private static final String MELNERIA_PROJECT_DIR_PART = "MelneRia_Projects";
    private static final int REQUEST_IMPORT_FILE = 1;                                 // Can be of any value from the 16 bits.
    private static final int REQUEST_IMPORT_PROJECT = 2;                              // Can be of any value from the 16 bits.
    /**
     * Each request code must differ from the others, because onActivityResult chooses the handler
     * by this value alone.
     */
    private static final int REQUEST_IMPORT_CONTACT = 4;
    private static final int REQUEST_EXPORT_FILE = 5;
    private static final int REQUEST_IMPORT_LEGACY_PROJECT = 6;
    /**
     * Document Uri of the primary storage root, used as the picker's starting folder. Appending a
     * path gives a child, e.g. "primary:" + "MelneRia_Projects" becomes "primary:MelneRia_Projects".
     */
    private static final Uri EXTERNAL_STORAGE_URI = Uri.parse("content://com.android.externalstorage.documents/document/" + "primary:");

    // Determines if PowerManager will be registered, so events are received.
    protected static boolean SHOULD_POWER_MANAGER_BE_REGISTERED = true;

    /**
     * Set by exportFile before the save picker opens and read later by exportData on a worker
     * thread, so an export always copies the file named in the most recent exportFile call.
     */
    private DocumentFile m_documentFileToExport;
    /**
     * Filled by handleImportProject with picked projects whose names already exist internally,
     * cleared at the start of each project import, and copied later by continueImportingProject.
     */
    private List<DocumentFile> m_existingProjectsToOverwrite = new ArrayList<>();
    /**
     * Set once in onCreate; stays null when no media directory with the expected path is found.
     */
    private String m_internalStoragePath;
    /**
     * Shared between the UI thread and the copy threads: cancelCopying sets it, copyStreams and
     * copySAFDirectory poll it, and it is reset after a cancellation is handled, at the end of
     * importProjects and at the start of each project import.
     */
    private AtomicBoolean m_cancelCopying = new AtomicBoolean(false);

    public BaseApplication() {
        // Static methods called from native code reach the activity only through s_instance, so
        // the most recently constructed activity is the one they act on.
        s_instance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The storage path is resolved after super.onCreate; until then the static path getters
        // return null.
        setupInternalStoragePath();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here and unregistration in onPause keep the power event receiver active
        // only while the activity is in the foreground.
        if (SHOULD_POWER_MANAGER_BE_REGISTERED) {
            PowerManager.instance().registerEventReceiver();
        }
    }

    // Forwards permission request results to the PermissionsManager.
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        PermissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (SHOULD_POWER_MANAGER_BE_REGISTERED) {
            PowerManager.instance().unregisterEventReceiver();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a result without a data Uri is reported as invalid, and no handler
        // runs.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            invalidResultReceived();
            return;
        }
        Uri uri = data.getData();
        switch (requestCode) {
            case REQUEST_IMPORT_FILE:
                handleImportFiles(uri);
                break;
            case REQUEST_IMPORT_PROJECT:
                handleImportProject(uri);
                break;
            case REQUEST_IMPORT_CONTACT:
                handleImportContacts(uri);
                break;
            case REQUEST_EXPORT_FILE:
                handleExportFile(uri);
                break;
            case REQUEST_IMPORT_LEGACY_PROJECT:
                handleImportLegacyProject(uri);
                break;
            default:
                Log.w(TAG, "Unhandled request code: " + requestCode);
                break;
        }
    }

    @Override
    public void finish() {
        // finishAndRemoveTask also removes the task from the recent apps list, which plain finish
        // does not.
        super.finishAndRemoveTask();
    }

    /**
     * Displays a dialog in the system to choose a file.
     * @param mimeTypes The mime type(s) of the file(s) (as a string array).
     */
    public static void importFiles(String[] mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        s_instance.setInitialUriIfDocument(intent, EXTERNAL_STORAGE_URI);
        // The picked Uri comes back in onActivityResult under REQUEST_IMPORT_FILE and is handled
        // by handleImportFiles.
        s_instance.startActivityForResult(intent, REQUEST_IMPORT_FILE);
    }

    /**
     * Displays a dialog in the system to choose a directory.
     */
    public static void importProjects() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The persistable grant lets the tree Uri stay readable beyond this result, which the
        // later background copy relies on.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Initial Uri, only set if it is a document Uri
        s_instance.setInitialUriIfDocument(intent, EXTERNAL_STORAGE_URI);
        s_instance.startActivityForResult(intent, REQUEST_IMPORT_PROJECT);
    }

    /**
     * Opens the picker at the legacy MelneRia_Projects folder. The result is accepted only if the
     * chosen folder has exactly that name.
     */
    public static void importProjectsFromLegacyLocation() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Initial Uri, only set if it is a document Uri
        Uri melneriaProjectUri = Uri.parse(EXTERNAL_STORAGE_URI.toString() + MELNERIA_PROJECT_DIR_PART);
        // The picker may still return any folder; handleImportLegacyProject checks the folder name
        // afterwards.
        s_instance.setInitialUriIfDocument(intent, melneriaProjectUri);
        s_instance.startActivityForResult(intent, REQUEST_IMPORT_LEGACY_PROJECT);
    }

    public static void importContacts() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Only zip archives can be chosen; the result is copied to temp.zip by
        // handleImportContacts.
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "application/zip" });
        s_instance.setInitialUriIfDocument(intent, EXTERNAL_STORAGE_URI);
        s_instance.startActivityForResult(intent, REQUEST_IMPORT_CONTACT);
    }

    public static void exportFile(String filePath) {
        if (filePath.startsWith("file://")) {
            filePath = filePath.substring("file://".length());
        }
        File file = new File(filePath);
        // The source is remembered for exportData, which runs only after the user picks the
        // destination.
        s_instance.m_documentFileToExport = DocumentFile.fromFile(file);

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The MIME type is guessed from the path's file extension.
        intent.setType(URLConnection.guessContentTypeFromName(filePath));
        // The suggested file name is the last path element, e.g. "/storage/a.pdf" gives "a.pdf".
        intent.putExtra(Intent.EXTRA_TITLE, Paths.get(filePath).getFileName().toString());
        s_instance.setInitialUriIfDocument(intent, EXTERNAL_STORAGE_URI);
        s_instance.startActivityForResult(intent, REQUEST_EXPORT_FILE);
    }

    /**
     * Meant to run after native code has been told about the clashes through handleProjectsExist;
     * importProjects is synchronized, so this batch waits until any batch still copying has
     * finished.
     */
    public static void continueImportingProject() {
        // On slower devices this part could take long time, so we have to delegate it to another thread.
        new Thread(() -> {
            // Continue importing the conflicting projects
            s_instance.importProjects(s_instance.m_existingProjectsToOverwrite);
        }).start();
    }

    public static void setKeepScreenOn(final boolean enable) {
        // Window flags may only be changed on the UI thread, so the change is posted there.
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    s_instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    s_instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public static String getInternalStoragePath() {
        return s_instance.m_internalStoragePath;
    }

    public static String getImportedMediaPath() {
        return s_instance.m_internalStoragePath + "/MelneRia_ImportedMedia";
    }

    public static void cancelCopying() {
       // Only raises the flag; a running copy stops at its next buffer read or its next directory
       // entry and then deletes its partial output.
       s_instance.m_cancelCopying.set(true);
    }

    private void handleImportLegacyProject(Uri uri) {
        // A tree Uri is needed here because the picked folder is inspected and then handed to
        // handleImportProject.
        DocumentFile sourceDocumentFile = DocumentFile.fromTreeUri(this, uri);

        if (!canReadFromDocumentFile(sourceDocumentFile)) {
            Log.e(TAG, "Source directory is null.");
            handleImportErrorOccurred();
            // Both the generic import error and the detailed copy error code are sent, which
            // matches the other failure paths.
            handleCopyErrorOccured(FileCopyErrorDetector.ErrorType.ErrorSourceFileOpenFailed.toInternalErrorCode());
        } else {
            // Only a folder named exactly MelneRia_Projects is accepted; any other choice is
            // reported as invalid and nothing is copied.
            if (!MELNERIA_PROJECT_DIR_PART.equals(sourceDocumentFile.getName())) {
                invalidLegacyProjDirReceived();
                return;
            } else {
                handleImportProject(uri);
            }
        }
    }

    /**
     * Copies file(s) from an external path to an internal path
     */
    private void handleImportFiles(Uri uri) {
        new Thread(() -> {
            // The started callback is sent from the worker thread, before any file is touched.
            handleImportFilesStarted();
            File destinationDir = new File(getImportedMediaPath());
            destinationDir.mkdirs();
            // The provider's display name is used as the target name inside the imported media
            // folder.
            String fileName = getFileNameFromUri(uri);
            File destinationFile = new File(destinationDir, fileName);
            // The canonical path must stay under the media folder, e.g. the name "../a.jpg"
            // resolves one level above it and the import is refused.
            if (!isInsideDirectory(destinationDir, destinationFile)) {
                handleImportErrorOccurred();
                return;
            }
            // Creates any subfolder the display name may contain, e.g. "sub/a.jpg" needs "sub".
            destinationFile.getParentFile().mkdirs();
            try {
                // The empty file must exist before checkDocumentFilesBeforeCopy, because write
                // access is tested on the existing file.
                destinationFile.createNewFile();
            } catch (Exception exception) {
                handleImportErrorOccurred();
                return;
            }

            DocumentFile sourceDocumentFile = DocumentFile.fromSingleUri(this, uri);
            DocumentFile destinationDocumentFile = DocumentFile.fromFile(destinationFile);

            // A file whose Uri equals the destination's is not copied onto itself; native code is
            // told instead.
            if (areDocumentFilesEqual(sourceDocumentFile, destinationDocumentFile)) {
                handleSameDocumentFileDetected();
                return;
            }

            FileCopyErrorDetector.ErrorType errorType = checkDocumentFilesBeforeCopy(sourceDocumentFile, destinationDocumentFile);
            if (errorType != FileCopyErrorDetector.ErrorType.ErrorNone) {
                handleImportErrorOccurred();
                handleCopyErrorOccured(errorType.toInternalErrorCode());
                return;
            }

            boolean success = copy(
                    sourceDocumentFile,
                    destinationDocumentFile
            );

            // Checked before the success flag because a cancelled copy stops without an exception
            // and so returns true.
            if (m_cancelCopying.get()) {
                processCancellation(destinationDocumentFile);
                return;
            }

            if (success) {
                handleImportFilesFinished(fileName);
            } else {
                handleImportErrorOccurred();
                // The error code is the one recorded by copy when it failed.
                handleCopyErrorOccured(FileCopyErrorDetector.getCurrentIOErrorCode());
            }
        }).start();
    }

    /**
     * Returns the provider's display name for the Uri, or an empty string when the query gives no
     * cursor, no row or no such column.
     */
    private String getFileNameFromUri(Uri uri) {
        String fileName = "";
        Cursor cursor = null;
        try {
            ContentResolver resolver = s_instance.getApplicationContext().getContentResolver();
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex returns -1 when the provider did not return the requested column.
                if (index < 0) {
                    return fileName;
                }
                fileName = cursor.getString(index);
            }
        } finally {
            // The cursor must be closed on every code path.
            if (cursor != null) {
                // Closed in finally so the early return for a missing column also closes the
                // cursor.
                cursor.close();
            }
        }

        return fileName;
    }

    /**
     * Imports MelneRia project file(s) in the app directory.
     */
    private void handleImportProject(Uri uri) {
        // Clean previous projects
        m_existingProjectsToOverwrite.clear();
        // Clearing the flag keeps an earlier cancellation from stopping this import at once.
        m_cancelCopying.set(false);

        // Here we import needed projects from external storage using SAF framework
        // The project(s) can be a single project or a set of project(s)
        // [uri] - the source of selected projects (= files) to import

        List<DocumentFile> projectsToImport = new ArrayList<>();
        File projectFolder = new File(getInternalStoragePath(), MELNERIA_PROJECT_DIR_PART);

        DocumentFile sourceDocumentFile = DocumentFile.fromTreeUri(this, uri);
        // The internal projects folder must already exist and be writable, or the check below
        // reports a destination open failure.
        DocumentFile destinationDocumentFile = DocumentFile.fromFile(projectFolder);

        if (areDocumentFilesEqual(sourceDocumentFile, destinationDocumentFile)) {
            handleSameDocumentFileDetected();
            return;
        }

        FileCopyErrorDetector.ErrorType errorType = checkDocumentFilesBeforeCopy(sourceDocumentFile, destinationDocumentFile);
        if (errorType != FileCopyErrorDetector.ErrorType.ErrorNone) {
            handleImportErrorOccurred();
            handleCopyErrorOccured(errorType.toInternalErrorCode());
            return;
        }

        // If the picked folder is itself a project it is the only candidate; otherwise each direct
        // child is tested, e.g. a folder holding project "A" and "notes.txt" yields only "A".
        List<DocumentFile> documentFileList = isProjectDir(sourceDocumentFile) ? Collections.singletonList(sourceDocumentFile)
                : Arrays.asList(sourceDocumentFile.listFiles());
        for (DocumentFile documentFile : documentFileList) {
            if (isProjectDir(documentFile)) {
                File internalProjectSubfolder = new File(projectFolder, documentFile.getName());
                // A project conflicts when a directory with the same name already exists in the
                // internal MelneRia_Projects folder.
                if (internalProjectSubfolder.exists() && internalProjectSubfolder.isDirectory()) {
                        // Clashing projects are held back until native code confirms, then copied
                        // by continueImportingProject.
                        m_existingProjectsToOverwrite.add(documentFile);
                } else {
                    projectsToImport.add(documentFile);
                }
            }
        }

        // Neither a new nor a clashing project was found, so nothing is copied.
        if (projectsToImport.isEmpty() && m_existingProjectsToOverwrite.isEmpty()) {
            handleMissingProjectInDirectory();
            return;
        }

        if (!m_existingProjectsToOverwrite.isEmpty()) {
            // Clashes are reported as absolute internal paths, e.g.
            // "<internal>/MelneRia_Projects/A".
            String[] existingProjectsToOverwrite = m_existingProjectsToOverwrite.stream().map((x) -> {
                return new File(projectFolder, x.getName()).getAbsolutePath();
            }).toArray(String[]::new);
            handleProjectsExist(existingProjectsToOverwrite);
        }

        // On slower devices this part could take long time, so we have to delegate it to another thread.
        new Thread(() -> {
            // Projects without clashes are copied right away, even while native code is still
            // asked about the clashing ones.
            importProjects(projectsToImport);
        }).start();
    }

    /**
     * Copies the given projects into the internal projects directory. Calls run one at a time,
     * because they share the staging folder and the cancel flag.
     */
    public synchronized void importProjects(List<DocumentFile> projectsToImport) {
        // An empty list returns without any started or finished callback.
        if (projectsToImport.isEmpty()) {
            return;
        }

        // Projects are first copied into a staging folder. Only after all of them succeed are they
        // moved into MelneRia_Projects, so a cancel leaves existing projects untouched.
        handleImportProjectsStarted();
        // The staging folder sits beside MelneRia_Projects in the same internal storage path.
        File importedProjectsDir = new File(getInternalStoragePath(), IMPORTED_PROJECTS_DIR_NAME);
        boolean fullSuccess = true;

        for (DocumentFile documentFile : projectsToImport) {
            // The loop stops at the first failed project or on cancellation, so later projects are
            // not copied.
            if (m_cancelCopying.get() || !fullSuccess) {
                break;
            }

            // Each project is copied to a staging subfolder with the project's own name.
            boolean success = copySAFDirectory(documentFile, new File(importedProjectsDir, documentFile.getName()));
            if (!success) {
                fullSuccess = false;
            }
        }

        // Cancellation wins over success, because copySAFDirectory reports true when it stops for
        // a cancel.
        if (m_cancelCopying.get()) {
            m_cancelCopying.set(false);
            deleteFileOrDirectory(DocumentFile.fromFile(importedProjectsDir));
            handleCancelCopyingFinished();
            return;
        } else if (fullSuccess) {
            // Only the staged copies are moved; the staging folder is then removed.
            moveProjectsFromImportPathToProjectsPath();
            deleteFileOrDirectory(DocumentFile.fromFile(importedProjectsDir));
            handleImportProjectsFinished();
        } else {
            // The partial copies are deleted, so the next import does not move them in.
            deleteFileOrDirectory(DocumentFile.fromFile(importedProjectsDir));
            handleImportErrorOccurred();
            handleCopyErrorOccured(FileCopyErrorDetector.getCurrentIOErrorCode());
        }

        m_cancelCopying.set(false);
    }

    /**
     * Imports the archive.
     */
    private void handleImportContacts(Uri uri) {
        // On slower devices this part could take long time, so we have to delegate it to another thread.
        new Thread(() -> {
            File destinationFile = new File(getInternalStoragePath(), TMP_ZIP_FILENAME);
            // All archive imports write the same temp.zip in the internal storage path, replacing
            // the previous content.
            destinationFile.getParentFile().mkdirs();
            try {
                destinationFile.createNewFile();
            } catch (Exception exception) {
                handleImportErrorOccurred();
                // A file that cannot be created is reported as a destination write failure.
                handleCopyErrorOccured(FileCopyErrorDetector.ErrorType.ErrorDestinationFileWriteFailed.toInternalErrorCode());
                return;
            }

            DocumentFile sourceDocumentFile = DocumentFile.fromSingleUri(this, uri);
            DocumentFile destinationDocumentFile = DocumentFile.fromFile(destinationFile);

            // A file whose Uri equals the destination's is not copied onto itself; native code is
            // told instead.
            if (areDocumentFilesEqual(sourceDocumentFile, destinationDocumentFile)) {
                handleSameDocumentFileDetected();
                return;
            }

            FileCopyErrorDetector.ErrorType errorType = checkDocumentFilesBeforeCopy(sourceDocumentFile, destinationDocumentFile);
            if (errorType != FileCopyErrorDetector.ErrorType.ErrorNone) {
                handleImportErrorOccurred();
                handleCopyErrorOccured(errorType.toInternalErrorCode());
                return;
            }

            boolean success = copy(
                    sourceDocumentFile,
                    destinationDocumentFile
            );

            // Cancellation is checked before success, since a cancelled copy can still return
            // true.
            if (m_cancelCopying.get()) {
                processCancellation(destinationDocumentFile);
                return;
            }

            if (success) {
                handleImportContactsFinished();
            } else {
                handleImportErrorOccurred();
                handleCopyErrorOccured(FileCopyErrorDetector.getCurrentIOErrorCode());
            }
        }).start();
    }

    /**
     * Exports a file.
     */
    private void handleExportFile(Uri uri) {
        // The started callback is sent on the calling thread, before the worker thread begins.
        handleExportFilesStarted();
        // On slower devices this part could take long time, so we have to delegate it to another thread.
        new Thread(() -> {
            exportData(uri);
        }).start();
    }

    /**
     * Copies a picked folder tree into a local folder, recursing into subfolders; it returns false
     * on the first missing entry, unnamed entry, escaping name or failed file, leaving what was
     * already copied in place.
     */
    private boolean copySAFDirectory(DocumentFile sourceDirectory, File destinationDirectory) {
        if (m_cancelCopying.get()) {
            // Returning true on cancellation keeps the caller from treating it as an error; the
            // caller checks the cancel flag itself.
            return true;
        }

        if (sourceDirectory == null || !sourceDirectory.exists()) {
            return false;
        }

        if (!destinationDirectory.exists()) {
            // mkdirs also creates missing parents, e.g. the staging folder on the first project.
            boolean success = destinationDirectory.mkdirs();
            if (!success) {
                return false;
            }
        }
        DocumentFile[] files;
        try {
            // Listing a provider folder can throw, which is treated as a failed copy.
            files = sourceDirectory.listFiles();
        } catch (Throwable e) {
            return false;
        }

        if (files == null ) {
            return false;
        }

        for (DocumentFile sourceFile : files) {
            if (m_cancelCopying.get()) {
                return true;
            }
            if (sourceFile != null) {
                try {
                    if (!sourceFile.exists()) {
                        return false;
                    }
                    String name = sourceFile.getName();
                    if (name == null) {
                        return false;
                    }
                    File destinationFile = new File(destinationDirectory, name);
                    // A child name that resolves outside the destination folder stops the whole
                    // copy.
                    if (!isInsideDirectory(destinationDirectory, destinationFile)) {
                        return false;
                    }
                    if (sourceFile.isDirectory()) {
                        // Recursion goes one level deeper for each nested folder.
                        boolean success = copySAFDirectory(sourceFile,destinationFile);
                        if (!success) {
                            return false;
                        }
                    } else {
                        boolean success = copy(
                                sourceFile,
                                DocumentFile.fromFile(destinationFile)
                        );
                        if (!success) {
                            return false;
                        }
                    }
                } catch (Throwable exception) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean copy(DocumentFile sourceFile, DocumentFile destinationFile) {
        // Both sides are opened through the ContentResolver, so the same code copies between
        // provider Uris and local file Uris.
        ContentResolver resolver = s_instance.getApplicationContext().getContentResolver();
        InputStream is = null;
        OutputStream os = null;
        boolean success = true;
        try {
            is = resolver.openInputStream(sourceFile.getUri());
            // A null stream is recorded as a read failure without an exception being thrown.
            if (is == null) {
                FileCopyErrorDetector.setIOErrorType(FileCopyErrorDetector.ErrorType.ErrorSourceFileReadFailed);
                success = false;
                return false;
            }
            os = resolver.openOutputStream(destinationFile.getUri());
            if (os == null) {
                FileCopyErrorDetector.setIOErrorType(FileCopyErrorDetector.ErrorType.ErrorDestinationFileWriteFailed);
                success = false;
                return false;
            }
            copyStreams(is, os);
            // Flushing inside the try lets a failed final write count as a copy error instead of
            // being lost when the stream is closed.
            os.flush();
        } catch (Throwable throwable) {
            Log.e(TAG, String.format("Failed to copy from '%s' to '%s'", sourceFile.getName(), destinationFile.getName()), throwable);
            // The error type is recorded for later lookup through getCurrentIOErrorCode.
            FileCopyErrorDetector.setIOErrorType(throwable);
            success = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception exception) {
                    // ignore any error while performing cleaning of input stream
                    // this is needed because we already have an error on the copying phase and we want this one
                    // to not be rewritten by any subsequent errors
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception exception) {
                    // ignore any error while performing cleaning of output stream
                    // this is needed because we already have an error on the copying phase and we want this one
                    // to not be rewritten by any subsequent errors
                }
            }
        }
        return success;
    }

    private void moveProjectsFromImportPathToProjectsPath() {
        File internalProjectsDir = new File(getInternalStoragePath(), MELNERIA_PROJECT_DIR_PART);
        File importedProjectsDir = new File(getInternalStoragePath(), IMPORTED_PROJECTS_DIR_NAME);

        // The internal project list is read once, before any project is moved.
        DocumentFile[] projectsInProjectsDir = DocumentFile.fromFile(internalProjectsDir).listFiles();

        for (DocumentFile importedProject : DocumentFile.fromFile(importedProjectsDir).listFiles()) {
            // Remove an existing project with the same name before moving the imported one.
            DocumentFile projectInProjectsDir = Arrays.stream(projectsInProjectsDir).filter((x) -> x.getName().equals(importedProject.getName())).findFirst().orElse(null);
            if (projectInProjectsDir != null) {
                // The old project is deleted first, because moving a directory onto an existing
                // non-empty directory fails even with REPLACE_EXISTING.
                deleteFileOrDirectory(projectInProjectsDir);
            }

            File importedProjectFile = new File(importedProjectsDir, importedProject.getName());
            try {
                Files.move(importedProjectFile.toPath(),
                        new File(internalProjectsDir, importedProject.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                String message = exception.getMessage();
                // A failed move is only logged, and the loop goes on with the next project.
                Log.d(TAG, "IOException while moving: " + message);
            }
        }
    }

    private boolean isProjectDir(DocumentFile projectDir) {
        // A project folder must contain a DB subfolder; a DB file that is not a folder does not
        // count.
        DocumentFile dbDir = projectDir.findFile("DB");
        if (dbDir == null || !dbDir.isDirectory()) {
            return false;
        }

        // Each test lists the DB folder again and matches whole file names.
        Predicate<String> hasDBFile = pattern -> Arrays.stream(dbDir.listFiles()).anyMatch(file -> file.getName().matches(pattern));

        // Needs one file ending in Meta.db3 and one .db3 file not ending in Meta.db3, e.g.
        // "xMeta.db3" with "x.db3" qualifies, while "xMeta.db3" alone fails the second test.
        return hasDBFile.test(".*Meta\\.db3$") && hasDBFile.test(".*(?<!Meta)\\.db3$");
    }

    private void setupInternalStoragePath() {
        // Entries can be null for storage that is not currently available, so they are skipped.
        for (File mediaDir : getExternalMediaDirs()) {
            if (mediaDir == null) {
                continue;
            }

            // The first entry whose path contains "/Android/media/" is taken, and the search stops
            // there.
            if (mediaDir.getAbsolutePath().indexOf("/Android/media/") != -1) {
                s_instance.m_internalStoragePath = mediaDir.getAbsolutePath();
                Log.d(TAG, "Found internal storage path: " + getInternalStoragePath());
                return;
            }
        }

        Log.e(TAG, "Internal storage path not found.");
    }

    private void exportData(Uri uri) {
        DocumentFile destinationDocumentFile = DocumentFile.fromSingleUri(this, uri);

        // When source and destination Uris match, it returns without a finished callback.
        if (areDocumentFilesEqual(m_documentFileToExport, destinationDocumentFile)) {
            // Source and destination are the same, nothing to do
            return;
        }

        FileCopyErrorDetector.ErrorType errorType = checkDocumentFilesBeforeCopy(m_documentFileToExport, destinationDocumentFile);
        if (errorType != FileCopyErrorDetector.ErrorType.ErrorNone) {
            handleExportErrorOccurred();
            handleCopyErrorOccured(errorType.toInternalErrorCode());
            return;

        }

        boolean success = copy(m_documentFileToExport, destinationDocumentFile);

        // Cancellation is checked first because a cancelled copy can still return true.
        if (m_cancelCopying.get()) {
            processCancellation(destinationDocumentFile);
            return;
        }

        if (success) {
            handleExportFileFinished();
        } else {
            handleExportErrorOccurred();
            handleCopyErrorOccured(FileCopyErrorDetector.getCurrentIOErrorCode());
        }
    }

    public void processCancellation(DocumentFile createdDocumentFile) {
        // Removes the partly written destination; for an export this is the document the user just
        // created.
        boolean success = deleteFileOrDirectory(createdDocumentFile);
        if (success) {
            handleCancelCopyingFinished();
        } else {
            handleCopyErrorOccured(FileCopyErrorDetector.ErrorType.ErrorDestinationFileDeletionFailed.toInternalErrorCode());
        }

        // The flag is reset even when deletion fails, so the next copy is not cancelled at once.
        m_cancelCopying.set(false);
    }

    private boolean deleteFileOrDirectory(DocumentFile documentFile) {
        boolean success = true;

        // Children are deleted first, since a directory is only deleted once it is empty.
        if (documentFile.isDirectory()) {
            for (DocumentFile child : documentFile.listFiles()) {
                if (!deleteFileOrDirectory(child)) {
                    success = false;
                }
            }
        }

        // A failed delete counts only if the entry still exists, so an entry that is already gone
        // is a success.
        if (!documentFile.delete() && documentFile.exists()) {
            return false;
        }
        return success;
    }

    private void copyStreams(InputStream is, OutputStream os) throws IOException {
        // Data moves in 4096 byte chunks; the cancel flag is checked before each chunk.
        byte[] buffer = new byte[4096];
        int len;
        while (!m_cancelCopying.get()) {
            try {
                len = is.read(buffer);
            } catch (IOException exception) {
                // Read and write failures are wrapped with different messages, so the cause still
                // shows which side failed.
                throw new IOException(FileCopyErrorDetector.SOURCE_READ_ERROR_MESSAGE, exception);
            }
            if (len != -1) {
                try {
                    os.write(buffer, 0, len);
                } catch (IOException exception) {
                    throw new IOException(FileCopyErrorDetector.DEST_WRITE_ERROR_MESSAGE, exception);
                }
            } else {
                // Reaching end of stream is the normal exit; a cancellation also leaves the loop
                // without an exception.
                return;
            }
        }
    }

    private void setInitialUriIfDocument(Intent intent, Uri uri) {
        // EXTRA_INITIAL_URI only takes a document Uri, so any other Uri leaves the picker at its
        // default location.
        if (DocumentsContract.isDocumentUri(s_instance.getApplicationContext(), uri)) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
    }

    private boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator keeps a sibling with a longer name out, e.g. "/m/media2/a" is
            // not inside "/m/media".
            String directoryPath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(directoryPath);
        } catch (IOException exception) {
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    private boolean canReadFromDocumentFile(DocumentFile documentFile) {
        return documentFile != null && documentFile.canRead();
    }

    private boolean canWriteToDocumentFile(DocumentFile documentFile) {
        return documentFile != null && documentFile.canWrite();
    }

    /**
     * Two document files count as equal only when both exist as objects and their Uris match.
     */
    private boolean areDocumentFilesEqual(DocumentFile firstDocumentFile, DocumentFile secondDocumentFile) {
        if (firstDocumentFile == null || secondDocumentFile == null) {
            return false;
        }

        return Objects.equals(firstDocumentFile.getUri(), secondDocumentFile.getUri());
    }

    /**
     * The source is checked before the destination, so one that fails both reports a source open
     * failure.
     */
    private FileCopyErrorDetector.ErrorType checkDocumentFilesBeforeCopy(DocumentFile sourceFile, DocumentFile destinationFile) {
        if (!canReadFromDocumentFile(sourceFile)) {
            return FileCopyErrorDetector.ErrorType.ErrorSourceFileOpenFailed;
        }

        if (!canWriteToDocumentFile(destinationFile)) {
            return FileCopyErrorDetector.ErrorType.ErrorDestinationFileOpenFailed;
        }

        return FileCopyErrorDetector.ErrorType.ErrorNone;
    }


    // Validation results when a file was picked.
    // Implemented in native code.
    native public static void invalidResultReceived();
    native public static void invalidLegacyProjDirReceived();
    native public static void handleUri(String uri);
    native public static void handleImportFilesStarted();
    native public static void handleImportProjectsStarted();
    native public static void handleImportFilesFinished(String fileName);
    native public static void handleImportProjectsFinished();
    native public static void handleImportErrorOccurred();
    native public static void handleImportContactsFinished();
    native public static void handleExportFilesStarted();
    native public static void handleExportFileFinished();
    native public static void handleExportErrorOccurred();
    native public static void handleCancelCopyingFinished();
    native public static void handleCopyErrorOccured(int errorCode);
    native public static void handleSameDocumentFileDetected();
    native public static void handleProjectsExist(String[] existingProjectsInDirectory);
    native public static void handleMissingProjectInDirectory();

    /**
     * Public and static so the static entry points can reach the activity; it is null until the
     * first activity is constructed.
     */
    public static BaseApplication s_instance;
}
