/*
 * Session subclass with no members beyond what Session provides.
 */
package app.library;

public final class ExtraSession extends Session {}
