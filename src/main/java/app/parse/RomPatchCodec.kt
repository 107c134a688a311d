/*
 * Converts lists of Instruction records into text lines of the form "XXXXXXXX YYYY" joined with
 * "+", and provides the arithmetic helpers used with such lines. buildPatch screens the whole
 * list, encodeInstruction maps each record to one or two lines, and formatInstruction and the
 * toHex helpers render the digits. A second group gives a plausibility score to a raw pair of
 * 32-bit words: extractOffset rebuilds an address, opcodeCost scores it, and plainCodeScore and
 * encodedLength add format-specific points. The object holds no mutable state; only nextRandom and
 * recoverValue write, and they write to the caller's one-element state array.
 */
package app.parse

object RomPatchCodec {
    /**
     * Four words in the shape xteaDecrypt reads as key[0] to key[3].
     */
    val firstKey = longArrayOf(0L, 0L, 0L, 0L)
    val secondKey = longArrayOf(0L, 0L, 0L, 0L)
    /**
     * mixBytes masks every table index with 0xff, so a table passed to it needs at least 256
     * entries.
     */
    val firstSeedTable = intArrayOf(49, 28, 35, 229, 137, 142, 161, 55, 116, 109, 103, 252, 31, 192, 177, 148, 59, 5, 86,
        134, 0, 36, 240, 23, 114, 162, 61, 27, 227, 23, 197, 11, 185, 226, 189, 88, 113, 27, 44, 255, 228, 201, 76,
        94, 201, 85, 51, 69, 124, 63, 178, 81, 254, 16, 126, 117, 60, 144, 141, 218, 148, 56, 195, 233, 149, 234,
        206, 166, 6, 224, 79, 63, 42, 227, 58, 228, 67, 189, 127, 218, 85, 240, 234, 203, 44, 168, 71, 97, 160, 239,
        203, 19, 24, 32, 175, 62, 77, 158, 30, 119, 81, 197, 81, 32, 207, 33, 249, 57, 148, 222, 221, 121, 78, 128,
        196, 157, 148, 213, 149, 1, 39, 39, 189, 109, 120, 181, 209, 49, 106, 101, 116, 116, 88, 179, 124, 201, 90,
        237, 80, 3, 196, 162, 148, 75, 240, 88, 9, 111, 62, 125, 174, 125, 88, 160, 44, 145, 187, 225, 112, 235,
        115, 166, 154, 68, 37, 144, 22, 98, 83, 174, 8, 235, 220, 240, 238, 119, 194, 222, 129, 232, 48, 137, 219,
        254, 188, 194, 223, 38, 233, 139, 214, 147, 240, 203, 86, 144, 192, 70, 104, 21, 67, 203, 233, 152, 227,
        175, 49, 37, 77, 123, 243, 177, 116, 226, 100, 172, 217, 246, 160, 213, 11, 155, 73, 82, 105, 59, 113, 0,
        47, 187, 186, 8, 177, 174, 187, 179, 225, 201, 166, 127, 23, 151, 40, 114, 18, 110, 145, 174, 58, 162, 53,
        70, 39, 248, 18, 80)
    val secondSeedTable = intArrayOf(216, 101, 4, 194, 101, 213, 176, 12, 223, 157, 240, 195, 154, 23, 201, 166, 225, 172,
        13, 20, 47, 60, 44, 135, 162, 191, 77, 95, 172, 45, 157, 225, 12, 156, 231, 127, 252, 168, 102, 89, 172, 24,
        215, 5, 240, 191, 209, 139, 53, 159, 89, 180, 186, 85, 178, 133, 253, 177, 114, 6, 115, 164, 219, 72, 123,
        95, 103, 165, 149, 185, 165, 74, 207, 209, 68, 243, 129, 245, 109, 246, 58, 195, 87, 131, 250, 142, 21, 42,
        162, 4, 178, 157, 168, 13, 127, 184, 15, 246, 172, 190, 151, 206, 22, 230, 49, 16, 96, 22, 181, 131, 69,
        238, 215, 95, 44, 8, 88, 177, 253, 126, 121, 0, 52, 173, 181, 49, 52, 57, 175, 168, 221, 82, 106, 176, 96,
        53, 184, 29, 82, 245, 245, 48, 0, 123, 244, 186, 3, 203, 58, 132, 20, 138, 106, 239, 33, 189, 1, 216, 160,
        212, 67, 190, 35, 231, 118, 39, 44, 63, 77, 63, 67, 24, 167, 195, 71, 165, 122, 29, 2, 85, 9, 209, 255, 85,
        94, 23, 160, 86, 244, 201, 107, 144, 180, 128, 165, 7, 34, 251, 34, 13, 217, 192, 91, 8, 53, 5, 193, 117,
        79, 208, 81, 45, 46, 94, 105, 231, 59, 194, 218, 255, 246, 206, 62, 118, 232, 54, 140, 57, 216, 243, 233,
        166, 66, 230, 193, 76, 5, 190, 23, 242, 92, 27, 25, 219, 15, 243, 248, 73, 235, 54, 246, 64, 111, 173, 193,
        140)
    val thirdSeedTable = intArrayOf(208, 255, 186, 229, 193, 199, 219, 91, 22, 227, 110, 38, 98, 49, 46, 42, 209, 187,
        74, 230, 174, 47, 10, 144, 41, 144, 182, 103, 88, 42, 180, 69, 123, 203, 240, 115, 132, 48, 129, 194, 215,
        190, 137, 215, 78, 115, 92, 199, 128, 27, 229, 228, 67, 199, 70, 214, 111, 123, 191, 237, 229, 39, 209, 181,
        208, 216, 163, 203, 43, 48, 164, 240, 132, 20, 114, 92, 255, 164, 251, 84, 157, 112, 226, 255, 190, 232, 36,
        118, 229, 21, 251, 26, 188, 135, 2, 42, 88, 143, 154, 149, 189, 174, 141, 12, 165, 76, 242, 92, 125, 173,
        81, 251, 177, 34, 7, 224, 41, 124, 235, 152, 20, 198, 49, 151, 228, 52, 143, 204, 153, 86, 159, 120, 67,
        145, 133, 63, 194, 208, 209, 128, 209, 119, 167, 226, 67, 153, 29, 47, 139, 106, 228, 102, 130, 247, 43, 11,
        101, 20, 192, 194, 29, 150, 120, 28, 196, 195, 210, 177, 100, 7, 215, 111, 2, 233, 68, 49, 219, 60, 235,
        147, 237, 154, 87, 5, 185, 14, 175, 31, 72, 17, 220, 53, 108, 184, 238, 42, 72, 43, 188, 137, 18, 89, 203,
        209, 24, 234, 114, 17, 1, 117, 59, 181, 86, 244, 139, 160, 65, 117, 134, 123, 148, 18, 45, 76, 12, 34, 201,
        74, 216, 177, 141, 240, 85, 46, 119, 80, 28, 100, 119, 170, 62, 172, 211, 61, 206, 96, 202, 93, 160, 146,
        120, 198, 81, 254, 249, 48)
    val fourthSeedTable = intArrayOf(170, 175, 240, 114, 144, 247, 113, 39, 6, 17, 235, 156, 55, 18, 114, 170, 101, 188,
        13, 74, 118, 246, 92, 170, 176, 122, 125, 129, 193, 206, 47, 159, 2, 117, 56, 200, 252, 102, 5, 194, 44,
        189, 145, 173, 3, 177, 136, 147, 49, 198, 171, 64, 35, 67, 118, 84, 202, 231, 0, 150, 159, 216, 36, 139,
        228, 220, 222, 72, 44, 203, 247, 132, 29, 69, 229, 241, 117, 160, 237, 205, 75, 36, 138, 179, 152, 123, 18,
        184, 245, 99, 151, 179, 166, 166, 11, 220, 216, 76, 168, 153, 39, 15, 143, 148, 99, 15, 176, 17, 148, 199,
        233, 127, 59, 64, 114, 76, 219, 132, 120, 254, 184, 86, 8, 128, 223, 32, 47, 185, 102, 45, 96, 99, 245, 24,
        21, 27, 134, 133, 185, 180, 104, 14, 198, 209, 138, 129, 43, 179, 246, 72, 240, 79, 156, 40, 28, 164, 81,
        47, 215, 75, 23, 231, 204, 80, 159, 208, 209, 64, 12, 13, 202, 131, 250, 94, 202, 236, 191, 78, 124, 143,
        240, 174, 194, 211, 40, 65, 155, 200, 4, 185, 74, 186, 114, 226, 181, 6, 44, 30, 11, 44, 127, 17, 169, 38,
        81, 157, 63, 248, 98, 17, 46, 137, 210, 157, 53, 177, 228, 10, 77, 147, 1, 167, 209, 45, 0, 135, 226, 45,
        164, 233, 10, 6, 102, 248, 31, 68, 117, 181, 107, 28, 252, 49, 9, 72, 163, 255, 146, 18, 88, 233, 250, 174,
        79, 226, 180, 204)

    /**
     * Opcodes whose value buildPatch checks against the 0x08000000..0x0dffffff address range, and
     * whose width-1 or width-2 values encodeInstruction truncates to the width.
     */
    val maskedOpcodes = setOf("assign", "assign_indirect", "and", "add", "or")
    /**
     * buildPatch checks the record that follows any of these opcodes before it accepts the list.
     */
    val conditionalOpcodes = setOf("if_eq", "if_ne", "if_lt", "if_gt", "if_ult", "if_ugt", "if_and", "if_land", "if_nand", "if_button", "never")
    /**
     * Keys are (opcode, width in bytes) and values are the type nibble that formatInstruction
     * writes into the top four bits of the address word.
     */
    val opcodeTable = mapOf(
        Pair("assign", 1) to 0x3, Pair("assign", 2) to 0x8,
        Pair("and", 2) to 0x6,
        Pair("add", 2) to 0xE,
        Pair("or", 2) to 0x2,
        Pair("if_eq", 2) to 0x7,
        Pair("if_ne", 2) to 0xA,
        Pair("if_gt", 2) to 0xB,
        Pair("if_lt", 2) to 0xC,
        Pair("if_and", 2) to 0xF,
    )
    /**
     * Returns null instead of throwing when the length is wrong or a character is not a hex digit;
     * the check accepts both upper and lower case.
     */
    fun parseHex(expectedLength: Int, text: String): Long? {
        if (text.length != expectedLength || text.any { it !in "0123456789abcdefABCDEF" }) return null
        return text.toLong(16)
    }

    /**
     * Only the low 5 bits of shift count, so a shift of 33 acts like 1; rotating 1 right by 1
     * gives 0x80000000.
     */
    fun rotateRight32(shift: Int, value: Long): Long {
        val truncated = value and 0xffff_ffffL
        return ((truncated shl (-shift and 31)) or (truncated ushr (shift and 31))) and 0xffff_ffffL
    }

    // Advances the linear congruential generator three times and combines bits of each step.
    fun nextRandom(state: LongArray): Long {
        // Each step is state * 0x41c64e6d + 0x3039 modulo 2^32, and the third result becomes the
        // next state.
        val first = (state[0] * 0x41c6_4e6dL + 0x3039L) and 0xffff_ffffL
        val second = (first * 0x41c6_4e6dL + 0x3039L) and 0xffff_ffffL
        val third = (second * 0x41c6_4e6dL + 0x3039L) and 0xffff_ffffL
        state[0] = third
        // Bits 16-17 of the first step go to bits 30-31, bits 16-30 of the second go to bits
        // 15-29, and bits 16-30 of the third go to bits 0-14, which yields one 32-bit value.
        return ((first shl 14) and 0xc0000000L) or ((second ushr 1) and 0x3fff8000L) or ((third ushr 16) and 0x00007fffL)
    }

    /**
     * Reduces the next random value modulo 48 with shift-and-subtract division, so the result is
     * always in 0..47.
     */
    fun recoverValue(state: LongArray): Int {
        val raw = nextRandom(state)
        var limit = 48L
        if (raw == limit) return 0
        if (raw < limit) return raw.toInt()
        var output = 1L
        // Scales the divisor, first by 16 and then by 2, until it reaches raw; output marks which
        // quotient bit the scaled divisor stands for.
        while (limit < 0x10000000L && limit < raw) {
            limit = limit shl 4
            output = output shl 4
        }
        while (limit < 0x80000000L && limit < raw) {
            limit = limit shl 1
            output = output shl 1
        }
        var remaining = raw
        var result = 0L
        var half = 0L
        var quarter = 0L
        var eighth = 0L
        // Each pass tries the divisor and its halves, quarters and eighths, then drops four bit
        // positions. For raw 100 the divisor becomes 768, 96 is subtracted to leave 4, and the
        // next pass with 48 removes nothing.
        while (true) {
            if (remaining >= limit) {
                remaining -= limit
            }
            half = limit ushr 1
            if (remaining >= half) {
                remaining -= half
                // When output is below 8, these rotations wrap into bits 29-31; that marks
                // subtractions made below the real divisor.
                result = rotateRight32(1, output)
            } else {
                // Clears the bits from the previous pass, so only the last pass's wrapped bits
                // reach the correction below.
                result = 0L
            }
            quarter = limit ushr 2
            if (remaining >= quarter) {
                remaining -= quarter
                result = result or rotateRight32(2, output)
            }
            eighth = limit ushr 3
            if (remaining >= eighth) {
                remaining -= eighth
                result = result or rotateRight32(3, output)
            }
            if (remaining == 0L || (output ushr 4) == 0L) break
            output = output ushr 4
            limit = limit ushr 4
        }
        // Adds back any amounts subtracted below the divisor. For raw 60 the last pass removes 48
        // and then 12, which leaves 0 with bit 30 set, so 12 is added back and 60 mod 48 = 12 is
        // returned.
        val mask = result and 0xe0000000L
        if (mask != 0L && (output and 7L) != 0L) {
            if ((mask and rotateRight32(3, output)) != 0L) {
                remaining += eighth
            }
            if ((mask and rotateRight32(2, output)) != 0L) {
                remaining += quarter
            }
            if ((mask and rotateRight32(1, output)) != 0L) {
                remaining += half
            }
        }
        return remaining.toInt()
    }

    /**
     * Fills out with four 32-bit words from the low 16 bits of state. Each byte is first[(high
     * byte + b) & 0xff] + second[(low byte + word index) & 0xff] mod 256, packed most significant
     * byte first.
     */
    fun mixBytes(out: LongArray, state: Long, first: IntArray, second: IntArray) {
        val left = ((state and 0xffffL) ushr 8).toInt()
        val right = (state and 0xffL).toInt()
        for (oIndex in 0 until 4) {
            out[oIndex] = 0L
            for (bIndex in 0 until 4) {
                val mixed = (first[(left + bIndex) and 0xff] + second[(right + oIndex) and 0xff]) and 0xff
                out[oIndex] = ((out[oIndex] shl 8) or mixed.toLong()) and 0xffffffffL
            }
        }
    }

    /**
     * Runs 32 TEA decryption rounds. sum starts at 32 * 0x9e3779b9 mod 2^32 and goes down by that
     * constant each round, and each subtraction is masked back to 32 bits.
     */
    fun xteaDecrypt(high: Long, low: Long, key: LongArray): Pair<Long, Long> {
        var v0 = high and 0xffffffffL
        var v1 = low and 0xffffffffL
        var sum = 0xc6ef3720L
        repeat(32) {
            v1 = (v1 - ((((v0 shl 4) + key[2]) xor (v0 + sum) xor ((v0 ushr 5) + key[3])) and 0xffffffffL)) and 0xffffffffL
            v0 = (v0 - ((((v1 shl 4) + key[0]) xor (v1 + sum) xor ((v1 ushr 5) + key[1])) and 0xffffffffL)) and 0xffffffffL
            sum = (sum - 0x9e3779b9L) and 0xffffffffL
        }
        return Pair(v0, v1)
    }

    /**
     * Returns six bytes: the four bytes of whole, most significant first, then the two low bytes
     * of head; joinBytes reverses this.
     */
    fun splitBytes(whole: Long, head: Long): IntArray {
        return intArrayOf(
            ((whole ushr 24) and 0xffL).toInt(),
            ((whole ushr 16) and 0xffL).toInt(),
            ((whole ushr 8) and 0xffL).toInt(),
            (whole and 0xffL).toInt(),
            ((head ushr 8) and 0xffL).toInt(),
            (head and 0xffL).toInt()
        )
    }

    /**
     * Does no masking, so the round trip with splitBytes holds only when every entry is in 0..255.
     */
    fun joinBytes(bytes: IntArray): Pair<Long, Long> {
        val whole = (bytes[0].toLong() shl 24) or (bytes[1].toLong() shl 16) or (bytes[2].toLong() shl 8) or bytes[3].toLong()
        val head = (bytes[4].toLong() shl 8) or bytes[5].toLong()
        return Pair(whole, head)
    }

    /**
     * Keeps bits 0-19, moves bits 20-23 up to bits 24-27 and drops the rest; 0x00312345 becomes
     * 0x03012345.
     */
    fun extractOffset(head: Long): Long {
        val offset = head and 0x000fffffL
        val type = (((head and 0xffffffffL) shl 4) and 0x0f000000L)
        return offset or type
    }

    /**
     * Scores an address by its region byte (bits 24-31) and its offset within that region; for
     * example region 3 at offset 0x4000 scores 32, and at 0x9000 it scores -64. Region 1 and
     * anything above 15 fall to -192.
     */
    fun opcodeCost(head: Long): Int {
        val kind = ((head ushr 24) and 0xffL).toInt()
        val offset = head and 0x00ffffffL
        return when (kind) {
            0 -> -128
            2 -> if (offset > 0x00040000L) -64 else 32
            3 -> if (offset > 0x00008000L) -64 else 32
            4 -> if (offset > 0x00000400L) -128 else 16
            6 -> if (offset > 0x00018000L) -128 else -8
            7 -> if (offset > 0x00000400L) -128 else -8
            5 -> if (offset > 0x00000400L) -128 else -8
            in 8..13 -> -8
            14, 15 -> if (offset > 0x00010000L) -128 else -8
            else -> -192
        }
    }

    /**
     * Scores a pair of words as a plain-format line, choosing the rule by the top nibble of head;
     * the tail 0x001dc0de always gives the maximum of 256.
     */
    fun plainCodeScore(head: Long, tail: Long): Int {
        val left = head and 0xffffffffL
        val right = tail and 0xffffffffL
        if (right == 0x001dc0deL) return 256
        val address = head and 0x0fffffffL
        return when ((left ushr 28).toInt()) {
            0 -> opcodeCost(address) + (if ((tail and 0xffffff00L) == 0L) 32 else 16)
            1, 13 -> opcodeCost(address) + (if ((tail and 0xffff0000L) == 0L) 32 else 16)
            // Example: head 0x22001234 has region 2 and offset 0x1234, which scores 32, so the
            // total is 64.
            2 -> opcodeCost(address) + 32
            6 -> if ((tail and 0xcfff0000L) == 0L) 32 else 16
            8 -> 16
            14 -> opcodeCost(right) + (if ((head and 0x0f000000L) != 0L) 16 else 32)
            15 -> if ((tail and 0xffff0000L) != 0L) 16 else 32
            else -> -64
        }
    }

    /**
     * Returns a score like plainCodeScore rather than a length, with 0 for rejected layouts. A
     * zero head word means the rule is chosen from tail bits 25-31.
     */
    fun encodedLength(head: Long, tail: Long): Int {
        val left = head and 0xffffffffL
        val right = tail and 0xffffffffL
        if (right == 0x001dc0deL) return 256
        if (left == 0xdeadfaceL && (tail and 0xffff0000L) == 0L) return 256
        if (left == 0L) {
            val offset = extractOffset(right)
            return when (tail and 0xfe000000L) {
                0x80000000L, 0x82000000L, 0x84000000L -> 64 + opcodeCost(offset)
                0x18000000L, 0x1a000000L, 0x1c000000L, 0x1e000000L -> 64
                0x00000000L, 0x08000000L, 0x10000000L, 0x12000000L, 0x14000000L,
                0x40000000L, 0x60000000L -> if ((tail and 0x01000000L) != 0L) 0 else 64
                else -> 0
            }
        }
        // Moves bits 25-26 to bits 3-4, so sizeCode is always 0, 8, 16 or 24, a bit count for
        // exceedsBits.
        val sizeCode = ((head and 0x06000000L) ushr 22).toInt()
        if ((head and 0x38000000L) != 0L) {
            if (sizeCode >= 24) return 0
            // Example: head 0x0A000000 has sizeCode 8, so a tail of 0xFF scores 32 and a tail of
            // 0x1FF scores 16.
            return if (exceedsBits(sizeCode, right)) 16 else 32
        }
        val offset = extractOffset(left)
        return when (head and 0xc0000000L) {
            0x80000000L -> {
                val encoded = if (exceedsBits(sizeCode, right)) 16 else 32
                if ((head and 0x01000000L) != 0L) 0 else encoded + opcodeCost(offset)
            }
            0x00000000L, 0x40000000L -> if ((head and 0x01000000L) != 0L) 0 else 32 + opcodeCost(offset)
            else -> 32
        }
    }

    /**
     * Tells whether value has any set bit at or above position bit; a bit of 0 or less means any
     * nonzero value counts, and 32 or more always gives false.
     */
    fun exceedsBits(bit: Int, value: Long): Boolean = if (bit <= 0) {
        value != 0L
    } else if (bit >= 32) {
        false
    } else {
        (value and ((1L shl bit) - 1L).inv()) != 0L
    }

    /**
     * Gives a mask of the low length*8 bits: 2 gives 0xffff, 4 or more gives all 32 bits, and 0 or
     * less gives 0.
     */
    fun lengthMask(length: Int): Long {
        if (length >= 4) return 0xffffffffL
        val shift = 32 - length * 8
        return if (shift >= 32) 0L else (0xffffffffL ushr shift)
    }

    /**
     * Returns null for a negative head or one above 28 bits, because the top nibble is taken by
     * the type. For bits 3, head 0x02000010 and tail 0x12 the result is "32000010 0012"; tail bits
     * above 16 are not printed.
     */
    fun formatInstruction(bits: Int, head: Long, tail: Long): String? {
        if (head < 0 || head > 0x0fffffff) return null
        val address = (head and 0x0fffffff) or ((bits.toLong() and 0xf) shl 28)
        return toHex32(address) + " " + toHex16(tail)
    }

    fun toHex32(value: Long): String = (value and 0xffffffffL).toString(16).uppercase().padStart(8, '0')
    fun toHex16(value: Long): String = (value and 0xffffL).toString(16).uppercase().padStart(4, '0')

    /**
     * The checks run in a fixed order, and the first one that matches returns a null code with a
     * reason string. The full original list is always passed into Decoded.
     */
    fun buildPatch(instructions: List<Instruction>, wrapped: Boolean, incomplete: Boolean): Decoded {
        if (incomplete) return Decoded(null, "码不完整", instructions, false)
        if (wrapped) return Decoded(null, "解不出", instructions, false)
        // hook records produce no line and do not count toward an empty body.
        val body = instructions.filterNot { it.opcode == "hook" }
        if (body.isEmpty()) return Decoded(null, "主码", instructions, false)
        // && binds tighter than ||, so a rom_patch record alone is enough, while a masked opcode
        // counts only at an address in 0x08000000..0x0dffffff.
        val isRomPatch = body.any {
            it.opcode == "rom_patch" || maskedOpcodes.contains(it.opcode) && (it.address and 0xffffffffL) in 0x08000000L..0x0dffffffL
        }
        if (isRomPatch) return Decoded(null, "ROM 补丁类", instructions, false)
        val raws = body.ifEmpty { return Decoded(null, "表达不了", instructions, false) }
        val lines = ArrayList<String>()
        for (index in raws.indices) {
            val item = raws[index]
            val parts = encodeInstruction(item) ?: return Decoded(null, "表达不了", instructions, false)
            // A conditional that is not last fails the whole list if the next record cannot be
            // encoded, or if that record is a single 32-bit assign, which encodes to two lines. A
            // conditional in last place is not checked.
            if (item.opcode in conditionalOpcodes && index + 1 < raws.size) {
                val follow = encodeInstruction(raws[index + 1])
                val follower = raws[index + 1]
                if (follow == null || follower.opcode == "assign" && follower.width == 4 && follower.count == 1) {
                    return Decoded(null, "表达不了", instructions, false)
                }
            }
            lines.addAll(parts)
        }
        return Decoded(lines.joinToString("+"), null, instructions, true)
    }

    fun encodeInstruction(item: Instruction): List<String>? {
        // A 32-bit store becomes two 16-bit type-8 writes: address 0x02000000 with value
        // 0x12345678 gives "82000000 5678" and "82000002 1234".
        if (item.opcode == "assign" && item.width == 4 && item.count == 1 && item.flags == 0) {
            val first = formatInstruction(8, item.address, item.value) ?: return null
            val second = formatInstruction(8, (item.address + 2) and 0xffffffffL, item.value ushr 16) ?: return null
            return listOf(first, second)
        }
        // A repeated 16-bit store becomes a type-4 line followed by a line holding addressStep in
        // the high half, count in the low half and valueStep; a count of 0 also takes this path.
        if (item.opcode == "assign" && item.width == 2 && item.count != 1 && item.flags == 0) {
            if (item.count !in 0..0xffff || item.valueStep !in 0..0xffff || item.addressStep !in 0..0xffff || item.value !in 0L..0xffffL) return null
            val first = formatInstruction(4, item.address, item.value) ?: return null
            val second = toHex32((item.addressStep.toLong() shl 16) or (item.count.toLong() and 0xffff)) + " " + toHex16(item.valueStep.toLong())
            return listOf(first, second)
        }
        // This single form becomes a fixed D-type line that carries only the comparison value.
        if (item.opcode == "if_nand" && item.width == 2 && item.address == 0x04000130L && item.count == 1 && item.flags == 0 && item.value in 0L..0xffffL) {
            return listOf("D0000020 " + toHex16(item.value))
        }
        // Any other combination is encoded only when the table lists it, the count is exactly 1
        // and flags is zero.
        val bits = opcodeTable[Pair(item.opcode, item.width)] ?: return null
        if (item.count != 1 || item.flags != 0) return null
        var value = item.value and 0xffffffffL
        // Masked opcodes have extra bits cut off, so ("add", 2) at 0x02000100 with value 0x10005
        // gives "E2000100 0005"; other opcodes that are too wide fail the check below.
        if (item.opcode in maskedOpcodes && item.width in 1..2) {
            value = value and ((1L shl (item.width * 8)) - 1L)
        }
        if (item.width == 1 && value > 0xffL || item.width == 2 && value > 0xffffL) return null
        val line = formatInstruction(bits, item.address, value) ?: return null
        return listOf(line)
    }

}
