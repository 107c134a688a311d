package app.language

object BlockParser {
    /**
     * Each pair of hex characters is parsed as one base-16 byte, so the array holds half as many
     * bytes as the string has characters.
     */
    val keyBytes = "24ffae51699aa2213d84820a84e409ad11248b98c0817f21a352be199309ce2010464a4af82731ec58c7e83382e3cebf85f4df94ce4b09c194568ac01372a7fc9f844d73a3ca9a615897a327fc039876231dc7610304ae56bf38840040a70efdff52fe036f9530f197fbc08560d68025a963be03014e38e2f9a234ffbb3e0344780090cb88113a9465c07c6387f03cafd625e48b380aac7221d4f807"
        .chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    fun parse(bytes: ByteArray): Header {
        // Input shorter than 0xB0 bytes gives a null raw, so isZero is false and
        // validateCode(null) yields a null code.
        val raw = if (bytes.size >= 0xB0) bytes.copyOfRange(0xAC, 0xB0) else null
        val isZero = raw?.all { it == 0.toByte() } ?: false
        val rawStr = raw?.toString(Charsets.ISO_8859_1)
        val code = if (isZero) null else validateCode(rawStr)
        val fixedByte = if (0xB2 < bytes.size) bytes[0xB2].toInt() and 0xFF else null
        val layout = if (0xBD < bytes.size) bytes[0xBD].toInt() and 0xFF else null
        // Complement check over the bytes 0xA0..0xBC
        val checksum = if (bytes.size <= 0xBC) null else {
            // For example, if the bytes sum to 0x100, the masked sum is 0 and the result is (-0 -
            // 0x19) and 0xFF = 0xE7.
            val sum = (0xA0 until 0xBD).sumOf { bytes[it].toInt() and 0xFF } and 0xFF
            (-sum - 0x19) and 0xFF
        }
        val titleRaw = if (bytes.size >= 0xAC) bytes.copyOfRange(0xA0, 0xAC) else null
        val title = titleRaw?.toString(Charsets.ISO_8859_1)?.trim('\u0000')?.trim() ?: ""
        val makerCodeRaw = if (bytes.size >= 0xB2) bytes.copyOfRange(0xB0, 0xB2) else null
        val makerCode = makerCodeRaw?.toString(Charsets.ISO_8859_1)?.trimEnd('\u0000')
        val isNintendo = fixedByte == 0x96
        val romSizeByte = if (0xBC < bytes.size) bytes[0xBC].toInt() and 0xFF else null
        // The check fails when input is too short for either byte, because a null on either side
        // makes this false.
        val headerChecksumOk = checksum != null && layout != null && checksum == layout

        return Header(title, rawStr, isZero, code, makerCode, fixedByte, isNintendo, romSizeByte, layout, checksum, headerChecksumOk)
    }

    val codePattern = Regex("[A-Z0-9]{4}")

    /** WebDavClient's name (as GameCodes) for [validateCode]. */
    fun describe(code: String?): String? = validateCode(code)

    /**
     * The result is the code only if it is exactly four characters, matches codePattern and is not
     * in SentinelIds.sentinels; a code made only of NUL characters returns null.
     */
    fun validateCode(code: String?): String? {
        if (code.isNullOrEmpty() || code.length != 4) return null
        for (c in code) {
            if (c == '\u0000') continue
            if (!code.matches(codePattern) || code in SentinelIds.sentinels) return null
            return code
        }
        return null
    }
}
