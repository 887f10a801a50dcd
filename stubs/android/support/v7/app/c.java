package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in: the support library's activity base class under the name that HomeActivity uses,
 * which no served package has. A plain Activity.
 */
public class c extends Activity {
}
