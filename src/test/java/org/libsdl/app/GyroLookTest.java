/*
 * Feeds shadow gyroscope events to GyroLook and checks the look deltas taken per axis as
 * PortMenuView settings change the gain, dead zone, flips and on/off switch. The game folder and a
 * PortMenuView instance are set up before portSet is called, as in PortMenuViewTest. turn moves a
 * shared timestamp 10 ms per event, and the first event after start or resume only starts the
 * clock. take hands back the delta gathered for an axis and clears it, so a second take on the
 * same axis gives 0.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.drarivo.lift.TestFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GyroLookTest {
    private ShadowSensorManager sensors;
    private Sensor gyro;
    private long time;

    /** One gyroscope reading, 10 ms after the last one. Device axes: x then y. */
    private void turn(float x, float y) {
        // 10,000,000 ns is 10 ms between readings.
        time += 10_000_000L;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setTimestamp(time).setValues(new float[] {x, y, 0f}).build());
    }

    @Test
    public void gyroscopeTurnsIntoLookDeltasWithGainDeadZoneAndFlips() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyro);
        time = SystemClock.elapsedRealtimeNanos();
        TestFiles.gameFolder(context);
        new PortMenuView(context);
        // Per the comment below, sensitivity 200 gives gain 2 and dead zone 100 gives 2.5 degrees
        // a second.
        PortMenuView.portSet(PortMenuViewTest.item("gyroSens"), 200f);
        PortMenuView.portSet(PortMenuViewTest.item("gyroDead"), 100f);
        PortMenuView.portSet(PortMenuViewTest.item("gyro"), 1f);

        // The first reading only starts the clock. In portrait, device y turns the view sideways.
        turn(0f, 0f);
        // Device y at 1 rad/s for 0.01 s gives 0.01 rad, times 600 counts and gain 2 is 12, taken
        // negated on axis 0; device x at 0.5 gives -6 on axis 1.
        turn(0.5f, 1f);
        // 1 rad/s for 10 ms at 600 counts a radian, gain 2
        assertEquals(-12f, GyroLook.take(0), 1e-3f);
        assertEquals(-6f, GyroLook.take(1), 1e-3f);
        assertEquals(0f, GyroLook.take(0), 0f);

        // Under the dead zone (2.5 degrees/s at 100)
        turn(0.04f, 0.04f);
        // 0.04 rad/s is about 2.29 degrees a second, under the 2.5 threshold, so both axes get
        // nothing.
        assertEquals(0f, GyroLook.take(0), 0f);
        assertEquals(0f, GyroLook.take(1), 0f);

        // With both flips set, the same turn gives the same sizes with positive signs.
        PortMenuView.flip("gyroFlipX");
        PortMenuView.flip("gyroFlipY");
        turn(0.5f, 1f);
        assertEquals(12f, GyroLook.take(0), 1e-3f);
        assertEquals(6f, GyroLook.take(1), 1e-3f);

        // A reading while paused adds nothing.
        GyroLook.pause();
        turn(0.5f, 1f);
        assertEquals(0f, GyroLook.take(0), 0f);
        GyroLook.resume();
        turn(0.5f, 1f);
        // Two readings after resume give 12, not 24, so the first one after resume only restarts
        // the clock.
        turn(0.5f, 1f);
        assertEquals(12f, GyroLook.take(0), 1e-3f);

        // With the gyro switch at 0, readings add nothing.
        PortMenuView.portSet(PortMenuViewTest.item("gyro"), 0f);
        turn(0.5f, 1f);
        assertEquals(0f, GyroLook.take(0), 0f);
    }
}
