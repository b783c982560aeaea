/*
 * Gathers a snapshot of device data for reporting. init reads build properties and CPU lines once,
 * then registers each available sensor on a background thread; its callbacks store every reading
 * and refresh derived values such as altitude, orientation and quaternion. Everything lives in one
 * map, latestData, whose monitor also guards the sample times and the last accelerometer, magnetic
 * and rotation inputs, so each reader sees a consistent set. getLatestData re-reads memory
 * figures, copies the map and appends the last known location; format turns such a list into one
 * JSON object string. Before init, getLatestData still returns memory figures but no build, sensor
 * or location data.
 */
package com.valvonex.sdk.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.valvonex.sdk.model.SensorData;
import com.valvonex.sdk.model.SensorType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the latest value of each user engagement datum: the device's sensors (sampled no more
 * often than Config.getSensorSamplingInterval()), values calculated from them, the last location,
 * build, CPU and memory details.  Only used when the config server enables user engagement data.
 */
public class UserEngagementManager {
    private static final String LOG_TAG = "UserEngagementManager";

    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static final UserEngagementManager instance = new UserEngagementManager();

    /**
     * Set by the first init and never reset, so every later call returns early.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * Latest datum per type, in the order the types were first seen; guarded by itself.
     */
    private final Map<SensorType, SensorData> latestData = new LinkedHashMap<>();
    /**
     * Time each hardware sensor was last stored, used to keep to the sampling interval.
     */
    private final Map<SensorType, Long> lastSampleTimes = new LinkedHashMap<>();

    /**
     * Application context, set in init; while it is null, getLatestData leaves the location out.
     */
    private Context context = null;
    private SensorManager sensorManager = null;
    /**
     * Runs the looper on which sensorEventListener receives its events.
     */
    private HandlerThread sensorThread = null;

    // Inputs of the calculated values, kept from the latest sensor events
    private float[] lastAccelerometerValues = null;
    private float[] lastMagneticFieldValues = null;
    /**
     * Previous R matrix, the reference against which the next angle change is measured.
     */
    private float[] lastRotationMatrix = null;

    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events from sensors with no matching type are ignored.
            SensorType sensorType = SensorType.findByHardwareId(event.sensor.getType());
            if (sensorType == null) {
                return;
            }

            long now = System.currentTimeMillis();
            synchronized (latestData) {
                Long lastSampleTime = lastSampleTimes.get(sensorType);
                // With an interval of 200 ms, an event 150 ms after the last stored one is dropped
                // and one 250 ms after it is stored; the first event of a type always passes
                // because it has no time recorded yet.
                if (lastSampleTime != null && now - lastSampleTime < Config.getSensorSamplingInterval()) {
                    return;
                }
                lastSampleTimes.put(sensorType, now);

                // The values are copied so later events cannot alter what is stored, and the
                // second copy keeps the calculation inputs apart from the stored datum.
                latestData.put(sensorType, new SensorData(sensorType, event.values.clone()));
                updateCalculatedData(sensorType, event.values.clone());
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private UserEngagementManager() {
    }

    public static UserEngagementManager getInstance() {
        return instance;
    }

    /**
     * Starts collecting.  Only the first call does anything.
     */
    public void init(Context context) {
        // getAndSet is atomic, so only one caller ever sees false, even when several threads call
        // init at once.
        if (isInitialized.getAndSet(true)) {
            Vlog.v(LOG_TAG, "User engagement manager already initialized");
            return;
        }

        // The application context is kept rather than the caller's, so the stored reference lives
        // as long as the app does.
        this.context = context.getApplicationContext();

        // Locked because getLatestData may read the map from another thread while it is being
        // filled.
        synchronized (latestData) {
            collectBuildData();
            collectProcData("/proc/cpuinfo", true);
        }

        try {
            sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            // Without a sensor service, the build and CPU data already stored remain and nothing
            // else is collected.
            if (sensorManager == null) {
                Vlog.i(LOG_TAG, "No sensor service.  Sensor data will not be collected.");
                return;
            }

            // Sensor events are delivered on their own thread, not on the app's main thread
            sensorThread = new HandlerThread(LOG_TAG);
            sensorThread.start();
            Handler sensorHandler = new Handler(sensorThread.getLooper());

            // The interval is taken as milliseconds and converted to the microseconds
            // registerListener expects, so 200 ms gives 200000; the framework treats this only as
            // a hint, which is why onSensorChanged throttles as well.
            int samplingPeriodUs = (int) (Config.getSensorSamplingInterval() * 1000);
            for (SensorType sensorType : SensorType.values()) {
                // Types with no hardware id are filled from other sources and get no listener.
                if (sensorType.getHardwareId() == null) {
                    continue;
                }

                Sensor sensor = sensorManager.getDefaultSensor(sensorType.getHardwareId());
                // Sensors the device lacks are skipped without error.
                if (sensor == null) {
                    continue;
                }

                // Trigger sensors need a fresh request after every event, while the others report
                // continuously through the listener.
                if (sensorType.isTriggerSensor()) {
                    requestTrigger(sensorType, sensor);
                } else {
                    sensorManager.registerListener(sensorEventListener, sensor, samplingPeriodUs, sensorHandler);
                }
            }
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception starting sensor data collection: " + e.toString());
        }
    }

    /**
     * A trigger sensor fires once per request, so the request is made again after each event.
     */
    private void requestTrigger(final SensorType sensorType, final Sensor sensor) {
        // Each event re-requests from inside its own callback, so only one request is ever pending
        // per trigger sensor.
        sensorManager.requestTriggerSensor(new TriggerEventListener() {
            @Override
            public void onTrigger(TriggerEvent event) {
                synchronized (latestData) {
                    // Trigger values bypass the sampling throttle and feed no calculated values.
                    latestData.put(sensorType, new SensorData(sensorType, event.values.clone()));
                }
                requestTrigger(sensorType, sensor);
            }
        }, sensor);
    }

    /**
     * Returns a snapshot of the latest data, with the memory figures read now.
     *
     * @param excludeLocation true to leave the location out
     */
    public List<SensorData> getLatestData(boolean excludeLocation) {
        List<SensorData> result;

        synchronized (latestData) {
            // Memory figures are re-read on every call; a key missing from the file keeps its
            // previously stored value.
            collectProcData("/proc/meminfo", false);
            // The list is a copy taken under the lock, so later map updates do not change it.
            result = new ArrayList<>(latestData.values());
        }

        // Location is appended outside the lock and never stored in latestData, so each call reads
        // it anew.
        if (!excludeLocation && context != null) {
            Location location = LocationManager.getLastLocation(context);
            if (location != null) {
                result.addAll(getLocationData(location));
            }
        }

        return result;
    }

    /**
     * Formats data as a JSON object that maps each type's id to the array of its values, for
     * example {"light":[120.5],"build_model":["Pixel"]}.  Values JSON cannot hold (NaN, infinity)
     * are left out.
     */
    public static String format(List<SensorData> dataList) {
        JSONObject json = new JSONObject();

        // Output keys follow the list order, and when two entries share an id JSONObject.put keeps
        // the later one.
        for (SensorData data : dataList) {
            JSONArray values = new JSONArray();

            for (Object value : data.getValues()) {
                try {
                    // Floats are widened to double so the numeric put overload runs its check; a
                    // NaN then throws, and only that value is dropped while the rest of the array
                    // is kept.
                    if (value instanceof Float) {
                        values.put(((Float) value).doubleValue());
                    } else if (value instanceof Double) {
                        values.put(((Double) value).doubleValue());
                    } else {
                        values.put(value);
                    }
                } catch (JSONException e) {
                    Vlog.v(LOG_TAG, "Skipping value of " + data.getSensorType().getId() + ": " + e.toString());
                }
            }

            try {
                json.put(data.getSensorType().getId(), values);
            } catch (JSONException e) {
                Vlog.v(LOG_TAG, "Skipping " + data.getSensorType().getId() + ": " + e.toString());
            }
        }

        return json.toString();
    }

    /**
     * Updates the values calculated from the sensor that just changed.  Called with latestData
     * locked.
     */
    private void updateCalculatedData(SensorType sensorType, float[] values) {
        // Only accelerometer, magnetic field, pressure and rotation vector readings produce
        // derived values; every other type falls through to default.
        switch (sensorType) {
            case ACCELEROMETER:
                lastAccelerometerValues = values;
                updateOrientationData();
                break;

            case MAGNETIC_FIELD:
                lastMagneticFieldValues = values;
                updateOrientationData();
                break;

            case PRESSURE:
                // Altitude is computed against standard sea-level pressure, so a reading of
                // 1013.25 hPa gives about 0 m and lower readings give higher altitudes.
                latestData.put(SensorType.CALCULATED_ALTITUDE, new SensorData(SensorType.CALCULATED_ALTITUDE,
                        SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, values[0])));
                break;

            case ROTATION_VECTOR:
                // getQuaternionFromVector fills all four components from the rotation vector.
                float[] quaternion = new float[4];
                SensorManager.getQuaternionFromVector(quaternion, values);
                latestData.put(SensorType.CALCULATED_QUATERNION, new SensorData(SensorType.CALCULATED_QUATERNION, quaternion));

                float[] rotationMatrix = new float[9];
                // The nine floats hold a 3x3 rotation matrix.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
                latestData.put(SensorType.CALCULATED_ROTATION_MATRIX_FROM_VECTOR,
                        new SensorData(SensorType.CALCULATED_ROTATION_MATRIX_FROM_VECTOR, rotationMatrix));
                break;

            default:
                break;
        }
    }

    /**
     * Rotation, inclination, orientation and the angle change since the last rotation, from the
     * latest accelerometer and magnetic field values.
     */
    private void updateOrientationData() {
        // Nothing is derived until both an accelerometer and a magnetic field reading have
        // arrived.
        if (lastAccelerometerValues == null || lastMagneticFieldValues == null) {
            return;
        }

        float[] r = new float[9];
        float[] i = new float[9];
        // getRotationMatrix returns false when the readings cannot define a rotation, such as in
        // free fall, and then every derived value keeps its previous entry.
        if (!SensorManager.getRotationMatrix(r, i, lastAccelerometerValues, lastMagneticFieldValues)) {
            return;
        }

        float[] orientation = new float[3];
        SensorManager.getOrientation(r, orientation);

        latestData.put(SensorType.CALCULATED_ROTATION_MATRIX_R, new SensorData(SensorType.CALCULATED_ROTATION_MATRIX_R, r));
        latestData.put(SensorType.CALCULATED_ROTATION_MATRIX_I, new SensorData(SensorType.CALCULATED_ROTATION_MATRIX_I, i));
        latestData.put(SensorType.CALCULATED_ORIENTATION, new SensorData(SensorType.CALCULATED_ORIENTATION, orientation));
        latestData.put(SensorType.CALCULATED_INCLINATION, new SensorData(SensorType.CALCULATED_INCLINATION, SensorManager.getInclination(i)));

        // The first successful matrix has nothing to compare against, so the angle change appears
        // only from the second update on.
        if (lastRotationMatrix != null) {
            float[] angleChange = new float[3];
            SensorManager.getAngleChange(angleChange, r, lastRotationMatrix);
            latestData.put(SensorType.CALCULATED_ANGLE_CHANGE, new SensorData(SensorType.CALCULATED_ANGLE_CHANGE, angleChange));
        }
        // r is stored only after the angle change is computed; storing it first would compare the
        // matrix with itself and always yield zero.
        lastRotationMatrix = r;
    }

    /**
     * Builds fresh entries from the given fix on every call; the list is not cached.
     */
    private List<SensorData> getLocationData(Location location) {
        List<SensorData> result = new ArrayList<>();

        result.add(new SensorData(SensorType.LOCATION_LATITUDE, location.getLatitude()));
        result.add(new SensorData(SensorType.LOCATION_LONGITUDE, location.getLongitude()));
        result.add(new SensorData(SensorType.LOCATION_ACCURACY, location.getAccuracy()));
        result.add(new SensorData(SensorType.LOCATION_ALTITUDE, location.getAltitude()));
        result.add(new SensorData(SensorType.LOCATION_BEARING, location.getBearing()));
        result.add(new SensorData(SensorType.LOCATION_SPEED, location.getSpeed()));
        // The nanosecond timestamp is stored as text.
        result.add(new SensorData(SensorType.LOCATION_ELAPSED_REALTIME_NANOS, String.valueOf(location.getElapsedRealtimeNanos())));

        // A null provider adds no entry.
        if (location.getProvider() != null) {
            result.add(new SensorData(SensorType.LOCATION_PROVIDER, location.getProvider()));
        }

        // These accuracy getters exist only on API level 26 and later, so older devices omit these
        // three entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result.add(new SensorData(SensorType.LOCATION_BEARING_ACCURACY_DEGREES, location.getBearingAccuracyDegrees()));
            result.add(new SensorData(SensorType.LOCATION_SPEED_ACCURACY_METERS_PER_SEC, location.getSpeedAccuracyMetersPerSecond()));
            result.add(new SensorData(SensorType.LOCATION_VERTICAL_ACCURACY_METERS, location.getVerticalAccuracyMeters()));
        }

        // Only available from API level 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result.add(new SensorData(SensorType.LOCATION_ELAPSED_REALTIME_UNCERTAINTY_NANOS, location.getElapsedRealtimeUncertaintyNanos()));
        }

        return result;
    }

    /**
     * Build details never change while the app runs, so they are read once.  Called with
     * latestData locked.
     */
    private void collectBuildData() {
        // putString drops null or empty values, so a property the device leaves blank gets no
        // entry.
        putString(SensorType.BUILD_BOARD, Build.BOARD);
        putString(SensorType.BUILD_BOOTLOADER, Build.BOOTLOADER);
        putString(SensorType.BUILD_BRAND, Build.BRAND);
        putString(SensorType.BUILD_DEVICE, Build.DEVICE);
        putString(SensorType.BUILD_DISPLAY, Build.DISPLAY);
        putString(SensorType.BUILD_FINGERPRINT, Build.FINGERPRINT);
        putString(SensorType.BUILD_RADIO_VERSION, Build.getRadioVersion());
        putString(SensorType.BUILD_HARDWARE, Build.HARDWARE);
        putString(SensorType.BUILD_HOST, Build.HOST);
        putString(SensorType.BUILD_ID, Build.ID);
        putString(SensorType.BUILD_MANUFACTURER, Build.MANUFACTURER);
        putString(SensorType.BUILD_MODEL, Build.MODEL);
        putString(SensorType.BUILD_PRODUCT, Build.PRODUCT);
        // ABI arrays are stored directly without the empty check, so even an empty array gets an
        // entry.
        latestData.put(SensorType.BUILD_SUPPORTED_32_BIT_ABIS, new SensorData(SensorType.BUILD_SUPPORTED_32_BIT_ABIS, Build.SUPPORTED_32_BIT_ABIS));
        latestData.put(SensorType.BUILD_SUPPORTED_64_BIT_ABIS, new SensorData(SensorType.BUILD_SUPPORTED_64_BIT_ABIS, Build.SUPPORTED_64_BIT_ABIS));
        latestData.put(SensorType.BUILD_SUPPORTED_ABIS, new SensorData(SensorType.BUILD_SUPPORTED_ABIS, Build.SUPPORTED_ABIS));
        putString(SensorType.BUILD_TAGS, Build.TAGS);
        // Build time is stored as text, in milliseconds since the epoch.
        putString(SensorType.BUILD_TIME, String.valueOf(Build.TIME));
        putString(SensorType.BUILD_TYPE, Build.TYPE);
        putString(SensorType.BUILD_USER, Build.USER);
        putString(SensorType.BUILD_VERSION_BASE_OS, Build.VERSION.BASE_OS);
        putString(SensorType.BUILD_VERSION_CODENAME, Build.VERSION.CODENAME);
        putString(SensorType.BUILD_VERSION_INCREMENTAL, Build.VERSION.INCREMENTAL);
        putString(SensorType.BUILD_VERSION_PREVIEW_SDK_INT, String.valueOf(Build.VERSION.PREVIEW_SDK_INT));
        putString(SensorType.BUILD_VERSION_RELEASE, Build.VERSION.RELEASE);
        putString(SensorType.BUILD_VERSION_SDK_INT, String.valueOf(Build.VERSION.SDK_INT));
        putString(SensorType.BUILD_VERSION_SECURITY_PATCH, Build.VERSION.SECURITY_PATCH);

        // This field exists only from API level 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            putString(SensorType.BUILD_VERSION_RELEASE_OR_CODENAME, Build.VERSION.RELEASE_OR_CODENAME);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<String> partitions = new ArrayList<>();
            for (Build.Partition partition : Build.getFingerprintedPartitions()) {
                // Each partition becomes one "name:fingerprint" string.
                partitions.add(partition.getName() + ":" + partition.getFingerprint());
            }
            latestData.put(SensorType.BUILD_FINGERPRINT_PARTITIONS,
                    new SensorData(SensorType.BUILD_FINGERPRINT_PARTITIONS, partitions.toArray(new String[0])));
        }
    }

    /**
     * Reads "key: value" lines of a /proc file into the CPU or memory types whose keys match;
     * the first value of a key wins.  Called with latestData locked.
     */
    private void collectProcData(String path, boolean isCpu) {
        // The file is read in full through a system command, then parsed line by line.
        String output = Util.executeSystemCommand("cat", path);
        List<SensorType> seen = new ArrayList<>();

        // A line such as "MemTotal:  3951272 kB" gives key "MemTotal" and value "3951272 kB" once
        // both sides are trimmed.
        for (String line : output.split("\n")) {
            int separatorIndex = line.indexOf(':');
            // A line without a colon (index -1) or with an empty key (index 0) is skipped.
            if (separatorIndex <= 0) {
                continue;
            }

            String key = line.substring(0, separatorIndex).trim();
            String value = line.substring(separatorIndex + 1).trim();
            SensorType sensorType = isCpu ? SensorType.findCpuSensorTypeByKey(key) : SensorType.findMemSensorTypeByKey(key);

            // Keys such as "processor" repeat for every core in cpuinfo, so "processor : 0" is
            // kept and "processor : 1" is ignored.
            if (sensorType != null && !seen.contains(sensorType)) {
                // The type is marked seen even when its value turns out empty, so a later line
                // with a value for the same key is ignored as well.
                seen.add(sensorType);
                putString(sensorType, value);
            }
        }
    }

    private void putString(SensorType sensorType, String value) {
        // An empty value leaves any existing entry for the type unchanged.
        if (!TextUtils.isEmpty(value)) {
            latestData.put(sensorType, new SensorData(sensorType, value));
        }
    }
}
