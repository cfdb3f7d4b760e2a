/*
 * Collects linear-acceleration and rotation-vector samples into two alternating buffers and turns
 * one buffer at a time into per-axis means. The listeners append each event's values to buffer 1
 * or 2 according to currentBuffer. sensorValues averages a chosen buffer, clears it and returns
 * the means under "acc" and "rot". While a buffer is being read, retrievingFromBuffer steers new
 * samples away from it.
 */
package org.brineto.enerfy.obd;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AccelerometerManager {

    private static AccelerometerManager _instance;

    private SensorManager mSensorManager;
    private Sensor mAccSensor, mRotSensor;
    /**
     * Synchronized wrappers over the *_unsync lists. Every read and write goes through these, and
     * the raw lists are used only to build them.
     */
    private List<float[]> acc1, acc2, rot1, rot2;
    private List<float[]> acc1_unsync = new ArrayList<>();
    private List<float[]> acc2_unsync = new ArrayList<>();
    private List<float[]> rot1_unsync = new ArrayList<>();
    private List<float[]> rot2_unsync = new ArrayList<>();
    /**
     * Buffer the listeners fill, always 1 or 2. retrievingFromBuffer is -1 whenever no read is in
     * progress.
     */
    private int currentBuffer = 1;
    private int retrievingFromBuffer = -1;
    private boolean mListenersActive;

    private AccelerometerManager(Context ctx) {
        mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        mAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        mRotSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        mListenersActive = false;
        // synchronized version
        acc1 =  Collections.synchronizedList(acc1_unsync);
        acc2 =  Collections.synchronizedList(acc2_unsync);
        rot1 =  Collections.synchronizedList(rot1_unsync);
        rot2 =  Collections.synchronizedList(rot2_unsync);
    }

    public void registerListeners() {
        // The flag stops a second call from registering the listeners twice and from wiping
        // samples of the running session.
        if(mListenersActive) return;
        // reset buffers
        acc1.clear();
        acc2.clear();
        rot1.clear();
        rot2.clear();
        mSensorManager.registerListener(accListener, mAccSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(rotListener, mRotSensor, SensorManager.SENSOR_DELAY_GAME);
        mListenersActive = true;
    }

    public void unregisterListeners() {
        if(!mListenersActive) return;
        mSensorManager.unregisterListener(accListener);
        mSensorManager.unregisterListener(rotListener);
        mListenersActive = false;
    }

    public static AccelerometerManager getInstance(Context ctx) {
        if (_instance == null) {
            _instance = new AccelerometerManager(ctx);
        }
        return _instance;
    }

    public void toggleBuffer() {
        if (currentBuffer == 1) {
            currentBuffer = 2;
        } else {
            currentBuffer = 1;
        }
    }

    public int getCurrentBuffer() {
        return currentBuffer;
    }

    /**
     * Any b other than 1 reads buffer 2. A buffer with no samples yields {null, null, null} for
     * that sensor, so callers must allow null entries.
     */
    public HashMap<String, Double[]> sensorValues(int b) {
        retrievingFromBuffer = b;
        Double[] accMean;
        Double[] rotMean;

        if(b == 1) {
            accMean = mean(acc1);
            rotMean = mean(rot1);
            acc1.clear();
            rot1.clear();
        } else {
            accMean = mean(acc2);
            rotMean = mean(rot2);
            acc2.clear();
            rot2.clear();
        }

        HashMap<String, Double[]> values = new HashMap<>();
        values.put("acc",accMean);
        values.put("rot", rotMean);
        retrievingFromBuffer = -1;
        return values;
    }

    private SensorEventListener accListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Values are cloned because the framework may reuse the event's array. If buffer 1 is
            // current but being read, the sample lands in buffer 2. If buffer 2 is current and
            // being read, the sample is dropped.
            if(currentBuffer == 1 && retrievingFromBuffer != 1) {
                acc1.add(event.values.clone());
            } else{
                if (retrievingFromBuffer != 2) {
                    acc2.add(event.values.clone());
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };


    private SensorEventListener rotListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events with fewer than three values are dropped, since mean reads indexes 0 to 2.
            if(event.values == null || event.values.length < 3) return;
            if(currentBuffer == 1 && retrievingFromBuffer != 1) {
                rot1.add(event.values.clone());
            } else{
                if (retrievingFromBuffer != 2) {
                    rot2.add(event.values.clone());
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };



    private Double[] mean(List<float[]> l) {
        // Iterating a synchronized list needs a manual lock on it, which also stops adds between
        // summing and dividing. Example: samples (1,2,3) and (3,4,5) give (2.0, 3.0, 4.0).
        synchronized (l) {
            if (l.size() == 0) return new Double[]{null, null, null};

            Double x = 0D, y = 0D, z = 0D;
            for (float[] f : l) {
                x += f[0];
                y += f[1];
                z += f[2];
            }
            return new Double[]{x / l.size(), y / l.size(), z / l.size()};
        }
    }


}
