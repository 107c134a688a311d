/*
 * A successful decode result for StateImage2 with a damaged-shot flag; its toString prints the
 * same "Ok(...)" text as OkStateImage.
 */
package app.capture



class OkStateImage2(val image: StateImage2, val shotDamaged: Boolean) : DecodeResult() {
    override fun equals(other: Any?) = other is OkStateImage2 && image == other.image && shotDamaged == other.shotDamaged
    override fun hashCode() = 31 * image.hashCode() + shotDamaged.hashCode()
    override fun toString() = "Ok(image=$image, shotDamaged=$shotDamaged)"
}
