/*
 * Listener bound to the object it is given: its getters report RESUME and MIDDLE, and each event
 * is ignored except to trigger a static call on a with that object.
 */
package com.amazon.android.s;

final class b
  implements com.amazon.android.f.c
{
  final a a_3;

  b(a pipeline)
  {
    this.a_3 = pipeline;
  }

  public final com.amazon.android.f.b a()
  {
    return com.amazon.android.b.b.RESUME;
  }

  public final void a(com.amazon.android.f.a event)
  {
    a.access$4100(this.a_3);
  }

  public final com.amazon.android.f.d b()
  {
    return com.amazon.android.f.d.MIDDLE;
  }

  public final String toString()
  {
    return "ForegroundTaskPipeline:onResume listener";
  }
}
