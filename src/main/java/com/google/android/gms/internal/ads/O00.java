/*
 * Builds a Q10 on each zzb call from an M10, a ScheduledExecutorService and an interval read from
 * flag Rf.Ec.
 */
package com.google.android.gms.internal.ads;

import java.util.concurrent.ScheduledExecutorService;

import config.FlagStore;

public final class O00 implements Fz0 {
    private final Pz0 a;
    private final Pz0 b;

    private O00(Pz0 m10Provider, Pz0 executorProvider) {
        this.a = m10Provider;
        this.b = executorProvider;
    }

    public static O00 a(Pz0 m10Provider, Pz0 executorProvider) {
        return new O00(m10Provider, executorProvider);
    }

    @Override
    public final Object zzb() {
        M10 m10 = ((O10) this.a).zzb();
        ScheduledExecutorService executor = (ScheduledExecutorService) this.b.zzb();
        Hf flag = Rf.Ec;
        // The flag value must be an Integer; it is widened to long, so 30 becomes 30L.
        long interval = ((Integer) FlagStore.instance().get(flag)).intValue();
        return new Q10(m10, interval, executor);
    }
}
