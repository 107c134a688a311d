package app.library;

/**
 * Two decode entry points: one takes a source with options, the other takes a mode query.
 */
public interface RequestHandler {
    DecodeResult decode(DecodeSource source, DecodeOptions options);

    DecodeMode decode2(ModeQuery query);
}
