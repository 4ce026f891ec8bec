/*
 * Stand-in for the native sound codec "androidaudibledata" that util/SoundUtils loads, which
 * can't be had here. It is a small tone code of its own, not the original codec:
 *
 *   silence, start tone, one tone per digit, a check digit (the sum of the digits mod 10),
 *   end tone, silence
 *
 * Each tone lasts 4 windows and is followed by 2 windows of silence, a window being rate/43
 * samples (512 at 22050 Hz). The decoder sorts each window of what the microphone hears into
 * silence or one of the tones (Goertzel filter at each tone's frequency) and reads a symbol from
 * every run of at least two windows of the same tone.
 *
 * ADDecodeAudioBuffer answers -2 when a start tone is heard, -3 when the end tone is heard (or when
 * a transmission goes silent for too long), 0 otherwise; ADGetDecodedData then gives the digits,
 * or 0 when the check digit does not match.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define TONE_WINDOWS 4
#define GAP_WINDOWS 2
#define MAX_DIGITS 64
#define START_TONE 10
#define END_TONE 11
#define TONES 12
#define SILENCE -1
#define TIMEOUT_WINDOWS 40
#define AMPLITUDE 0.5f

typedef struct {
	float rate;
	int size;
	int window;
	/* encoder */
	float *encoded;
	int encoded_length;
	int encoded_position;
	/* decoder */
	float *pending; /* samples heard but not yet decoded */
	int pending_length;
	int receiving;
	int run_tone;
	int run_windows;
	int silent_windows;
	char digits[MAX_DIGITS];
	int digit_count;
	char decoded[MAX_DIGITS];
	int decoded_count;
	float *last_chunk;
	int last_chunk_length;
} AudibleData;

static float tone_frequency(int tone) {
	/* digits 0-9: 1400..3200 Hz, start 1000 Hz, end 3600 Hz */
	if (tone == START_TONE)
		return 1000.0f;
	if (tone == END_TONE)
		return 3600.0f;
	return 1400.0f + 200.0f * tone;
}

static void append_tone(AudibleData *ad, int tone, int *position) {
	int n = ad->window * TONE_WINDOWS, i;
	double step = 2.0 * M_PI * tone_frequency(tone) / ad->rate;
	for (i = 0; i < n; i++)
		ad->encoded[(*position)++] = AMPLITUDE * (float) sin(step * i);
	*position += ad->window * GAP_WINDOWS;
}

static int classify(AudibleData *ad, const float *samples) {
	int n = ad->window, i, tone, best = SILENCE;
	double energy = 0, best_power = 0;
	for (i = 0; i < n; i++)
		energy += samples[i] * samples[i];
	if (energy / n < 1e-4)
		return SILENCE;
	for (tone = 0; tone < TONES; tone++) {
		double coeff = 2.0 * cos(2.0 * M_PI * tone_frequency(tone) / ad->rate);
		double s1 = 0, s2 = 0, power;
		for (i = 0; i < n; i++) {
			double s0 = samples[i] + coeff * s1 - s2;
			s2 = s1;
			s1 = s0;
		}
		power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
		if (power > best_power) {
			best_power = power;
			best = tone;
		}
	}
	/* a pure tone gives a ratio near 1; noise or a mix of tones much less */
	return best_power / (energy * n / 2.0) > 0.5 ? best : SILENCE;
}

static void reset_receiver(AudibleData *ad) {
	ad->receiving = 0;
	ad->digit_count = 0;
	ad->silent_windows = 0;
}

/* Ends a transmission: the digits go to the decoded buffer, without the check digit when it
 * matches, or as nothing at all when it does not. */
static void finish(AudibleData *ad) {
	int i, sum = 0, count = ad->digit_count - 1;
	ad->decoded_count = 0;
	if (count > 0) {
		for (i = 0; i < count; i++)
			sum += ad->digits[i] - '0';
		if (sum % 10 == ad->digits[count] - '0') {
			memcpy(ad->decoded, ad->digits, count);
			ad->decoded_count = count;
		}
	}
	reset_receiver(ad);
}

/* Takes one window; answers -2, -3 or 0. */
static int decode_window(AudibleData *ad, const float *samples) {
	int tone = classify(ad, samples), ended_tone = ad->run_tone, ended_windows = ad->run_windows;
	if (tone == ad->run_tone) {
		ad->run_windows++;
	} else {
		ad->run_tone = tone;
		ad->run_windows = 1;
	}
	if (!ad->receiving) {
		if (tone == START_TONE && ad->run_windows == 2) {
			ad->receiving = 1;
			ad->digit_count = 0;
			ad->silent_windows = 0;
			return -2;
		}
		return 0;
	}
	if (tone == END_TONE && ad->run_windows == 2) {
		finish(ad);
		return -3;
	}
	if (tone != ended_tone && ended_tone >= 0 && ended_tone < 10 && ended_windows >= 2) {
		if (ad->digit_count == MAX_DIGITS) {
			reset_receiver(ad);
			return 0;
		}
		ad->digits[ad->digit_count++] = (char) ('0' + ended_tone);
	}
	ad->silent_windows = tone == SILENCE ? ad->silent_windows + 1 : 0;
	if (ad->silent_windows == TIMEOUT_WINDOWS) {
		/* the transmission broke off: it ends without data */
		ad->digit_count = 0;
		finish(ad);
		return -3;
	}
	return 0;
}

static AudibleData *handle(jlong ptr) {
	return (AudibleData *) (intptr_t) ptr;
}

JNIEXPORT jlong JNICALL Java_com_peltetro_slid_1android_1app_util_SoundUtils_ADCreate(JNIEnv *env, jobject self) {
	AudibleData *ad = calloc(1, sizeof(AudibleData));
	ad->rate = 22050;
	ad->size = 2048;
	ad->window = 512;
	ad->run_tone = SILENCE;
	return (jlong) (intptr_t) ad;
}

JNIEXPORT jint JNICALL Java_com_peltetro_slid_1android_1app_util_SoundUtils_ADConfigure(JNIEnv *env, jobject self,
		jfloat rate, jint size, jlong ptr) {
	AudibleData *ad = handle(ptr);
	if (rate <= 0 || size <= 0)
		return -1;
	ad->rate = rate;
	ad->size = size;
	ad->window = (int) (rate / 43.0f);
	ad->pending_length = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_peltetro_slid_1android_1app_util_SoundUtils_ADEncodeDataToAudioBuffer(JNIEnv *env,
		jobject self, jstring data, jint length, jint correction, jstring name, jint nameLength, jlong ptr) {
	AudibleData *ad = handle(ptr);
	const char *chars = (*env)->GetStringUTFChars(env, data, NULL);
	int i, sum = 0, position, symbols = length + 3;
	for (i = 0; i < length; i++) {
		if (chars[i] < '0' || chars[i] > '9') {
			(*env)->ReleaseStringUTFChars(env, data, chars);
			return -1;
		}
	}
	free(ad->encoded);
	ad->encoded_length = ad->window * (GAP_WINDOWS + symbols * (TONE_WINDOWS + GAP_WINDOWS));
	ad->encoded = calloc(ad->encoded_length, sizeof(float));
	ad->encoded_position = 0;
	position = ad->window * GAP_WINDOWS;
	append_tone(ad, START_TONE, &position);
	for (i = 0; i < length; i++) {
		append_tone(ad, chars[i] - '0', &position);
		sum += chars[i] - '0';
	}
	append_tone(ad, sum % 10, &position);
	append_tone(ad, END_TONE, &position);
	(*env)->ReleaseStringUTFChars(env, data, chars);
	return ad->encoded_length;
}

JNIEXPORT jint JNICALL Java_com_peltetro_slid_1android_1app_util_SoundUtils_ADGetEncodedAudioBuffer(JNIEnv *env,
		jobject self, jfloatArray buffer, jlong ptr) {
	AudibleData *ad = handle(ptr);
	int n = ad->encoded_length - ad->encoded_position;
	if (n > ad->size)
		n = ad->size;
	if (n > (*env)->GetArrayLength(env, buffer))
		n = (*env)->GetArrayLength(env, buffer);
	if (n <= 0)
		return 0;
	(*env)->SetFloatArrayRegion(env, buffer, 0, n, ad->encoded + ad->encoded_position);
	ad->encoded_position += n;
	return n;
}

JNIEXPORT jint JNICALL Java_com_peltetro_slid_1android_1app_util_SoundUtils_ADResetEncodedAudioBuffer(JNIEnv *env,
		jobject self, jlong ptr) {
	AudibleData *ad = handle(ptr);
	free(ad->encoded);
	ad->encoded = NULL;
	ad->encoded_length = 0;
	ad->encoded_position = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_peltetro_slid_1android_1app_util_SoundUtils_ADDecodeAudioBuffer(JNIEnv *env,
		jobject self, jfloatArray buffer, jint samples, jlong ptr) {
	AudibleData *ad = handle(ptr);
	int i = 0, result = 0, total;
	float *chunk, *work;
	if (samples <= 0)
		return 0;
	chunk = malloc(sizeof(float) * samples);
	(*env)->GetFloatArrayRegion(env, buffer, 0, samples, chunk);
	free(ad->last_chunk);
	ad->last_chunk = chunk;
	ad->last_chunk_length = samples;
	/* windows run on across chunks: what is left after the last whole window, or after an
	 * event, waits for the next call */
	total = ad->pending_length + samples;
	work = malloc(sizeof(float) * total);
	if (ad->pending_length > 0)
		memcpy(work, ad->pending, sizeof(float) * ad->pending_length);
	memcpy(work + ad->pending_length, chunk, sizeof(float) * samples);
	while (result == 0 && total - i >= ad->window) {
		result = decode_window(ad, work + i);
		i += ad->window;
	}
	free(ad->pending);
	ad->pending_length = total - i;
	ad->pending = malloc(sizeof(float) * (ad->pending_length + 1));
	memcpy(ad->pending, work + i, sizeof(float) * ad->pending_length);
	free(work);
	return result;
}

JNIEXPORT jint JNICALL Java_com_peltetro_slid_1android_1app_util_SoundUtils_ADGetSpectrum(JNIEnv *env,
		jobject self, jfloatArray buffer, jlong ptr) {
	AudibleData *ad = handle(ptr);
	int n = ad->last_chunk_length, bins = n / 2, k, i;
	float *spectrum;
	if (bins > (*env)->GetArrayLength(env, buffer))
		bins = (*env)->GetArrayLength(env, buffer);
	if (bins <= 0)
		return 0;
	spectrum = malloc(sizeof(float) * bins);
	for (k = 0; k < bins; k++) {
		double re = 0, im = 0;
		for (i = 0; i < n; i++) {
			re += ad->last_chunk[i] * cos(2.0 * M_PI * k * i / n);
			im -= ad->last_chunk[i] * sin(2.0 * M_PI * k * i / n);
		}
		spectrum[k] = (float) sqrt(re * re + im * im);
	}
	(*env)->SetFloatArrayRegion(env, buffer, 0, bins, spectrum);
	free(spectrum);
	return bins;
}

JNIEXPORT jint JNICALL Java_com_peltetro_slid_1android_1app_util_SoundUtils_ADGetDecodedData(JNIEnv *env,
		jobject self, jcharArray data, jlong ptr) {
	AudibleData *ad = handle(ptr);
	int n = ad->decoded_count, i;
	jchar chars[MAX_DIGITS];
	if (n > (*env)->GetArrayLength(env, data))
		n = (*env)->GetArrayLength(env, data);
	for (i = 0; i < n; i++)
		chars[i] = (jchar) ad->decoded[i];
	if (n > 0)
		(*env)->SetCharArrayRegion(env, data, 0, n, chars);
	return n;
}
