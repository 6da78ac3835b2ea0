/*
 * Builds a new GG on each zzb call from the provided Context, an empty HashSet and a Q60.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import java.util.HashSet;

public final class II implements Fz0 {
    private final Pz0 a;
    private final Pz0 b;

    private II(Pz0 contextProvider, Pz0 engineProvider) {
        this.a = contextProvider;
        this.b = engineProvider;
    }

    public static II a(Pz0 contextProvider, Pz0 engineProvider) {
        return new II(contextProvider, engineProvider);
    }

    @Override
    public final Object zzb() {
        Context context = (Context) this.a.zzb();
        // This provider is cast to nA and read through its b(), so a provider of another class
        // fails with ClassCastException.
        Q60 engine = ((nA) this.b).b();
        return new GG(context, new HashSet<>(), engine);
    }
}
