/*
 * Small shared helpers: hash steps of the form (h + value.hashCode()) * m, string concatenation
 * and StringBuilder appends, a JSON append that writes a value and then a key, and checks that
 * throw on zero or non-null input. hashStep, hashLong, hashBoolean and every HashCombiner method
 * only forward to these helpers, so each alias gives the same number as its target. The argument
 * order differs between the alias groups and must match the target each time.
 */
@file:JvmName("TextKt")

package app.util

import android.database.Cursor
import app.bridge.AppHelpers
import kotlin.jvm.internal.Intrinsics
import app.library.SqliteHelpers

fun lerpScaleOffset(value: Float, min: Float, max: Float, scale: Float, offset: Float): Float = AppHelpers.clampFloat(value, min, max) * scale + offset
/**
 * Int.hashCode is the value itself, so hashMixInt(5, 1, 31) = (1 + 5) * 31 = 186; large products
 * wrap around Int without an error.
 */
fun hashMixInt(value: Int, h: Int, m: Int): Int = (h + value.hashCode()) * m
/**
 * Boolean.hashCode is 1231 for true and 1237 for false, so hashMixBool(0, 31, true) = 38161.
 */
fun hashMixBool(h: Int, m: Int, value: Boolean): Int = (h + value.hashCode()) * m
/**
 * Long.hashCode xors the high 32 bits into the low 32, so bits above 31 still change the result.
 */
fun hashMixLong(h: Int, value: Long, m: Int): Int = (h + value.hashCode()) * m
fun hashMixString(value: String, h: Int, m: Int): Int = (h + value.hashCode()) * m
fun hashMixList(value: List<*>, h: Int, m: Int): Int = (h + value.hashCode()) * m

/** The same steps under the names the Java equals/hashCode bodies call. */
fun hashStep(h: Int, value: Long, m: Int): Int = hashMixLong(h, value, m)
fun hashLong(h: Int, value: Long, m: Int): Int = hashMixLong(h, value, m)
fun hashBoolean(h: Int, m: Int, value: Boolean): Int = hashMixBool(h, m, value)
/**
 * Throws NullPointerException naming name when cursor is null; the returned value is read from the
 * column of the default cursor, not from cursor.
 */
fun queryLongValue(cursor: Cursor?, name: String?, default: Cursor, column: String): Long? {
    Intrinsics.checkNotNullParameter(cursor, name)
    return SqliteHelpers.getLong(default, column)
}
/**
 * The order is hashSeed, a, hashMult, b: concatMixedInts(3, 4, "(", ",") gives "(3,4".
 */
fun concatMixedInts(a: Int, b: Int, hashSeed: String, hashMult: String): String = StringBuilder(hashSeed).append(a).append(hashMult).append(b).toString()
fun concatIntSuffix(value: Int, stem: String): String = (stem + value)
fun concatIntMiddle(value: Int, marker: String, triplet: String): String = (marker + value + triplet)
fun concatLongSuffix(number: String, suffix: Long): String = (number + suffix)
fun concatFragment(fragmentA: String, fragmentB: Any, fragmentC: String): String = (fragmentA + fragmentB + fragmentC)
fun concatTwo(a: String, b: String): String = (a + b)
fun concatThree(a: String, b: String, c: String): String = (a + b + c)
/**
 * Both append helpers change sb and return its entire contents, not only the text they appended.
 */
fun appendBothStrings(a: String, b: String, sb: StringBuilder): String = sb.append(a).append(b).toString()
fun appendBoolThenString(sb: StringBuilder, value: Boolean, literal: String): String = sb.append(value).append(literal).toString()
fun checkNotZero(value: Int) { if (value == 0) throw NullPointerException() }
/**
 * A zero value raises Kotlin's null-parameter exception with name as the parameter; any other
 * value returns normally.
 */
fun checkNotZeroNamed(value: Int, name: String) { if (value == 0) Intrinsics.checkNotNullParameter(null, name) }
/**
 * Null passes; any non-null value throws ClassCastException.
 */
fun checkIsNull(value: Any?) { if (value != null) throw ClassCastException() }
/**
 * Appends the quoted value first and the key after it, so the key text must carry its own leading
 * comma and trailing colon.
 */
fun appendJsonField(value: String, key: String, out: StringBuilder) { out.append(AppHelpers.quoteJson(value)).append(key) }
fun concatTwoStrings(a: String, b: String): String = StringBuilder(a).append(b).toString()
fun concatThreeStrings(a: String, b: String, c: String): String = StringBuilder(a).append(b).append(c).toString()

/** The hash steps under the class name the Java data classes call them by. */
object HashCombiner {
    @JvmStatic fun combineBoolean(h: Int, m: Int, value: Boolean): Int = hashMixBool(h, m, value)
    @JvmStatic fun combineLong(h: Int, value: Long, m: Int): Int = hashMixLong(h, value, m)
    @JvmStatic fun combineString(value: String, h: Int, m: Int): Int = app.util.hashMixString(value, h, m)
    @JvmStatic fun hashMixBool(h: Int, m: Int, value: Boolean): Int = app.util.hashMixBool(h, m, value)
    @JvmStatic fun hashMixLong(h: Int, value: Long, m: Int): Int = app.util.hashMixLong(h, value, m)
    @JvmStatic fun hashMixString(value: String, h: Int, m: Int): Int = app.util.hashMixString(value, h, m)
    @JvmStatic fun hashMixObject(value: List<*>, h: Int, m: Int): Int = hashMixList(value, h, m)
    @JvmStatic fun appendBoolThenString(sb: StringBuilder, value: Boolean, literal: String): String = app.util.appendBoolThenString(sb, value, literal)
    // Behaves the same as appendBoolThenString: it appends the boolean and the literal, then
    // returns the whole builder.
    @JvmStatic fun appendAndClose(sb: StringBuilder, value: Boolean, literal: String): String = app.util.appendBoolThenString(sb, value, literal)
}
