/*
 * Empty abstract base shared by change types such as CheatChange and SettingsChange.
 */
package app.library;

public abstract class ScanChange {}
