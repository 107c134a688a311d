/*
 * Empty class; instances carry no state and are equal only to themselves.
 */
package app.lorbetix;

public final class Sentinel {}
