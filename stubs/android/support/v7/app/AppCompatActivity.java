// Stand-in for android.support.v7.app.AppCompatActivity from the Android support library, which is served
// only as an AAR that Maven puts on no class path. A thin class over the platform Activity; the game uses
// nothing of AppCompat beyond the Activity itself.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty: unlike the support class, it has no getSupportActionBar and no AppCompat theming.
 */
public class AppCompatActivity extends Activity
{
}
