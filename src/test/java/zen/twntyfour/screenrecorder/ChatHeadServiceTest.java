/*
 * Drives ChatHeadService end to end under Robolectric. The service is created in setUp and its
 * overlay window is taken from the shadow window manager. Record taps go through a real Project
 * activity with a faked consent, and the service intent that Project sends is fed back into
 * onStartCommand. Recording state is read from the ShadowMediaRecorder of the service's private
 * recorder field and from the sensor listeners, which exist only while recording. A separate
 * ShakeDetector counts shakes so its timing rule can be checked apart from the service.
 */
package zen.twntyfour.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Added to the shadow sensor manager in setUp, so the service's ShakeDetector finds an
     * accelerometer to listen to.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ShadowSensorManager sensors;
    private ServiceController<ChatHeadService> controller;
    private View chatHead;
    private Button record;
    private int shakes;
    /**
     * Not tied to the service; only the sample() test feeds it.
     */
    private final ShakeDetector detector = new ShakeDetector(() -> shakes++);

    @Before
    public void setUp() {
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(accelerometer);
        controller = Robolectric.buildService(ChatHeadService.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The chat head is taken to be the first window, the one added in onCreate.
        chatHead = windows.getViews().get(0);
        record = chatHead.findViewById(R.id.record);
    }

    /** The system's side of a granted consent: the projection's binder in the result's data. */
    private static Intent consent() {
        // A dynamic proxy stands in for IMediaProjection: boolean methods answer true, int methods
        // 0, asBinder the binder, and everything else null. Attaching it to the binder makes
        // queryLocalInterface return the proxy, so getMediaProjection can use it in-process.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) ->
                        method.getReturnType() == boolean.class ? (Object) true
                                : method.getReturnType() == int.class ? (Object) 0
                                : method.getName().equals("asBinder") ? binder : null);
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return data;
    }

    /** Taps record and answers Project's consent request. */
    private void answerConsent(int resultCode) {
        // While nothing is recording, a record tap starts Project.
        record.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Project.class.getName(), started.getComponent().getClassName());
        // setup runs Project through resume, where the test expects it to request consent for a
        // result. receiveResult then delivers the answer, with consent data only when the answer
        // is RESULT_OK.
        Project project = Robolectric.buildActivity(Project.class, started).setup().get();
        shadowOf(project).receiveResult(shadowOf(project).getNextStartedActivityForResult().intent, resultCode,
                resultCode == Activity.RESULT_OK ? consent() : null);
        assertTrue(project.isFinishing());
    }

    private ShadowMediaRecorder startRecording() {
        answerConsent(Activity.RESULT_OK);
        // The next started service is the intent Project sent back. startCommand passes flags 0
        // and startId 1.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertFalse(sensors.getListeners().isEmpty());
        assertEquals(app.getString(R.string.stop), record.getText());
        // The recorder is read through reflection because the service exposes no getter for it.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(controller.get(), "recorder"));
    }

    private void assertStopped(ShadowMediaRecorder recorder) {
        // The released state shows that stop and release ran, and the empty listener list shows
        // that the shake detector was unregistered.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(app.getString(R.string.record), record.getText());
    }

    @Test
    public void recordsAtDefaultSettingsUntilStopButtonThenShake() {
        chatHead.findViewById(R.id.gallery).performClick();
        assertEquals(gallery.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        answerConsent(Activity.RESULT_CANCELED);
        // A cancelled consent starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        ShadowMediaRecorder recorder = startRecording();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // These values come from the default preference indexes that loadConfig reads.
        assertEquals(1280, recorder.getVideoWidth());
        assertEquals(720, recorder.getVideoHeight());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(2764800, recorder.getVideoEncodingBitRate());
        File output = new File(recorder.getOutputPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VIDRecorder"),
                output.getParentFile());
        assertTrue(output.getName().endsWith(".mp4"));

        // A second tap on the same button now stops the recording.
        record.performClick();
        assertStopped(recorder);

        // Starting again after a stop shows that the recorder state was reset.
        recorder = startRecording();
        // Four samples of 20 m/s² along x, 0.1 s apart, span 0.3 s. That should be a shake, and
        // the service stops on it.
        for (int i = 0; i < 4; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 0, 0})
                    .setTimestamp(i * 100000000L).build());
        }
        assertStopped(recorder);
    }

    @Test
    public void updateConfigGivesNextRecordingTheNewSettings() {
        // Size index 0 and bitrate index 2 should give 1920x1080 at 8000000 bit/s. commit writes
        // synchronously, so the reload below sees the new values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("size", 0).putInt("bitrate", 2).commit();
        // Reloads the settings while nothing is recording, so the next recording picks them up.
        controller.withIntent(new Intent(app, ChatHeadService.class).putExtra("CMD", "UPDATE_CONFIG")).startCommand(0, 1);

        ShadowMediaRecorder recorder = startRecording();
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
        assertEquals(8000000, recorder.getVideoEncodingBitRate());
    }

    private void sample(float x, long millis) {
        // Sensor timestamps are in nanoseconds, so milliseconds are multiplied by 1000000.
        detector.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 0})
                .setTimestamp(millis * 1000000L).build());
    }

    /**
     * As the test expects: samples at 0, 50, 100 and 150 ms span only 0.15 s and give no shake. A
     * fifth sample at 260 ms stretches the span past 0.25 s and gives one. The later run, where
     * only half the samples shake, and the gravity-only readings of 9.8 add none.
     */
    @Test
    public void shakeNeedsAQuarterSecondOfMostlyShakingSamples() {
        // Too short a span: four shaking samples within 0.15 s.
        for (int i = 0; i < 4; i++) {
            sample(20, i * 50);
        }
        assertEquals(0, shakes);
        sample(20, 260);
        assertEquals(1, shakes);

        // Too few shaking samples: two of four over 0.3 s.
        sample(20, 3000);
        sample(9.8f, 3100);
        sample(9.8f, 3200);
        sample(20, 3300);
        // Gravity alone is no shake.
        for (int i = 1; i <= 5; i++) {
            sample(9.8f, 3300 + i * 100);
        }
        assertEquals(1, shakes);
    }
}
