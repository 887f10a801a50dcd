/*
 * Detects shakes from the accelerometer. Each event counts as shaking when its squared magnitude
 * exceeds the threshold squared. The result goes into SampleWindow, a linked list holding about
 * the last half second of samples. When that window spans at least a quarter second and roughly
 * three quarters of its samples are shaking, it is emptied and the listener is told. Events arrive
 * only between register and unregister. Samples are reused through SamplePool.
 */
package zen.twntyfour.screenrecorder;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    /**
     * In m/s², compared squared: 13² = 169. Gravity alone gives about 9.81² ≈ 96, so a device
     * lying still never counts as shaking.
     */
    private int shakeThreshold = 13;
    private final ShakeListener listener;
    private final SampleWindow samples = new SampleWindow();
    private Sensor accelerometer;
    private SensorManager sensorManager;


    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Free list of Sample objects linked through next, so a steady event stream reuses objects.
     * obtain falls back to new when the list is empty.
     */
    static class SamplePool {
        private Sample head;

        Sample obtain() {
            Sample result = head;
            if (result == null) {
                return new Sample();
            }
            head = result.next;
            return result;
        }

        void recycle(Sample sample) {
            sample.next = head;
            head = sample;
        }

    }

    static class Sample {
        // Sample time.
        long timestamp;

        // Whether or not the detector considered the sample to be a shake.
        boolean isShake;
        /**
         * Links to the next sample in whichever list holds this one, the window or the pool, never
         * both at once.
         */
        Sample next;
    }

    static class SampleWindow {
        // Oldest sample.
        private Sample head;

        // Most recent sample.
        private Sample tail;

        // Total number of samples.
        private int count;

        // Number of shaking samples.
        private int shakeCount;

        private final SamplePool pool = new SamplePool();

        void clear() {
            while (head != null) {
                Sample oldHead = head;
                head = oldHead.next;
                pool.recycle(oldHead);
            }
            tail = null;
            count = 0;
            shakeCount = 0;
        }

        /**
         * Drops samples from the oldest end while they are older than now. It stops once only
         * three remain (count >= 4), so eviction never shrinks the window below three samples.
         */
        void evictOld(long now) {
            while (count >= 4 && head != null && now - head.timestamp > 0) {
                Sample oldHead = head;
                if (oldHead.isShake) {
                    shakeCount--;
                }
                count--;
                head = oldHead.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(oldHead);
            }
        }

        void add(long timestamp, boolean isShake) {
            // Sensor timestamps are in nanoseconds, so 500000000 is 0.5 s. Samples more than half
            // a second older than the new one are dropped.
            evictOld(timestamp - 500000000L);
            Sample added = pool.obtain();
            added.timestamp = timestamp;
            added.isShake = isShake;
            added.next = null;

            if (tail != null) tail.next = added;
            tail = added;
            if (head == null) head = added;
            count++;
            if (isShake) shakeCount++;
        }

        /**
         * Needs a span of at least 0.25 s and shakeCount ≥ count/2 + count/4, using integer
         * halves. For example, count 10 needs 5 + 2 = 7, and count 3 needs 1 + 0 = 1.
         */
        boolean isShakeWindow() {
            return (tail != null)
                    && (head != null)
                    && tail.timestamp - head.timestamp >= 250000000L
                    && shakeCount >= (count >> 1) + (count >> 2);
        }
    }

    private boolean isShaking(SensorEvent event)
    {
        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];
        // Comparing squared values avoids a square root per event.
        double acc = (x*x) + (y*y) + (z*z);
        return acc > shakeThreshold * shakeThreshold;
    }

    /**
     * Starts listening for shakes on devices with appropriate hardware.
     *
     * @return true if the device supports shake detection.
     */
    public boolean register(SensorManager sensorManager) {
        // Already running?
        if (accelerometer != null) {
            return true;
        }
        // Get accelerometer sensor
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // Register for shake notifications
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
        return accelerometer != null;
    }

    /**
     * Stops listening for shakes, so that the next register() takes the sensor again.
     */
    public void unregister() {
        if (accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
            accelerometer = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignore
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean isShake = isShaking(event);
        long timestamp = event.timestamp;
        samples.add(timestamp, isShake);
        if (samples.isShakeWindow()) {
            // Emptying the window first means the next shake must build a fresh window. Otherwise
            // every following event would fire again while the old samples remain.
            samples.clear();
            listener.onShake();
        }
    }

    public interface ShakeListener {
        void onShake();
    }
}
