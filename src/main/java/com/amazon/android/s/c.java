/*
 * Task wrapping another task and an object of a; running it passes both to a static method of a.
 */
package com.amazon.android.s;

final class c
  implements com.amazon.android.p.a
{
  final a b;
  final com.amazon.android.p.a a_3;

  c(a pipeline, com.amazon.android.p.a task)
  {
    this.b = pipeline;
    this.a_3 = task;
  }

  public final void a()
  {
    a.access$5300(this.b, this.a_3);
  }

  public final String toString()
  {
    return "Future:PostToUITask: " + this.a_3.toString();
  }
}
