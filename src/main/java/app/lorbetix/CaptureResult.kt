/*
 * Three outcomes with no attached data: SUCCESS, FAILED or TIMEOUT.
 */
package app.lorbetix

enum class CaptureResult { SUCCESS, FAILED, TIMEOUT }
