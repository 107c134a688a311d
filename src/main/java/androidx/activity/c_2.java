/*
 * Context-available listener bound to a FragmentActivity; when notified, it ignores the passed
 * activity and calls the static ComponentActivity.a with the stored one.
 */
package androidx.activity;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.fragment.app.FragmentActivity;

public final class c_2 implements OnContextAvailableListener {
    public final FragmentActivity a;

    public c_2(FragmentActivity a) {
        this.a = a;
    }

    @Override
    public final void onContextAvailable(ComponentActivity componentActivity) {
        ComponentActivity.a(a);
    }
}
