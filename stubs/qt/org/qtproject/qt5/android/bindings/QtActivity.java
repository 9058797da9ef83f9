// Stand-in for Qt for Android's activity, which the Qt host provides and no registry serves here.
// It is a plain Activity: Qt's own loading of the native side is not rebuilt.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Empty here, unlike Qt's QtActivity, which loads and starts the Qt native libraries.
 */
public class QtActivity extends Activity {
}
