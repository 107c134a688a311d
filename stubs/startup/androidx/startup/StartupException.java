// Stand-in for androidx.startup's StartupException (startup-runtime is an AAR and not on the class
// path). It has only the no-argument constructor that the project's code calls, which R8 left there
// and the real class lacks.
package androidx.startup;

public final class StartupException extends RuntimeException {
    public StartupException() {
        super();
    }
}
