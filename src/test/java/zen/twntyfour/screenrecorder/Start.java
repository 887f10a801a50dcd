/*
 * Launches the app once under Robolectric and follows everything it starts. HomeActivity is
 * started from the package's launch intent. Then every queued service intent is handled: each
 * service is created once and given each of its intents in turn through onStartCommand. The queue
 * is read until it is empty, so services started by other services are included. Finally, the
 * labels of the record and gallery buttons of every TYPE_PHONE window are printed.
 */
package zen.twntyfour.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app in its host here, Robolectric, as Android does: launches HomeActivity as the home
 * screen does, with overlays allowed and the asked permissions granted, creates and starts each
 * service that the app starts, and prints what came up. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        ShadowSettings.setCanDrawOverlays(true);
        // Grants every permission that the manifest requests.
        shadowOf(app).grantPermissions(packages.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // getLaunchIntentForPackage resolves the launcher activity from the manifest, and setup
        // runs it through resume.
        Robolectric.buildActivity(HomeActivity.class, packages.getLaunchIntentForPackage(app.getPackageName())).setup();

        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // A service is created only once, as Android does while a service is running; later
            // intents go to the same instance.
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            // Every start gets flags 0 and startId 1.
            services.get(name).withIntent(intent).startCommand(0, 1);
            System.out.println("Service started: " + name);
        }
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            // Only windows of type TYPE_PHONE, the chat head's type, are reported.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) {
                System.out.println("Chat head window over other apps, buttons: "
                        + ((TextView) window.findViewById(R.id.record)).getText() + ", "
                        + ((TextView) window.findViewById(R.id.gallery)).getText());
            }
        }
    }
}
