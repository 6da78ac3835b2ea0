/*
 * Hands out the module's tJ after passing it to Nz0.b; b(), zzb() and the static c share that
 * path, calling module.b() each time.
 */
package com.google.android.gms.internal.ads;

public final class lI implements Fz0 {
    private final iI a;

    private lI(iI module) {
        this.a = module;
    }

    public static lI a(iI module) {
        return new lI(module);
    }

    public static tJ c(iI module) {
        tJ value = module.b();
        Nz0.b(value);
        return value;
    }

    public final tJ b() {
        return c(this.a);
    }

    @Override
    public final Object zzb() {
        return c(this.a);
    }
}
