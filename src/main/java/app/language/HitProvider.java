package app.language;

/** One place that can offer a configuration. */
public abstract class HitProvider {

    /**
     * Callers see only the configuration returned, never where it came from.
     */
    public abstract Pending provide();

}
