/*
 * Watches the proximity sensor and tells one callback whether something is near it. The
 * constructor starts sensor delivery at once at the fastest rate, while register only sets the
 * callback, so readings that arrive before it are recorded but not passed on. Each reading sets a
 * static flag shared by every instance, which isPickingUp returns, and then goes through
 * handlePickup to the callback. unRegister stops sensor delivery and drops the callback, and
 * register alone does not restart delivery.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class PickupDetector{
	private SensorManager mManager;
	private Sensor mProximitysensor;
	private PickupDetectListener mListener;
	private static boolean isPickingUp = false;
    public interface PickupDetectListener{
        void onPickupDetected(boolean isPickingUp);
    }

    public PickupDetector(Context context) {
        mManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        if (mManager != null){
            mProximitysensor = mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mManager.registerListener(mProximityEventListener,mProximitysensor, SensorManager.SENSOR_DELAY_FASTEST);
        } 
    }

    public void register(PickupDetectListener listener){
        mListener = listener;
    }
    
    public void unRegister(){
		if (mManager != null) {
			mManager.unregisterListener(mProximityEventListener);
		}
        mListener = null;
    }

    private SensorEventListener mProximityEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float tx = event.values[0];
            if (mProximitysensor == null) return;
            // Near means the reported distance is below the sensor's maximum range; e.g. a reading
            // of 0.0 with a maximum range of 5.0 gives true, and 5.0 gives false.
            isPickingUp = tx < event.sensor.getMaximumRange();
            Utils.debugFormat("PickupSensorChanged %f,%f", tx, event.sensor.getMaximumRange());
            handlePickup(isPickingUp);
        }
    };

    public void handlePickup(boolean isPickingUp) {
       if (mListener == null) return;
       mListener.onPickupDetected(isPickingUp);
    }
    
    public static boolean isPickingUp(){
    	return isPickingUp;
    }

}
