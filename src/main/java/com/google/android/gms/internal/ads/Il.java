/*
 * Invokes a JavaScript function by name through an engine from the pl and returns a pr that
 * receives the outcome. c makes the pr, gets an engine from c.b(null) and gives that engine's f
 * two callbacks holding this caller, the engine and the pr. d registers a Gl under a fresh UUID,
 * then passes b1 the name and a JSON object holding that id and the serialized argument.
 */
package com.google.android.gms.internal.ads;

import java.util.UUID;

import org.json.JSONObject;

import concurrent.ResultFuture;
import logging.VerboseLog;
import reporting.ErrorReporter;
import runtime.SdkRuntime;

public final class Il implements tl {
  private final wl b;
  private final pl c;
  private final String d;
  private final vl a;

  Il(pl engineProvider, String functionName, wl argSerializer, vl resultSink) {
    this.c = engineProvider;
    this.d = functionName;
    this.b = argSerializer;
    this.a = resultSink;
  }

  static vl a(Il caller) {
    return caller.a;
  }

  // Registers a callback under a fresh id, then invokes the JS function with that id and the serialized arguments.
  static void d(Il caller, jl engine, ql callback, Object obj, pr result) {
    try {
      SdkRuntime.ensureInitialized();
      String id = UUID.randomUUID().toString();

      tj.o.c(id, new Gl(caller, engine, result));

      JSONObject args = new JSONObject();

      args.put("id", id);
      args.put("args", caller.b.c(obj));
      callback.b1(caller.d, args);
    } catch (Exception e) {
      try {
        result.d(e);
        ErrorReporter.report("Unable to invokeJavascript", e);
      } finally {
        // h runs on the engine even if failing the pr or reporting the error throws.
        engine.h();
      }
    }
  }

  @Override
  public final ResultFuture b(Object object) {
    return c(object);
  }

  @Override
  public final ResultFuture c(Object object) {
    pr result = new pr();
    jl engine = c.b(null);
    VerboseLog.log("callJs > getEngine: Promise created");
    engine.f(new El(this, engine, object, result), new Fl(this, result, engine));
    return result;
  }
}
