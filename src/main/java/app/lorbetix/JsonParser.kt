/*
 * Parses one JSON value by walking the text with a single cursor, position, which every read
 * method advances past what it consumed. readValue looks at the next non-space character and hands
 * off to the object, array, string, boolean or integer reader. Objects and arrays call readValue
 * again for each member, so nesting recurses. Malformed input fails through require, so callers
 * see IllegalArgumentException with a fixed message.
 */
package app.lorbetix

import java.io.Serializable
import java.net.InetAddress

/**
 * Minimal JSON reader for objects, arrays, strings, booleans and integers.
 * Strings are returned as written; escape sequences are not decoded.
 */
class JsonParser {
    val value: Serializable
    /**
     * Index of the next unread character; callers can set it to start mid-text and read it after
     * readValue to see where the value ended, since trailing text is not checked.
     */
    var position = 0

    private val source: String
        get() = value as String

    constructor(source: String) {
        value = source
    }

    // Holds an address in place of text; the reading methods only work with the text constructor.
    constructor(position: Int, address: InetAddress) {
        value = address
        this.position = position
    }

    fun readValue(): Serializable {
        skipWhitespace()
        // Anything not matched, including end of text, falls to readInt, so an empty source fails
        // its digit check instead of returning a value.
        return when (source.getOrNull(position)) {
            '{' -> readObject()
            '[' -> readArray()
            '"' -> readString()
            't', 'f' -> readBoolean()
            else -> readInt()
        }
    }

    private fun readObject(): LinkedHashMap<String, Serializable> {
        val map = LinkedHashMap<String, Serializable>()
        expect('{')
        skipWhitespace()
        if (matches('}')) {
            position += 1
            return map
        }
        while (true) {
            skipWhitespace()
            // Keys must be quoted strings; readString's expect rejects anything else.
            val key = readString()
            skipWhitespace()
            expect(':')
            // A repeated key fails the parse instead of overwriting the earlier value, e.g.
            // {"a":1,"a":2}.
            require(!map.containsKey(key)) { "description_fields" }
            map[key] = readValue()
            skipWhitespace()
            when {
                matches('}') -> {
                    position += 1
                    break
                }

                else -> expect(',')
            }
        }
        return map
    }

    private fun readArray(): ArrayList<Serializable> {
        val list = ArrayList<Serializable>()
        expect('[')
        skipWhitespace()
        if (matches(']')) {
            position += 1
            return list
        }
        while (true) {
            list += readValue()
            skipWhitespace()
            when {
                matches(']') -> {
                    position += 1
                    break
                }

                else -> expect(',')
            }
        }
        return list
    }

    fun readString(): String {
        expect('"')
        val start = position
        while (position < source.length && source[position] != '"') {
            // The skip keeps an escaped quote from ending the string, so the text a\"b comes back
            // as one string, backslash included.
            if (source[position] == '\\') position += 1 // skip the character after a backslash
            position += 1
        }
        val value = source.substring(start, position)
        expect('"')
        return value
    }

    private fun readBoolean(): Boolean =
        when {
            source.startsWith("true", position) -> {
                position += 4
                true
            }

            source.startsWith("false", position) -> {
                position += 5
                false
            }

            else -> throw IllegalArgumentException("description_fields")
        }

    private fun readInt(): Int {
        val start = position
        if (matches('-')) position += 1
        while (position < source.length && source[position].isDigit()) position += 1
        // Passes for a leading digit, or for a minus sign followed by digits; a lone '-' fails,
        // since position is only start+1 and its first character is not a digit.
        require(position > start && source[start].isDigit() || start + 1 < position) {
            "description_fields"
        }
        // toInt throws NumberFormatException for digits beyond the Int range.
        return source.substring(start, position).toInt()
    }

    /**
     * False at end of text, so callers never index past the end.
     */
    fun matches(char: Char): Boolean =
        position < source.length && source[position] == char

    fun expect(char: Char) {
        require(matches(char)) { "description_fields" }
        position += 1
    }

    fun skipWhitespace() {
        while (position < source.length && source[position].isWhitespace()) position += 1
    }
}
