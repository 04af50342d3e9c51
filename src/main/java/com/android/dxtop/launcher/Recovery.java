/*
 * leakTest runs a garbage collection and then checks two margins against the buffers: the room
 * left in the heap, and that room less the native heap's allocated bytes. If either margin is too
 * small, the process ends.
 */
package com.android.dxtop.launcher;

import android.os.Debug;
import android.os.Process;
import android.util.Log;

/**
 * Memory leak test, run once the paused launcher has cleaned up: when the memory still in use leaves less room than
 * the given buffers (bytes), the memory is taken as leaked and the process ends, so the launcher starts afresh.
 */
public class Recovery {

	public static void leakTest(long vmBuffer, long allocBuffer) {
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		long max = runtime.maxMemory();
		long vmUsed = runtime.totalMemory() - runtime.freeMemory();
		// Example: max 64 MB, 40 MB used in the heap and 20 MB native gives allocUsed 60 MB and 4
		// MB of room; with an allocBuffer of 8 MB the process is killed.
		long allocUsed = vmUsed + Debug.getNativeHeapAllocatedSize();
		Log.i("dxTop", "leakTest vm " + vmUsed + " alloc " + allocUsed + " max " + max);
		if (max - vmUsed < vmBuffer || max - allocUsed < allocBuffer) {
			Log.w("dxTop", "leakTest: memory leaked, restarting");
			Process.killProcess(Process.myPid());
		}
	}
}
