/*
 * Wraps a FragmentActivity as a no-argument function that calls reportFullyDrawn on it and returns
 * null.
 */
package androidx.activity;

import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function0;

public final class a_2 implements Function0 {
    public final FragmentActivity a;

    public a_2(FragmentActivity a) {
        this.a = a;
    }

    @Override
    public final Object invoke() {
        a.reportFullyDrawn();
        return null;
    }
}
