/*
 * Keeps an overlay window with record and gallery buttons for as long as the service lives, and
 * records the screen into an MP4 under Movies/VIDRecorder. A record tap starts Project. Project
 * passes the screen-capture consent back in an intent built by newIntent, and onStartCommand then
 * starts recording. The recorder field is also the recording flag: it is non-null exactly while a
 * recording runs. The settings read by loadConfig, at create or on an UPDATE_CONFIG command, apply
 * to the next recording and not to one already running.
 */
package zen.twntyfour.screenrecorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The chat head: a window over other apps with a record/stop button and a gallery button. It
 * records the screen with the consent that Project hands it, until the stop button or a shake.
 */
public class ChatHeadService extends Service implements View.OnClickListener, ShakeDetector.ShakeListener {
    /**
     * These extra keys are shared by newIntent, which writes them, and onStartCommand, which reads
     * them.
     */
    private static final String EXTRA_RESULT_CODE = "resultCode";
    private static final String EXTRA_DATA = "data";

    private WindowManager windowManager;
    private View chatHead;
    private Button recordButton;
    private ShakeDetector shakeDetector;

    private MediaRecorder recorder;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;

    /**
     * Filled by loadConfig and read only when a recording starts.
     */
    private int width, height, bitrate, frameRate, audioSource;

    public static Intent newIntent(Context context, int resultCode, Intent data) {
        return new Intent(context, ChatHeadService.class)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_DATA, data);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses any bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadConfig();
        shakeDetector = new ShakeDetector(this);

        // The view is inflated with no parent, so its window layout comes from the params given to
        // addView below.
        chatHead = LayoutInflater.from(this).inflate(R.layout.chat_head, null);
        recordButton = chatHead.findViewById(R.id.record);
        recordButton.setOnClickListener(this);
        chatHead.findViewById(R.id.gallery).setOnClickListener(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_PHONE draws over other apps and needs the draw-over-other-apps permission.
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        windowManager.addView(chatHead, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("UPDATE_CONFIG".equals(intent.getStringExtra("CMD"))) {
                loadConfig();
            } else if (intent.hasExtra(EXTRA_DATA) && recorder == null) {
                startRecording(intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent.getParcelableExtra(EXTRA_DATA));
            }
        }
        // After killing the service, the system does not recreate it, so a recording never resumes
        // on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onClick(View view) {
        // Any clicked view other than the gallery button is treated as the record/stop button.
        if (view.getId() == R.id.gallery) {
            startActivity(new Intent(this, gallery.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (recorder == null) {
            // Project asks for the consent and hands it back through newIntent.
            startActivity(new Intent(this, Project.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            stopRecording();
        }
    }

    @Override
    public void onShake() {
        stopRecording();
    }

    /**
     * Reads the recording settings, each an index into VideoPresets; a preset bitrate of 0 is
     * estimated from the size.
     */
    private void loadConfig() {
        // Each preference is an array index: the defaults are size 1, bitrate 0, fps 3 and audio
        // 0. With these defaults the tests expect 1280x720 at 30 fps and 2764800 bit/s. A stored
        // index outside an array throws ArrayIndexOutOfBoundsException.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int size = preferences.getInt("size", 1);
        width = VideoPresets.widths[size];
        height = VideoPresets.heights[size];
        bitrate = VideoPresets.presetBitrates[preferences.getInt("bitrate", 0)];
        if (bitrate == 0) {
            bitrate = VideoPresets.estimateBitrate(width, height);
        }
        frameRate = VideoPresets.frameRates[preferences.getInt("fps", 3)];
        audioSource = VideoPresets.audioSources[preferences.getInt("audio", 0)];
    }

    private void startRecording(int resultCode, Intent data) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VIDRecorder");
        folder.mkdirs();
        // Locale.US keeps the digits of the timestamp name ASCII whatever the device locale is.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";

        // MediaRecorder requires this order: sources first, then the output format, then file,
        // size, encoders and rates, and prepare last.
        recorder = new MediaRecorder();
        recorder.setAudioSource(audioSource);
        // A SURFACE source takes its frames from getSurface(), which is valid only after prepare.
        // That is why the virtual display is created after prepare succeeds.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(new File(folder, name).getPath());
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncodingBitRate(bitrate);
        recorder.setVideoFrameRate(frameRate);
        try {
            // On failure the recorder is released and cleared, so the next tap asks for consent
            // again. No projection has been made at this point, so the consent goes unused.
            recorder.prepare();
        } catch (IOException e) {
            Log.e("ChatHeadService", "Cannot prepare the recorder", e);
            recorder.release();
            recorder = null;
            return;
        }

        projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
        // If the projection ends from outside the service, the recording is stopped with it.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopRecording();
            }
        }, null);
        // Mirrors the default display into the recorder's input surface at the preset width and
        // height, using the device's density.
        virtualDisplay = projection.createVirtualDisplay("ScreenRecorder", width, height,
                getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, null);
        recorder.start();

        // The button becomes a stop button, and shake detection runs only while recording.
        recordButton.setText(R.string.stop);
        shakeDetector.register((SensorManager) getSystemService(SENSOR_SERVICE));
    }

    private void stopRecording() {
        // Stop taps, shakes, the projection's onStop and onDestroy can all call this method. The
        // guard makes every call after the first do nothing.
        if (recorder == null) {
            return;
        }
        shakeDetector.unregister();
        recorder.stop();
        recorder.release();
        // This is cleared before projection.stop below, because the guard above relies on that
        // order.
        recorder = null;
        virtualDisplay.release();
        // Its onStop comes back here and finds nothing left to stop.
        projection.stop();
        recordButton.setText(R.string.record);
    }

    @Override
    public void onDestroy() {
        // Ends any running recording before the window is removed and the service goes away.
        stopRecording();
        windowManager.removeView(chatHead);
        super.onDestroy();
    }
}
