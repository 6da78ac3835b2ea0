/*
 * Builds an SZ from D10.b(), the Long from Hg.f.e(), the clock and hO read from providers, and
 * N80.b() as executor; only the second and fourth of the four providers are kept.
 */
package com.google.android.gms.internal.ads;

public final class o00 implements Fz0 {
    private final Pz0 a;
    private final Pz0 b;

    private o00(Pz0 pz0, Pz0 clockProvider, Pz0 pz03, Pz0 hoProvider) {
        this.a = clockProvider;
        this.b = hoProvider;
    }

    public static o00 a(Pz0 pz0, Pz0 pz02, Pz0 pz03, Pz0 pz04) {
        return new o00(pz0, pz02, pz03, pz04);
    }

    @Override
    public final Object zzb() {
        A10 a10 = D10.b();
        com.google.android.gms.common.util.e_2 clock = (com.google.android.gms.common.util.e_2) this.a.zzb();
        pl0 executor = N80.b();
        hO ho = (hO) this.b.zzb();
        return new SZ(a10, (Long) Hg.f.e(), clock, executor, ho);
    }
}
