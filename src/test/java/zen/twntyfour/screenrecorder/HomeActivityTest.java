/*
 * Covers HomeActivity's overlay-permission flow, with ShadowSettings controlling canDrawOverlays.
 * When overlays are allowed at launch, the activity starts ChatHeadService and finishes. When they
 * are denied, it requests the permission for a result with overlayRequestCode. A denial asks again
 * with request code 12345, and a second denial shows the accept_alert toast and finishes without
 * starting the service. An allow returned to 12345 starts the service.
 */
package zen.twntyfour.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void overlaysAllowedStartsChatHeadAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void overlaysDeniedTwiceShowsToastAndCloses() {
        ShadowSettings.setCanDrawOverlays(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The first prompt goes out at launch.
        assertEquals(HomeActivity.overlayRequestCode, shadowOf(home).getNextStartedActivityForResult().requestCode);

        home.onActivityResult(HomeActivity.overlayRequestCode, Activity.RESULT_CANCELED, null);
        // A denial of the first prompt leads to a second prompt with request code 12345.
        assertEquals(12345, shadowOf(home).getNextStartedActivityForResult().requestCode);
        home.onActivityResult(12345, Activity.RESULT_CANCELED, null);

        assertEquals(app.getString(R.string.accept_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
        // After the second denial, no service starts and no further prompt is made.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void overlaysAllowedOnSecondPromptStartsChatHead() {
        ShadowSettings.setCanDrawOverlays(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The permission is switched on before the answer arrives, as if the user granted it in
        // settings.
        ShadowSettings.setCanDrawOverlays(true);
        // Answers the second request code directly, without going through the first denial.
        home.onActivityResult(12345, Activity.RESULT_OK, null);

        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
