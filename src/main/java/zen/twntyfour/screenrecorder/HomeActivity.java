/*
 * Starts the floating ChatHeadService once the app may draw over other apps, then closes itself.
 * On API 23 and above, checkOverlayAndStart either starts the service at once or opens the overlay
 * settings screen. When the user comes back, onActivityResult checks again, asks one more time
 * under a second request code, and gives up after the second refusal. Below API 23 the service is
 * started straight away. The runtime permission request runs on newer devices too, but its results
 * are not acted on.
 */
package zen.twntyfour.screenrecorder;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class HomeActivity extends AppCompatActivity
{
    /**
     * Request code for the first trip to the overlay settings screen. onActivityResult tells it
     * apart from 12345, which marks the second trip made by requestOverlayPermission.
     */
    public static int overlayRequestCode = 1234;

    /**
     * Either starts the service and closes the activity, or sends the user to this package's
     * overlay settings. In the second case the answer arrives in onActivityResult under
     * overlayRequestCode.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkOverlayAndStart() {
        if (!Settings.canDrawOverlays(this)) {
            // Check System Alert Window
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), overlayRequestCode);
        } else {
            // Start service
            startService(new Intent(HomeActivity.this, ChatHeadService.class));
            finish();
        }
    }

    /**
     * Second request, under code 12345. It does nothing when drawing is already allowed, so no
     * result comes back in that case.
     */
    public void requestOverlayPermission(){
        if (!Settings.canDrawOverlays(getBaseContext())) {
            // Check System Alert Window
            startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
                    , 12345);
        }
    }

    /**
     * Flow: if code 1234 returns without the right, ask again under 12345. If 12345 returns
     * without it, show accept_alert and finish. If 12345 returns with it, checkOverlayAndStart
     * starts the service. The two codes differ, so at most one branch runs per result.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Check if System Alert Window
        if (requestCode == 12345) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, getResources().getString(R.string.accept_alert), Toast.LENGTH_LONG).show();
                finish();
            }
            else checkOverlayAndStart();
        }
        if (requestCode == overlayRequestCode){
            //Check if System Alert Window
                if (!Settings.canDrawOverlays(this)) {
                requestOverlayPermission();
            }
            else{
                // Start service
                startService(new Intent(HomeActivity.this, ChatHeadService.class));
                finish();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Request left icon feature
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        // canDrawOverlays and the overlay settings action exist only from API 23. Older devices
        // therefore skip the check and start the service directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //
            // Check if Draw over other apps is enabled
            //
            // Start service
            checkOverlayAndStart();
            //
            // Request runtime permissions
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.INTERNET,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA,
                            Manifest.permission.VIBRATE,
                            Manifest.permission.PROCESS_OUTGOING_CALLS,
                            Manifest.permission.CAPTURE_AUDIO_OUTPUT
                    )
                    .withListener(new MultiplePermissionsListener() {
                        // The overlay check and service start already ran above.
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                        }
                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        }
                    })
                    .check();
        }
        else{
            // Start service
            startService(new Intent(HomeActivity.this, ChatHeadService.class));
            finish();
        }

    }

}
