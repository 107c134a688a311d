/*
 * Fixed sets of four-character product codes grouped under the rumble, gyro, tilt, solar and RTC
 * names, each set also exposed under a second, lower-case alias name.
 */
package app.library;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class ProductCodes {
    /**
     * ArraysKt.toSet builds an insertion-ordered set, so listing a code twice would leave it in
     * the set only once.
     */
    public static final Set RUMBLE_CODES = ArraysKt.toSet(new String[]{"V49J", "V49E", "V49P", "RZWJ", "RZWE", "RZWP", "BPPJ", "BPPE", "BPPP"});
    /**
     * Every gyro code is also a rumble code.
     */
    public static final Set GYRO_CODES = ArraysKt.toSet(new String[]{"RZWJ", "RZWE", "RZWP"});
    public static final Set TILT_CODES = ArraysKt.toSet(new String[]{"KHPJ", "KYGJ", "KYGE", "KYGP"});
    /**
     * All seven solar codes also open RTC_CODES.
     */
    public static final Set SOLAR_CODES = ArraysKt.toSet(new String[]{"U3IJ", "U3IE", "U3IP", "U32J", "U32E", "U32P", "U33J"});
    // The same sets under the names RomAction reads.
    public static final Set rumbleCodes = RUMBLE_CODES;
    public static final Set gyroCodes = GYRO_CODES;
    public static final Set tiltCodes = TILT_CODES;
    public static final Set solarCodes = SOLAR_CODES;
    public static final Set RTC_CODES = ArraysKt.toSet(new String[]{"U3IJ", "U3IE", "U3IP", "U32J", "U32E", "U32P", "U33J", "BLJJ", "BLJK", "BLVJ", "AXVJ", "AXVE", "AXVP", "AXVI", "AXVS", "AXVD", "AXVF", "AXPJ", "AXPE", "AXPP", "AXPI", "AXPS", "AXPD", "AXPF", "BPEJ", "BPEE", "BPEP", "BPEI", "BPES", "BPED", "BPEF", "BR4J", "BKAJ"});
    /**
     * Same set object as RTC_CODES, not a copy.
     */
    public static final Set rtcCodes = RTC_CODES;
}
