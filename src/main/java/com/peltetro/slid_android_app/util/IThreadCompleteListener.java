package com.peltetro.slid_android_app.util;

/**
 * Told when a NotifyingThread has finished.
 */
public interface IThreadCompleteListener {
	void notifyOfThreadComplete(Thread thread);
}
