// Stand-in for the support library's app-compat activity: a plain platform activity.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {}
