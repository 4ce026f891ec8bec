package com.peltetro.slid_android_app;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: a speaker that keeps the 16-bit samples played through it, which Robolectric's
 * own drops. Registered for every run in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class SpeakerShadow extends ShadowAudioTrack {

	private static final List<Short> played = new ArrayList<Short>();

	/** Everything played since the last call. */
	static synchronized short[] takePlayed() {
		short[] samples = new short[played.size()];
		for (int i = 0; i < samples.length; i++)
			samples[i] = played.get(i);
		played.clear();
		return samples;
	}

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		synchronized (SpeakerShadow.class) {
			for (int i = 0; i < sizeInShorts; i++)
				played.add(audioData[offsetInShorts + i]);
		}
		return sizeInShorts;
	}
}
