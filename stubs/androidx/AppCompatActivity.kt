// Stand-in for androidx.appcompat.app.AppCompatActivity, whose registry is not reachable here:
// the members MainActivity uses come from the framework's Activity.
package androidx.appcompat.app

import android.app.Activity

/**
 * Plain Activity, without AppCompatActivity's delegate, theming or support action bar.
 */
open class AppCompatActivity : Activity()
