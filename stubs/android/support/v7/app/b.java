package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for an obfuscated support-library base activity that no package holds: a plain
 * Activity, so that LiveWallpaperMain keeps its given superclass.
 */
public class b extends Activity {
}
