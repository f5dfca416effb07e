package org.libsdl.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

/** Gyro aim: accumulates the gyroscope's angular velocity into look deltas that are read with take(). */
final class GyroLook implements SensorEventListener {
	private static GyroLook sInst;
	/**
	 * At sensitivity 100 (gain 1), one radian of rotation gives 600 counts.
	 */
	private static final float COUNTS_PER_RAD = 600f;

	private final SensorManager sm;
	private final Sensor gyro;
	private final WindowManager wm;
	private Handler handler;
	private HandlerThread thread;
	private int rotCount;

	private boolean listening, wanted, paused;
	private float flipX = 1f, flipY = 1f, deadRad, gain = 1f, accX, accY;
	private int rotation; private long lastNs, checkNs, listenNs; // listenNs: start/restart of registration

	private GyroLook(Context c) {
		sm = (SensorManager)c.getSystemService(Context.SENSOR_SERVICE);
		gyro = sm != null ? sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
		wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
	}

	/** Applies the settings and starts or stops listening accordingly. */
	static synchronized void configure(Context c, boolean want, float sens, boolean invertX, boolean invertY, float dead) {
		if (sInst == null) sInst = new GyroLook(c.getApplicationContext());
		sInst.flipX = invertX ? -1f : 1f;
		sInst.flipY = invertY ? -1f : 1f;
		// Example: a setting of 40 gives a 1 degree/s dead zone.
		sInst.deadRad = (float)Math.toRadians(dead * 0.025f); // dead zone, degrees/s = setting * 0.025
		// A sensitivity of 100 gives gain 1.
		sInst.gain = sens / 100f;
		sInst.wanted = want;
		sInst.update();
	}

	/** Suspend/resume listening without changing the settings. */
	static synchronized void pause() { if (sInst != null) { sInst.paused = true; sInst.update(); } }
	static synchronized void resume() { if (sInst != null) { sInst.paused = false; sInst.update(); } }

	/** Integrates angular velocity into accX/accY until take() reads them. */
	@Override public void onSensorChanged(SensorEvent e) {
		// The first event only records its timestamp, since there is no interval yet.
		if (lastNs == 0) { lastNs = e.timestamp; return; }
		float dt = (e.timestamp - lastNs) * 1e-9f;
		lastNs = e.timestamp;
		if (dt <= 0 || dt > 0.1f) return; // invalid interval, e.g. after a pause
		float wx = e.values[0], wy = e.values[1];
		// map the device axes to the current screen rotation (rechecked every 100 events)
		if (rotCount-- <= 0) { rotation = wm.getDefaultDisplay().getRotation(); rotCount = 100; }
		switch (rotation) {
			case Surface.ROTATION_90: wy = -wy; break;
			case Surface.ROTATION_270: wx = -wx; break;
			case Surface.ROTATION_180: { float t = -wx; wx = -wy; wy = t; break; }
			default: { float t = wx; wx = wy; wy = t; break; }
		}
		// dead zone: ignore small rates so the aim doesn't drift at rest
		if (Math.abs(wx) < deadRad) wx = 0;
		if (Math.abs(wy) < deadRad) wy = 0;
		// Takes the same lock as the static synchronized take(), because events arrive on the gyro
		// thread.
		synchronized (GyroLook.class) {
			accX += -wx * dt * COUNTS_PER_RAD * gain * flipX;
			accY += -wy * dt * COUNTS_PER_RAD * gain * flipY;
		}
	}
	@Override public void onAccuracyChanged(Sensor s, int accuracy) {}

	private void update() {
		boolean should = wanted && !paused && gyro != null;
		if (should && !listening) {
			// Clearing lastNs keeps the gap since the last registration from being integrated.
			lastNs = 0; accX = accY = 0; // drop stale deltas
			// The handler thread is created once and reused on every later registration.
			if (thread == null) { thread = new HandlerThread("gyro"); thread.start(); handler = new Handler(thread.getLooper()); }
			rotCount = 0;
			// 5 ms sampling period, up to 20 ms batching latency, delivered on the gyro thread
			listening = sm.registerListener(this, gyro, 5000, 20000, handler);
			listenNs = SystemClock.elapsedRealtimeNanos();
		} else if (!should && listening) {
			sm.unregisterListener(this);
			listening = false;
			accX = accY = 0;
		}
	}

	/** Returns and clears the accumulated delta for axis 0 (x) or 1 (y).
	 *  Reading axis 0 also checks that the listener is still alive. */
	static synchronized float take(int axis) { GyroLook s = sInst; if (s == null) return 0;
		// The watchdog runs only on axis 0, so it runs once per x/y pair.
		if (axis == 0) s.watch();
		float v;
		if (axis == 0) { v = s.accX; s.accX = 0; } else { v = s.accY; s.accY = 0; }
		return v; }

	/** At most once a second: register again if registration failed
	 *  or no events arrived for 2 s. */
	private void watch() {
		long now = SystemClock.elapsedRealtimeNanos();
		if (now - checkNs < 1000000000L) return;
		checkNs = now;
		if (!wanted || paused || gyro == null) return; // not supposed to listen
		if (!listening) { update(); if (listening) Log.e("GyroLook", "registered again (the first try had failed)"); }
		else if (now - (lastNs != 0 ? lastNs : listenNs) > 2000000000L) {
			// listening is cleared first because update() registers only when not listening.
			sm.unregisterListener(this); listening = false;
			update();
			Log.e("GyroLook", "registered again (no events for 2 s): " + listening);
		}
	}
}
