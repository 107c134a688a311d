/*
 * Three arrow directions a value can take: right, up and down.
 */
package app.cheats

enum class Arrow { RIGHT, UP, DOWN }
