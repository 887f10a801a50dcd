/*
 * Asks the user for screen capture consent as soon as the activity is created. It hands a granted
 * result, as resultCode plus data, to ChatHeadService through newIntent. It finishes whether or
 * not consent was given.
 */
package zen.twntyfour.screenrecorder;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

public class Project extends Activity {
    private MediaProjectionManager projectionManager;

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 88);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 88 is the request code passed to startActivityForResult in onCreate. A refusal only
        // closes the activity, and no service is started.
        if(requestCode==88) {
            if (resultCode == Activity.RESULT_OK){
                startService(ChatHeadService.newIntent(this, resultCode, data));
            }
            finish();
        }
    }

}
