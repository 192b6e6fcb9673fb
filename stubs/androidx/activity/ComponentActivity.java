/*
 * Stand-in for androidx.activity.ComponentActivity, which Maven Central serves only as an AAR that
 * goes on no class path. The project uses none of its extras, so it is the plain Activity.
 */
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
}
