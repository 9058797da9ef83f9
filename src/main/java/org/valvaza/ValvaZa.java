/*
 * Hands an APK path to the system package installer through a FileProvider content URI with a read
 * grant. It returns 0 once the installer activity starts and -1 if no activity handles the intent.
 */
package org.valvaza;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ValvaZa {
    public static int installApp(String filepath, Context context) {
        try {
            File file = new File(filepath);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            Uri apkUri = uriFromFile(context, file);
            intent.setData(apkUri);
            // setFlags replaces all flags. The read grant lets the installer open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);

            return 0;
        } catch (ActivityNotFoundException e) {
            return -1;
        }
    }

    private static Uri uriFromFile(Context context, File file) {
        // The authority must match a FileProvider declared for this package.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
