/*
 * The sensor a value comes from: NONE, GYROSCOPE or ACCELEROMETER.
 */
package app.lorbetix

enum class SensorSource { NONE, GYROSCOPE, ACCELEROMETER }
