/*
 * A PKWare extra header whose central directory parsing is chosen by the kind given at
 * construction, alongside four static header ids used to create instances.
 */
package org.apache.commons.compress.archivers.zip;

import java.util.zip.ZipException;

import org.apache.commons.compress.utils.IOUtils;

public final class X0014_X509Certificates extends PKWareExtraHeader {
    static final ZipShort HEADER_ID = new ZipShort(20);
    static final ZipShort HEADER_ID$1 = new ZipShort(21);
    static final ZipShort HEADER_ID$2 = new ZipShort(22);
    static final ZipShort HEADER_ID$3 = new ZipShort(25);

    public final int a;

    public X0014_X509Certificates(ZipShort headerId, int kind) {
        super(headerId);
        this.a = kind;
    }

    @Override
    public void parseFromCentralDirectoryData(byte[] data, int offset, int length) throws ZipException {
        switch (a) {
            case 1: {
                // Rejects data shorter than 4 bytes before any read, since two 2-byte
                // little-endian values are read at offset and offset + 2. The second value is
                // passed to HashAlgorithm.getAlgorithmByCode.
                assertMinimalLength(4, length);
                super.parseFromCentralDirectoryData(data, offset, length);
                IOUtils.fromLittleEndian(data, offset, 2);
                HashAlgorithm.getAlgorithmByCode((int) IOUtils.fromLittleEndian(data, offset + 2, 2));
                break;
            }
            // Same reads and length check as kind 1, but without the superclass parse.
            case 2: {
                assertMinimalLength(4, length);
                IOUtils.fromLittleEndian(data, offset, 2);
                HashAlgorithm.getAlgorithmByCode((int) IOUtils.fromLittleEndian(data, offset + 2, 2));
                break;
            }
            // Any other kind only runs the superclass parse, with no length check of its own.
            default:
                super.parseFromCentralDirectoryData(data, offset, length);
        }
    }
}
