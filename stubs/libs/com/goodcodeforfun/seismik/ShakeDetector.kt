/*
 * Stand-in for com.goodcodeforfun:seismik (ShakeDetector), which no registry serves.
 * Own code with only the members the app calls: it listens to the accelerometer and calls
 * Listener.hearShake() when most samples of the last half second are above the threshold.
 */
package com.goodcodeforfun.seismik

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.ArrayDeque

class ShakeDetector(private val listener: Listener) : SensorEventListener {

    interface Listener {
        fun hearShake()
    }

    enum class Sensitivity(val sensitivity: Int) {
        SENSITIVITY_LIGHT(11),
        SENSITIVITY_MEDIUM(13),
        SENSITIVITY_HARD(15),
        SENSITIVITY_HARDER(17)
    }

    private class Sample(val timestamp: Long, val accelerating: Boolean)

    private var threshold = Sensitivity.SENSITIVITY_MEDIUM.sensitivity
    private var sensorManager: SensorManager? = null
    private val samples = ArrayDeque<Sample>()

    fun setSensitivity(sensitivity: Sensitivity) {
        threshold = sensitivity.sensitivity
    }

    /** Registers for accelerometer samples; false when the device has no accelerometer. */
    fun start(sensorManager: SensorManager): Boolean {
        if (this.sensorManager != null) return true
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return false
        this.sensorManager = sensorManager
        // Events arrive on the main thread, so hearShake runs there too.
        return sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST)
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
        samples.clear()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        val accelerating = x * x + y * y + z * z > threshold * threshold
        samples.addLast(Sample(event.timestamp, accelerating))
        while (event.timestamp - samples.first.timestamp > WINDOW_NANOS) {
            samples.removeFirst()
        }
        val acceleratingCount = samples.count { it.accelerating }
        if (samples.size >= MIN_SAMPLES && acceleratingCount * 4 > samples.size * 3) {
            samples.clear()
            listener.hearShake()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    private companion object {
        const val WINDOW_NANOS = 500_000_000L
        const val MIN_SAMPLES = 4
    }
}
