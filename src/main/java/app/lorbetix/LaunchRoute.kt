/*
 * An enum of launch routes whose only constant is SESSION.
 */
package app.lorbetix

enum class LaunchRoute { SESSION }
