// Stand-in for androidx.lifecycle's ViewModel (lifecycle-viewmodel, not used by this app): only
// getTag(), the R8-specialized form of getTag(key) that the savedstate fragment in
// app/bridge/AppHelpers.kt calls. No tag is ever set here.
package androidx.lifecycle;

public abstract class ViewModel {
    public Object getTag() {
        return null;
    }
}
