/*
 * Runs when a JS engine reference is rejected: zza logs it, then with Rf.Z7 on calls d on the
 * engine with an IllegalStateException and a source label, otherwise only c.
 */
package com.google.android.gms.internal.ads;

import java.util.Objects;

import config.FlagStore;
import logging.VerboseLog;

final class ll implements rr {
    final jl a;

    ll(ol factory, jl engine) {
        this.a = engine;
        Objects.requireNonNull(factory);
    }

    @Override
    public final void zza() {
        VerboseLog.log("Rejecting reference for JS Engine.");
        if (((Boolean) FlagStore.instance().get(Rf.Z7)).booleanValue()) {
            this.a.d(new IllegalStateException("Unable to create JS engine reference."), "SdkJavascriptFactory.createNewReference.FailureCallback");
        } else {
            this.a.c();
        }
    }
}
