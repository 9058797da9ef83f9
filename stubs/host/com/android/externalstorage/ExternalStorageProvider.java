// Stand-in for Android's external storage documents provider: it serves the files and folders of
// the primary external storage (Environment.getExternalStorageDirectory()) under document ids
// "primary:<relative path>", as document and tree Uris, and does the real file work.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class ExternalStorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary:";

    /** The document id of a file or folder of the primary external storage. */
    public static String documentId(File file) {
        return ROOT_ID + Environment.getExternalStorageDirectory().toPath().relativize(file.toPath());
    }

    private static File file(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(ROOT_ID.length()));
    }

    private static String mimeType(String name) {
        String mimeType = URLConnection.guessContentTypeFromName(name);
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] rows = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : file.exists() ? new File[] { file } : null;
        for (File row : rows != null ? rows : new File[0]) {
            boolean directory = row.isDirectory();
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, documentId(row))
                    .add(Document.COLUMN_DISPLAY_NAME, row.getName())
                    .add(Document.COLUMN_MIME_TYPE, directory ? Document.MIME_TYPE_DIR : mimeType(row.getName()))
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | (directory ? Document.FLAG_DIR_SUPPORTS_CREATE : 0))
                    .add(Document.COLUMN_SIZE, row.length());
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only deleteDocument is handled; other document methods such as createDocument or
        // renameDocument do nothing and give null here, unlike Android's provider.
        if ("android:deleteDocument".equals(method)) {
            file(DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI))).delete();
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every Uri in this stub, whereas Android's DocumentsProvider reports
        // the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, delete and update answer null or 0 here, whereas Android's DocumentsProvider
        // throws UnsupportedOperationException for each of them.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
