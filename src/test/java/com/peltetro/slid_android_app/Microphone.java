package com.peltetro.slid_android_app;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The host's part: a microphone that, like a real one, delivers sound in real time, silence unless
 * a test has it hear samples. Robolectric's own returns at once, which would keep the app's
 * listening thread busy.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {

	private static final int SAMPLE_RATE = 22050;
	private static final ConcurrentLinkedQueue<Short> heard = new ConcurrentLinkedQueue<Short>();

	static void install() {
		heard.clear();
		ShadowAudioRecord.setSource(new Microphone());
	}

	/** Samples the microphone hears next. */
	static void hear(short[] samples) {
		for (short s : samples)
			heard.add(s);
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		int n = 0;
		for (Short s; n < sizeInShorts && (s = heard.poll()) != null; n++)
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
