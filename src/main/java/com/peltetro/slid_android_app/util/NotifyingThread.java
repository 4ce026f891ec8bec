package com.peltetro.slid_android_app.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A thread that runs doRun, then tells its listeners it has finished, even when doRun fails.
 */
public abstract class NotifyingThread extends Thread {

	private final Set<IThreadCompleteListener> listeners = new CopyOnWriteArraySet<IThreadCompleteListener>();

	public final void addListener(IThreadCompleteListener listener) {
		listeners.add(listener);
	}

	public abstract void doRun();

	@Override
	public final void run() {
		try {
			doRun();
		} finally {
			for (IThreadCompleteListener listener : listeners)
				listener.notifyOfThreadComplete(this);
		}
	}
}
