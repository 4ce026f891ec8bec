package com.peltetro.slid_android_app;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The host's part: a microphone that, like a real one, delivers sound in real time, silence unless
 * a test has it hear samples. Robolectric's own returns at once, which would keep the app's
 * listening thread busy. What a test has it hear goes to the recorder that began listening last.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {

	private static final int SAMPLE_RATE = 22050;
	private static final ConcurrentLinkedQueue<Short> heard = new ConcurrentLinkedQueue<Short>();
	private static final Set<AudioRecord> recorders = Collections.newSetFromMap(new WeakHashMap<AudioRecord, Boolean>());
	private static volatile AudioRecord newest;

	private final AudioRecord recorder;

	private Microphone(AudioRecord recorder) {
		this.recorder = recorder;
	}

	static void install() {
		heard.clear();
		ShadowAudioRecord.setSourceProvider(recorder -> {
			synchronized (recorders) {
				if (recorders.add(recorder))
					newest = recorder;
			}
			return new Microphone(recorder);
		});
	}

	/** Samples the microphone hears next. */
	static void hear(short[] samples) {
		for (short s : samples)
			heard.add(s);
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		int n = 0;
		for (Short s; recorder == newest && n < sizeInShorts && (s = heard.poll()) != null; n++)
			audioData[offsetInShorts + n] = s;
		if (n > 0)
			return n;
		try {
			Thread.sleep(1000L * sizeInShorts / SAMPLE_RATE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
		return sizeInShorts;
	}
}
