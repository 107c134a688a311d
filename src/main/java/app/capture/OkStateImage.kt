/*
 * A successful decode result pairing a StateImage with a flag for a damaged shot; equality and
 * hashing cover both fields.
 */
package app.capture

class OkStateImage(val image: StateImage, val shotDamaged: Boolean) : DecodeResult() {
    override fun equals(other: Any?) = other is OkStateImage && image == other.image && shotDamaged == other.shotDamaged
    override fun hashCode() = 31 * image.hashCode() + shotDamaged.hashCode()
    override fun toString() = "Ok(image=$image, shotDamaged=$shotDamaged)"
}
