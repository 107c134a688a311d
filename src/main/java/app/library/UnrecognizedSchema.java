/*
 * SchemaParseResult variant carrying one schema version number. Its equality, hash and text form
 * all come from that number alone.
 */
package app.library;

public final class UnrecognizedSchema extends SchemaParseResult {
    public final int schemaVersion;

    public UnrecognizedSchema(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof UnrecognizedSchema)) {
            return false;
        } else {
            UnrecognizedSchema that = (UnrecognizedSchema) o;
            return this.schemaVersion == that.schemaVersion;
        }
    }

    public int hashCode() {
        // Integer.hashCode returns the value itself, so version 7 hashes to 7.
        return Integer.hashCode(this.schemaVersion);
    }

    public String toString() {
        // The text uses the name Unrecognized rather than the class name, for example
        // "Unrecognized(schemaVersion=7)".
        return "Unrecognized(schemaVersion=" + this.schemaVersion + ")";
    }
}
