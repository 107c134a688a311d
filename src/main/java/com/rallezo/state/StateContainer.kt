/*
 * Turns a save state and an optional screenshot into bytes and back: an 84-byte little-endian
 * header, then the compressed state, then the compressed shot if one was stored. encode fills the
 * header fields in a fixed order and seals the first 80 bytes with a checksum. decode reads the
 * same fields in the same order, so the two methods must change together. It checks the header
 * checksum first, then the fields, the exact total size and the state checksum, and only then
 * inflates anything. A shot that fails its own checks is dropped and flagged but still lets the
 * state decode, and readSafely turns decoder exceptions into DecodeEmpty.
 */
package com.rallezo.state

import app.capture.Compression
import app.capture.DecodeEmpty
import app.capture.DecodeResult
import app.capture.OkStateImage
import app.capture.SramFingerprint
import app.capture.StateImage
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Versioned, checksummed container for a save state and its optional screenshot. Any mismatch on
 * read (magic, version, checksums, lengths, dimensions) yields [DecodeEmpty].
 */
object StateContainer {
  const val MAGIC = "PMST"
  const val VERSION = 1
  const val HEADER_BYTES = 84
  const val SHOT_WIDTH = 240
  const val SHOT_HEIGHT = 160
  /**
   * 240 × 160 × 2 = 76,800 bytes of raw pixels.
   */
  const val SHOT_BYTES = SHOT_WIDTH * SHOT_HEIGHT * 2
  const val STATE_BYTES_MIN = 397_312
  const val STATE_BYTES_MAX = 8_388_608
  const val SRAM_BYTES_MAX = 1 shl 20
  const val CONTAINER_BYTES_MAX = HEADER_BYTES + STATE_BYTES_MAX + 65_536 + SHOT_BYTES

  /** Decodes a container, or returns [DecodeEmpty] when it is not valid. */
  fun decode(bytes: ByteArray): DecodeResult {
    // The header checksum sits in the last 4 bytes (offset 80) and covers bytes 0–79, so it is
    // verified before any field is trusted.
    if (bytes.size < HEADER_BYTES) return DecodeEmpty
    if (Compression.checksum(bytes, 0, HEADER_BYTES - 4) !=
      u32(bytes, HEADER_BYTES - 4)
    ) return DecodeEmpty
    // The reads below consume exactly 80 bytes and stop just before the checksum.
    val buffer = ByteBuffer.wrap(bytes, 0, HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
    val magic = ByteArray(4).also { buffer.get(it) }
    if (!magic.contentEquals(MAGIC.toByteArray(Charsets.US_ASCII))) return DecodeEmpty
    if (buffer.short.toInt() and 0xffff != VERSION) return DecodeEmpty
    val flags = buffer.short
    val coreId = getAscii(buffer, 8)
    val coreVersion = getAscii(buffer, 16)
    // Unsigned 32-bit fields are widened to Long and masked so values above 2^31 do not turn
    // negative.
    val stateVersion = buffer.getInt().toLong() and 0xffffffffL
    val writtenAtUnixMs = buffer.getLong()
    val fingerprintLength = buffer.getInt().toLong() and 0xffffffffL
    val fingerprintCrc = buffer.getInt().toLong() and 0xffffffffL
    val rawStateLength = buffer.getInt()
    val packedStateLength = buffer.getInt()
    val packedStateChecksum = buffer.getInt().toLong() and 0xffffffffL
    val shotWidth = buffer.short.toInt() and 0xffff
    val shotHeight = buffer.short.toInt() and 0xffff
    val rawShotLength = buffer.getInt()
    val packedShotLength = buffer.getInt()
    val packedShotChecksum = buffer.getInt().toLong() and 0xffffffffL
    // Signed reads that come out negative fall outside these ranges and are rejected. The packed
    // state may be up to 8,454,144 bytes and the packed shot up to 77,824 bytes.
    if (rawStateLength !in STATE_BYTES_MIN..STATE_BYTES_MAX ||
      packedStateLength !in 1..STATE_BYTES_MAX + 65_536 ||
      packedShotLength !in 0..SHOT_BYTES + 1_024
    ) return DecodeEmpty
    // No trailing or missing bytes are allowed. For example, a 400,000-byte packed state with no
    // shot needs exactly 400,084 bytes in total.
    if ((HEADER_BYTES + packedStateLength).toLong() + packedShotLength != bytes.size.toLong()) {
      return DecodeEmpty
    }
    val packedState = bytes.copyOfRange(HEADER_BYTES, HEADER_BYTES + packedStateLength)
    if (Compression.checksum(packedState, 0, packedState.size) != packedStateChecksum) return DecodeEmpty
    // Inflation is asked for exactly rawStateLength bytes, and a null result rejects the whole
    // container.
    val state = Compression.inflate(packedState, rawStateLength) ?: return DecodeEmpty
    val fingerprint = when {
      // Bit 0 of flags marks the fingerprint as absent, and the stored length and checksum are
      // then ignored.
      flags.toInt() and 0x0001 != 0 -> SramFingerprint.ABSENT
      else -> SramFingerprint(false, fingerprintLength, fingerprintCrc)
    }
    val shotPacked: ByteArray? = if (packedShotLength == 0) {
      null
    } else {
      // Any shot mismatch yields null here instead of DecodeEmpty, so the state still loads
      // without its picture.
      bytes.copyOfRange(HEADER_BYTES + packedStateLength, bytes.size)
        .takeIf {
          shotWidth == SHOT_WIDTH && shotHeight == SHOT_HEIGHT && packedShotLength != 0 &&
            rawShotLength == SHOT_BYTES &&
            Compression.checksum(it, 0, it.size) == packedShotChecksum
        }
    }
    // The size is checked again after inflation, because the header's raw length alone does not
    // prove the output size.
    val shotPixels = shotPacked
      ?.let { Compression.inflate(it, rawShotLength) }
      ?.takeIf { shotWidth == SHOT_WIDTH && shotHeight == SHOT_HEIGHT && it.size == SHOT_BYTES }
    return OkStateImage(
      StateImage(
        coreId = coreId,
        coreVersion = coreVersion,
        stateVersion = stateVersion,
        writtenAtUnixMs = writtenAtUnixMs,
        fingerprint = fingerprint,
        state = state,
        shot = shotPixels,
      ),
      // True when a shot was stored but could not be restored.
      packedShotLength != 0 && shotPixels == null,
    )
  }

  /** Decodes [bytes] with [decoder], treating malformed-input failures as [DecodeEmpty]. */
  fun readSafely(bytes: ByteArray, decoder: (ByteArray) -> DecodeResult = StateContainer::decode): DecodeResult = try {
    // Malformed lengths and offsets surface as these exceptions or as an allocation failure, and
    // all of them map to an empty result.
    decoder(bytes)
  } catch (_: IllegalArgumentException) {
    DecodeEmpty
  } catch (_: IndexOutOfBoundsException) {
    DecodeEmpty
  } catch (_: BufferUnderflowException) {
    DecodeEmpty
  } catch (_: OutOfMemoryError) {
    DecodeEmpty
  }

  fun encode(image: StateImage): ByteArray {
    // The fields are cut to one byte less than their 8 and 16 byte widths, which leaves at least
    // one NUL that getAscii stops at.
    val idField = image.coreId.take(7)
    val versionField = image.coreVersion.take(15)
    val packedState = Compression.compress(image.state)
    // Only a shot of exactly SHOT_BYTES is stored.
    val shot = image.shot?.takeIf { it.size == SHOT_BYTES }
    val packedShot = if (shot != null) Compression.compress(shot) else ByteArray(0)
    val header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
    header.put(MAGIC.toByteArray(Charsets.US_ASCII))
    header.putShort(VERSION.toShort())
    val fingerprint = image.fingerprint
    val flags = if (fingerprint.absent) 0x0001 else 0
    header.putShort(flags.toShort())
    putAscii(header, idField, 8)
    putAscii(header, versionField, 16)
    // Only the low 32 bits are stored, and decode reads them back as unsigned.
    header.putInt(image.stateVersion.toInt())
    header.putLong(image.writtenAtUnixMs)
    // A flagged fingerprint stores zero length and checksum.
    val usable = !fingerprint.absent
    header.putInt(if (usable) fingerprint.length.toInt() else 0)
    header.putInt(if (usable) fingerprint.crc32.toInt() else 0)
    header.putInt(image.state.size)
    header.putInt(packedState.size)
    header.putInt(Compression.checksum(packedState, 0, packedState.size).toInt())
    header.putShort(if (shot != null) SHOT_WIDTH.toShort() else 0)
    header.putShort(if (shot != null) SHOT_HEIGHT.toShort() else 0)
    header.putInt(if (shot != null) SHOT_BYTES else 0)
    header.putInt(packedShot.size)
    header.putInt(if (shot != null) Compression.checksum(packedShot, 0, packedShot.size).toInt() else 0)
    // array() is the buffer's backing array. With the position at 80 it already holds every field,
    // so the checksum must be computed here, after all the fields and before it is written at
    // offset 80.
    val headerArray = header.array()
    header.putInt(Compression.checksum(headerArray, 0, HEADER_BYTES - 4).toInt())
    val out = ByteArray(HEADER_BYTES + packedState.size + packedShot.size)
    System.arraycopy(header.array(), 0, out, 0, HEADER_BYTES)
    System.arraycopy(packedState, 0, out, HEADER_BYTES, packedState.size)
    if (packedShot.isNotEmpty()) {
      System.arraycopy(packedShot, 0, out, HEADER_BYTES + packedState.size, packedShot.size)
    }
    return out
  }

  /** Reads a fixed-width ASCII field, ending at the first NUL byte. */
  private fun getAscii(buffer: ByteBuffer, length: Int): String {
    val raw = ByteArray(length).also { buffer.get(it) }
    // A field with no NUL is read at its full width.
    val end = raw.indexOf(0).takeIf { it >= 0 } ?: raw.size
    return String(raw, 0, end, Charsets.US_ASCII)
  }

  private fun putAscii(buffer: ByteBuffer, value: String, length: Int) {
    val raw = value.toByteArray(Charsets.US_ASCII)
    // The value is truncated to the width and zero-padded, so "abc" in an 8-byte field becomes 3
    // bytes plus 5 zeros.
    buffer.put(raw, 0, minOf(raw.size, length))
    buffer.put(ByteArray(length - minOf(raw.size, length)))
  }

  /**
   * Wrapping at the offset makes the relative read start there. The result is masked to an
   * unsigned value in a Long so it can be compared with the computed checksum.
   */
  private fun u32(bytes: ByteArray, offset: Int) = ByteBuffer.wrap(bytes, offset, 4)
    .order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
}
