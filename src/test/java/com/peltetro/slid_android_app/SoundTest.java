/*
 * Plays an id through the app's sound encoder into the recording speaker, then plays those samples
 * back through the microphone and checks what the listener broadcasts. play empties the speaker,
 * runs the encoder's thread to its end and returns only what it wrote; listenTo collects the heard
 * ids and monster flags into fields, listens, and stops once an id arrives. SwapBySoundTest calls
 * both.
 */
package com.peltetro.slid_android_app;

import static com.peltetro.slid_android_app.TestSupport.app;
import static com.peltetro.slid_android_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.peltetro.slid_android_app.util.NotifyingThread;
import com.peltetro.slid_android_app.util.SoundUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sound code: what one phone plays, another one hears. */
public class SoundTest extends AppTestCase {

	/**
	 * Ids in broadcast order, kept per instance; SwapBySoundTest reads it too.
	 */
	final List<String> ids = new ArrayList<String>();
	private final List<Boolean> monster = new ArrayList<Boolean>();

	static short[] play(String id) throws InterruptedException {
		// This first take throws away anything played earlier, so the returned samples hold this
		// id alone.
		SpeakerShadow.takePlayed();
		NotifyingThread thread = new SoundUtils(app()).playEncodedString(id);
		thread.start();
		// Joining makes sure every sample has been written before the speaker is read.
		thread.join();
		return SpeakerShadow.takePlayed();
	}

	void listenTo(short[] samples) {
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app());
		broadcasts.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ids.add(intent.getStringExtra("idUser"));
			}
		}, new IntentFilter("userid_sound_received"));
		broadcasts.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				monster.add(intent.getBooleanExtra("showMonster", false));
			}
		}, new IntentFilter("monster"));
		SoundUtils listener = new SoundUtils(app());
		Microphone.hear(samples);
		listener.doListen(true);
		waitFor("the id heard", () -> !ids.isEmpty());
		listener.doListen(false);
	}

	@Test
	public void anIdPlayedIsHeardByAnotherPhone() throws Exception {
		listenTo(play("000000042"));
		assertEquals(Arrays.asList("42"), ids);
		// Hearing one id gives two monster broadcasts, first true, then false.
		assertEquals(Arrays.asList(true, false), monster);
	}

	@Test
	public void aSpoiledCharacterIsReportedAsUnreadable() throws Exception {
		short[] sent = play("000000042");
		short[] other = play("000000043");
		// the last digit's tone of the other id, up to the silence after it, with the check digit
		// of the first
		int from = 0;
		// Both sounds match until the point where the last digits differ.
		while (sent[from] == other[from])
			from++;
		// The counter only resets on a sample that is not silent, so copying stops after 100 zeros
		// in a row in both.
		for (int i = from, silent = 0; silent < 100; i++) {
			silent = other[i] == 0 && sent[i] == 0 ? silent + 1 : 0;
			sent[i] = other[i];
		}
		listenTo(sent);
		// The listener broadcasts "-1" for an id it cannot read.
		assertEquals(Arrays.asList("-1"), ids);
	}
}
