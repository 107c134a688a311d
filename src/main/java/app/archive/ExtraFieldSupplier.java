/*
 * Hands out a fresh object on each get() call, chosen by the kind fixed at construction: kinds 1
 * to 9 give a new empty zip extra field from commons-compress, while kinds 0 and 10 give a byte
 * buffer. No instance is cached, so two calls never return the same object.
 */
package app.archive;

import org.apache.commons.io.IOUtils;

/** Supplies a zip extra field or a fresh buffer, depending on its kind. */
public final class ExtraFieldSupplier implements java.util.function.Supplier {
    public final int kind;

    public ExtraFieldSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        // Kind numbers 1 to 9 map one-to-one onto the extra field classes below, so adding a field
        // type means picking an unused kind.
        switch (kind) {
            case 0: {
                // reading the field makes sure IOUtils is initialized
                int ignored = IOUtils.DEFAULT_BUFFER_SIZE;
                // Kinds 0 and 10 both give an 8192-byte buffer; only kind 0 also reads
                // IOUtils.DEFAULT_BUFFER_SIZE.
                return new byte[8192];
            }
            case 1:
                return new org.apache.commons.compress.archivers.zip.AsiExtraField();
            case 2:
                return new org.apache.commons.compress.archivers.zip.Zip64ExtendedInformationExtraField();
            case 3:
                return new org.apache.commons.compress.archivers.zip.X000A_NTFS();
            case 4:
                return new org.apache.commons.compress.archivers.zip.ResourceAlignmentExtraField();
            case 5:
                return new org.apache.commons.compress.archivers.zip.X5455_ExtendedTimestamp();
            case 6:
                return new org.apache.commons.compress.archivers.zip.X7875_NewUnix();
            case 7:
                return new org.apache.commons.compress.archivers.zip.JarMarker();
            case 8:
                return new org.apache.commons.compress.archivers.zip.UnicodePathExtraField();
            case 9:
                return new org.apache.commons.compress.archivers.zip.UnicodeCommentExtraField();
            case 10:
                return new byte[8192];
            // Any kind outside 0 to 10, including negative values, falls through to here and gets
            // a char buffer rather than an error.
            default:
                return new char[8192];
        }
    }
}
