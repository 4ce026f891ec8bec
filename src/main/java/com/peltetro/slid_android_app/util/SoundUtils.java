/*
 * Wraps a native engine that turns strings into audio and back. The constructor creates a native
 * handle and configures it at 22050 Hz with 2048-sample blocks, and every native call passes that
 * handle back. playEncodedString encodes a string and returns an unstarted thread that streams the
 * encoded samples to an AudioTrack as 16-bit PCM. doListen(true) starts a thread that reads the
 * microphone in blocks, scales them to floats, feeds them to the native decoder and sends local
 * broadcasts on its results. The volatile flags mPlaying and mDecoding are the stop signals the
 * worker loops check.
 */
package com.peltetro.slid_android_app.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class SoundUtils {

    /**
     * Set true by doListen(true) and false by doListen(false) or when the listening loop ends; the
     * loop reads it before each block.
     */
    volatile boolean mDecoding=false;
    /**
     * Cleared by the caller to stop playback after the current block, and by the player thread
     * itself when the encoded audio runs out.
     */
    volatile boolean mPlaying=false;
    NotifyingThread t_encode;
    String mStringToDecode;

    /**
     * Field initializers run in order, so the arrays below are sized with this 2048.
     */
    private int mSampleRate=22050;
    private int mBufferSize=2048;
    private Context mContext;
    /**
     * Native handle, 0 until the constructor sets it.
     */
    long mAudibleData=0;

    /**
     * These sample arrays are fields shared by every call, so two players or two listeners running
     * at once would write the same arrays.
     */
    short audioBuffer16[] = new short[mBufferSize];
    short audioData[] = new short[mBufferSize];
    float toSendBufferFloat[] = new float[mBufferSize];

    float audioBuffer[] = new float[mBufferSize];
    /**
     * Filled by ADGetDecodedData; it always yields a 9-character string.
     */
    char StringDecoded[] = new char[9];

    int mDecodedOK=0;

    private native int ADConfigure(float rate, int size, long ptrAD);
    private native long ADCreate();
    private native int ADEncodeDataToAudioBuffer(String data, int length, int correction, String mAudioBufferName,int bufferNameLength,long ptrAD);
    private native int ADGetEncodedAudioBuffer(float[] buffer, long ptrAD);
    private native int ADResetEncodedAudioBuffer(long ptrAD);
    private native int ADDecodeAudioBuffer (float[] buffer, int samples, long ptrAD);
    private native int ADGetSpectrum(float[] buffer, long ptrAD);
    private native int ADGetDecodedData(char[] data, long ptrAD);


    public SoundUtils(Context context) {
        mContext = context;

        // The handle must exist before ADConfigure, which takes it as its last argument.
        mAudibleData = ADCreate();
        ADConfigure((float)mSampleRate,mBufferSize,mAudibleData);
    }

    /**
     * The returned thread is not started; the caller must start it.
     */
    public NotifyingThread playEncodedString(final String s){
        mPlaying=true;

        // doRun reads this field, not s, so a later call before the thread runs changes what it
        // encodes.
        mStringToDecode=s;
        t_encode=new NotifyingThread() {
            @Override
            public void doRun() {
                AudioTrack audioTrack=null;

                String groupName="";

                // The whole string is encoded into the native buffer up front; the loop below
                // drains it block by block.
                ADEncodeDataToAudioBuffer(mStringToDecode,mStringToDecode.length(),1,groupName,0,mAudibleData);

                this.setPriority(Thread.MAX_PRIORITY);

                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        mBufferSize,AudioTrack.MODE_STREAM);


                try {
                    audioTrack.play();

                    int samples =1;
                    while(true) {
                        samples=ADGetEncodedAudioBuffer(audioBuffer,mAudibleData);
                        for (int i=0; i < samples; i++) {
                            // Float samples in [-1, 1) map to 16-bit range, e.g. 0.5 becomes 16384
                            // and -1.0 becomes -32768.
                            audioBuffer16[i] = (short) (audioBuffer[i] * 32768.0);
                        }
                        audioTrack.write(audioBuffer16, 0, samples);

                        // The block is written before this check, so a stop request takes effect
                        // only after the current block, and a final 0-sample block writes nothing.
                        if(samples==0 || !mPlaying){
                            mPlaying=false;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    System.err.println(e);
                    mPlaying=false;
                }

                // A track that never initialized cannot be stopped, only released.
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                    audioTrack.stop();
                audioTrack.release();

                Thread.currentThread().interrupt();
            }
        };
        return t_encode;
    }

    public void doListen(boolean state){
        mDecoding=state;

        if(mDecoding){
            new Thread(new Runnable() {
                public void run() {
                    try {
                        int samples = 0;

                        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT);

                        int bufferSize = mBufferSize;

                        // The recorder's own buffer is at least what the device asks for.
                        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, minBufferSize));

                        audioRecord.startRecording();

                        while (mDecoding) {
                            // Here bufferSize counts shorts; audioData holds 2048 of them.
                            int numberOfSampleRead  = audioRecord.read(audioData, 0, bufferSize);

                            if(numberOfSampleRead>0) {

                                for (int i = 0; i < numberOfSampleRead; ++i)
                                    toSendBufferFloat[i] = (float)audioData[i] / 32768.0f;

                                // Only -2 and -3 lead to broadcasts here; other results send
                                // nothing.
                                samples=ADDecodeAudioBuffer(toSendBufferFloat,numberOfSampleRead,mAudibleData);


                                if(samples==-2){
                                    broadcastMonster(true);
                                }else if (samples < 0) {
                                    if (samples == -3) {
                                        samples=ADGetDecodedData(StringDecoded,mAudibleData);
                                        if(samples>0){
                                            mDecodedOK=1;
                                        }else{
                                            mDecodedOK=-1;
                                        }
                                        if (mDecodedOK>0) {
                                            // Leading zeros are removed but a lone final zero
                                            // stays, e.g. "000000420" gives "420" and "000000000"
                                            // gives "0".
                                            broadcastContactReceived(String.valueOf(StringDecoded).replaceFirst("^0+(?!$)", ""));
                                        } else {
                                            // Sent when fetching the decoded characters returned 0
                                            // or less.
                                            broadcastContactReceived("-1");
                                        }

                                        // Follows every -3 result, whether the fetch succeeded or
                                        // not.
                                        broadcastMonster(false);

                                    }
                                }
                            }else if (numberOfSampleRead==0){

                            }else if (numberOfSampleRead == AudioRecord.ERROR_INVALID_OPERATION ||
                                    numberOfSampleRead == AudioRecord.ERROR_BAD_VALUE) {
                                Log.e("AudibleData", "audio record failed: "+numberOfSampleRead);
                                break;

                            }else{
                                Log.e("AudibleData", "audio record error: "+ numberOfSampleRead);
                                break;
                            }
                        }
                        // Reached only after the flag clears or a read error breaks the loop.
                        audioRecord.stop();
                        audioRecord.release();
                        mDecoding=false;
                    }catch (Exception e){
                        // An exception skips the stop and release above.
                        broadcastMonster(false);
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void broadcastContactReceived(String idUser) {
        // Local broadcast, seen only by receivers registered in this app process.
        Intent intent = new Intent("userid_sound_received");
        intent.putExtra("idUser", idUser);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastMonster(boolean showMonster) {
        Intent intent = new Intent("monster");
        intent.putExtra("showMonster", showMonster);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    static {
        // Runs once when the class loads, before any native method can be called.
        System.loadLibrary("androidaudibledata");
    }
}
