/*
 * An UpdateCheck outcome that carries the ReleaseApk it refers to.
 */
package app.library

data class Incompatible(val apk: ReleaseApk) : UpdateCheck
