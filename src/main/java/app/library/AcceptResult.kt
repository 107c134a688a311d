/*
 * Accepted result wrapping save bytes; equality needs the same array instance, while the hash
 * follows the array contents.
 */
package app.library

data class Accept(val bytes: ByteArray) : ClassifiedResult() {
  /** RequestTask's name for the accepted save bytes. */
  val content: ByteArray get() = bytes

  override fun equals(other: Any?): Boolean = other is Accept && bytes === other.bytes
  override fun hashCode(): Int = bytes.contentHashCode()
  override fun toString(): String = "Accept(bytes=${bytes.contentToString()})"
}
