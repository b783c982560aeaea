/*
 * Stand-in for the old Google Play services location client (LocationClient), under the obfuscated
 * name com.google.android.gms.location.o that the geofence code uses; no served package holds it.
 * It plays the device's location service: for each application it keeps the geofences it is given,
 * each with the PendingIntent to send on a transition, and answers connects, disconnects and
 * requests later on the main thread, as the real client did. Nothing watches the device's place:
 * fireTransition sends a transition for one kept geofence (for a test, or anything at start-up).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.e;
import com.google.android.gms.common.f;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class o implements com.google.android.gms.common.d {

	private static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
	private static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
	private static final String EXTRA_GEOFENCES = "com.google.android.gms.location.EXTRA_GEOFENCE_LIST";

	/** The kept geofences of each application, in the order they were added. */
	private static final Map<Context, List<Kept>> kept = new WeakHashMap<>();

	private final Context context;
	private final e callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * failedListener is neither kept nor called, so no connection failure is ever reported and a()
	 * always connects.
	 */
	public o(Context context, e callbacks, f failedListener) {
		this.context = context.getApplicationContext();
		this.callbacks = callbacks;
	}

	/** Connects. */
	@Override
	public void a() {
		handler.post(() -> callbacks.a(null));
	}

	/** Disconnects. */
	@Override
	public void b() {
		handler.post(callbacks::x_);
	}

	/** Adds geofences (a list of j); a geofence with the request id of a kept one replaces it. */
	public void a(List geofences, PendingIntent pendingIntent, p listener) {
		String[] ids = new String[geofences.size()];
		synchronized (kept) {
			List<Kept> list = keptOf(context);
			for (int n = 0; n < geofences.size(); n++) {
				j geofence = (j) geofences.get(n);
				ids[n] = geofence.f();
				removeId(list, ids[n]);
				list.add(new Kept(geofence, pendingIntent));
			}
		}
		// No limit applies to how many geofences are kept, while the real service refuses more
		// than 100 per app.
		handler.post(() -> listener.a(0, ids));
	}

	/** Removes the geofences with the given request ids. */
	public void a(List requestIds, q listener) {
		String[] ids = (String[]) requestIds.toArray(new String[0]);
		synchronized (kept) {
			List<Kept> list = keptOf(context);
			for (String id : ids) {
				removeId(list, id);
			}
		}
		handler.post(() -> listener.a_(0, ids));
	}

	/** Removes the geofences added with the given PendingIntent. */
	public void a(PendingIntent pendingIntent, q listener) {
		synchronized (kept) {
			keptOf(context).removeIf(k -> k.pendingIntent.equals(pendingIntent));
		}
		handler.post(() -> listener.a(0, pendingIntent));
	}

	/** Whether a transition intent reports an error. */
	public static boolean a(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR_CODE);
	}

	/** The error code of a transition intent, -1 if none. */
	public static int b(Intent intent) {
		return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}

	/** The transition of a transition intent (1 enter, 2 exit), -1 if none. */
	public static int c(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	/** The geofences (j) that triggered a transition intent, null if none. */
	public static List d(Intent intent) {
		return (List) intent.getSerializableExtra(EXTRA_GEOFENCES);
	}

	/** The geofences kept for the application of the given context, in the order they were added. */
	public static List<j> geofences(Context context) {
		List<j> result = new ArrayList<>();
		synchronized (kept) {
			for (Kept k : keptOf(context.getApplicationContext())) {
				result.add(k.geofence);
			}
		}
		return result;
	}

	/**
	 * Sends the transition (1 enter, 2 exit) of the kept geofence with the given request id to its
	 * PendingIntent. Returns false when no such geofence is kept, it does not report that
	 * transition, or its PendingIntent was cancelled.
	 */
	public static boolean fireTransition(Context context, String requestId, int transition) {
		Kept target = null;
		synchronized (kept) {
			for (Kept k : keptOf(context.getApplicationContext())) {
				if (k.geofence.f().equals(requestId)) {
					target = k;
				}
			}
		}
		// transition is tested against the bit mask. For example, types 3 with transition 2 gives
		// 3 & 2 = 2, so the intent is sent. Types 1 with transition 2 gives 0, so false is
		// returned and nothing is sent.
		if (target == null || (target.geofence.transitionTypes() & transition) == 0) {
			return false;
		}
		ArrayList<j> triggering = new ArrayList<>();
		triggering.add(target.geofence);
		Intent fillIn = new Intent();
		fillIn.putExtra(EXTRA_TRANSITION, transition);
		fillIn.putExtra(EXTRA_GEOFENCES, triggering);
		try {
			target.pendingIntent.send(context, 0, fillIn);
			return true;
		} catch (PendingIntent.CanceledException ex) {
			return false;
		}
	}

	private static List<Kept> keptOf(Context appContext) {
		List<Kept> list = kept.get(appContext);
		if (list == null) {
			list = new ArrayList<>();
			kept.put(appContext, list);
		}
		return list;
	}

	private static void removeId(List<Kept> list, String requestId) {
		for (Iterator<Kept> it = list.iterator(); it.hasNext(); ) {
			if (it.next().geofence.f().equals(requestId)) {
				it.remove();
			}
		}
	}

	private static final class Kept {
		final j geofence;
		final PendingIntent pendingIntent;

		Kept(j geofence, PendingIntent pendingIntent) {
			this.geofence = geofence;
			this.pendingIntent = pendingIntent;
		}
	}
}
