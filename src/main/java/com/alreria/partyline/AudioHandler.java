/*
 * Moves 16 kHz mono 16-bit PCM between the microphone, the voice-call output stream and the rest
 * of the app. setUpNew builds one AudioRecord and AudioTrack pair, guarded by haveAudioUnits.
 * startAudio then requests audio focus and starts a record thread and a play thread, which both
 * run while isRunning is true. The record side turns each 320-sample block into 640 little-endian
 * bytes, stores them in ourMain.outputBuffer and asks the matcher to send. The play side pulls
 * 640-byte blocks from ourMain.inputChannel into the track. stopAudio ends both threads before it
 * releases the units, record and gotoBackground restart a running session around a flag change,
 * and the loopback and test methods send the microphone straight to the speaker.
 */
package com.alreria.partyline;

import android.app.Notification;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioHandler {
    /**
     * Candidate rates for findAudioRecord only; the main path records at samplingRate instead.
     */
    private static int[] mSampleRates = new int[]{8000, 11025, 22050, 44100};
    private short[] buffer;
    int minBufferSize;
    boolean haveAudioUnits;
    MediaPlayer mMediaPlayer;
    Thread m_thread;
    Thread rcThread;
    Thread plThread;
    AudioTrack playbackUnit;
    boolean stopFlag;
    AudioRecord voipAudioUnit;
    boolean wasRunningBeforeInterruption;
    /**
     * Volatile because the record and play threads poll it while stopAudio clears it from the
     * calling thread.
     */
    public volatile boolean isRunning = false;
    public boolean recording = false;
    public boolean inBackground = false;
    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private int samplingRate = 16000;
    private int channelConfigIn = AudioFormat.CHANNEL_IN_MONO;
    private int channelConfigOut = AudioFormat.CHANNEL_OUT_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Field initializers run in textual order, so samplingRate, channelConfigIn and audioFormat
     * already hold their values here; moving this line above them would query with zeros. The
     * doubled minimum sizes the units only in makeAudioUnits.
     */
    private int bufferSize = AudioRecord.getMinBufferSize(this.samplingRate, this.channelConfigIn, this.audioFormat) * 2;
    AudioManager am = null;
    boolean m_isRun = true;
    /**
     * 320 samples at 16000 Hz is one 20 ms block. As 16-bit samples that is 640 bytes, which is
     * the size of pcmBytes and of each inputChannel request.
     */
    int BUF_SIZE = 320;
    /**
     * justRecord overwrites this one array for every block, so only one record thread may fill it
     * at a time; recordAndPlay uses its own local array.
     */
    byte[] pcmBytes = new byte[640];


    Talk ourMain;
    MainActivity activity;
    List<ByteBuffer> ioData;

    /**
     * Builds the audio units at once through setUpNew, so activity.ourMain must already be set
     * when this runs.
     */
    AudioHandler(MainActivity mactivity)//constructor
    {
        Log.e("audioH", "created");
        activity = mactivity;
        ourMain = activity.ourMain;
        setUpNew();
        ioData = new ArrayList<>();
    }

    /**
     * Tries rates from low to high, 8-bit before 16-bit, and mono before stereo. Returns the first
     * recorder whose state is STATE_INITIALIZED. Returns null if every combination fails or
     * throws.
     */
    public AudioRecord findAudioRecord() {
        int[] rates = mSampleRates;
        int rateCount = rates.length;

        for (int i = 0; i < rateCount; i++) {
            int rate = rates[i];
            // At most 4 rates × 2 formats × 2 channel layouts = 16 recorders are tried before null
            // is returned.
            for (  short audioFormat : new short[]{AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT}){
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        Log.e("AH", "Attempting rate " + rate + ("Hz, bits: " + audioFormat + ", channel: " + channelConfig));
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        // getMinBufferSize returns ERROR_BAD_VALUE when the device rejects this
                        // combination.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // This probe records from the DEFAULT source rather than the
                            // audioSource field.
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                return recorder;
                            }
                            // A recorder that failed to initialize is released before the next try
                            // so its native resources are not kept.
                            recorder.release();
                        }
                    } catch (Exception e) {
                        Log.e("AH", rate + "Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }
    /**
     * Only permanent loss changes anything: focus is given up. Transient loss and regain are only
     * logged, and playback carries on unchanged.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            {
                Log.e("ah", "lost focus temporary");
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                Log.e("ah", "got focus");
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                Log.e("ah", "lost focus");
                // am is assigned in startAudio before requestAudioFocus registers this listener,
                // so it is set whenever this branch runs.
                am.abandonAudioFocus(afChangeListener);
            }
        }
    };
    /**
     * Logs only; inData is not read.
     */
    void SilenceData(byte[] inData) {
        Log.e("audioH", "silence called");
    }

    void reset() {
        Log.e("audioH", "reset called");
    }

    /**
     * Has no body, so an interruption changes no audio state.
     */
    void handleInterruption(Notification notification) {
    }

    /**
     * Delegates to reset, which only logs, so no units or flags change.
     */
    void handleMediaReset() {
        reset();
    }

    void handleRouteChange(Notification notification) {
        Log.e("audioH", "handleRouteChange called");
    }

    /**
     * Shares the haveAudioUnits guard with setUpNew, so whichever runs first builds the pair and
     * the other does nothing until stopAudio clears the flag. Unlike setUpNew, it records from the
     * voice-communication source and sizes both units with bufferSize.
     */
    void makeAudioUnits() {
        if (!haveAudioUnits) {
            haveAudioUnits = true;
            Log.e("AH", "start audio units");
            this.minBufferSize = AudioRecord.getMinBufferSize(this.samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (this.minBufferSize <= this.BUF_SIZE) {
                this.minBufferSize = this.BUF_SIZE;
            }
            this.voipAudioUnit = new AudioRecord(this.audioSource, this.samplingRate, this.channelConfigIn, this.audioFormat, this.bufferSize);
            Log.e("AH", "audio units 2");
            this.playbackUnit = new AudioTrack(AudioManager.STREAM_VOICE_CALL, this.samplingRate, this.channelConfigOut, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize, AudioTrack.MODE_STREAM);
            Log.e("AH", "audio units 3");
            this.stopFlag = false;
        }
    }
        /**
         * Never returns while m_isRun stays true, so do_loopback runs it on its own thread. It
         * releases any existing pair and builds MIC-based units sized at minBufferSize.
         */
        public void loopback() {

        try {
            this.minBufferSize = AudioRecord.getMinBufferSize(this.samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // minBufferSize is raised to at least BUF_SIZE (320), so the units are never sized
            // below that floor.
            if (this.minBufferSize <= this.BUF_SIZE) {
                this.minBufferSize = this.BUF_SIZE;
            }
            Log.i("ah", "Initializing Audio Record and Audio Playing objects");
            if (this.voipAudioUnit != null) this.voipAudioUnit.release();
            if (this.playbackUnit != null) this.playbackUnit.release();
            this.voipAudioUnit = new AudioRecord(MediaRecorder.AudioSource.MIC, this.samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize * 1);
            this.playbackUnit = new AudioTrack(AudioManager.STREAM_VOICE_CALL, this.samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize * 1, AudioTrack.MODE_STREAM);
            // Setting the playback rate equal to the sampling rate plays the samples at normal
            // speed.
            this.playbackUnit.setPlaybackRate(this.samplingRate);
        } catch (Throwable t) {
            Log.e("Error", "Initializing Audio Record and Play objects Failed " + t.getLocalizedMessage());
        }

        this.voipAudioUnit.startRecording();
        Log.i("ah", "Audio Recording started");
        this.playbackUnit.play();
        Log.i("ah", "Audio Playing started");
        this.buffer = new short[this.BUF_SIZE];
        while (this.m_isRun) {
            // With the blocking read, each turn waits until 320 samples arrive, about 20 ms at 16
            // kHz, and that wait paces the write.
            this.voipAudioUnit.read(this.buffer, 0, this.BUF_SIZE);
            this.playbackUnit.write(this.buffer, 0, this.buffer.length);
        }
        Log.i("ah", "loopback exit");
    }

    /**
     * Builds a fresh record/playback pair on every call, releasing the previous one, and passes a
     * single block through. Failures after setup are silently ignored.
     */
    public void loopOnce() {

        try {
            this.minBufferSize = AudioRecord.getMinBufferSize(this.samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (this.minBufferSize <= this.BUF_SIZE) {
                this.minBufferSize = this.BUF_SIZE;
            }
            Log.i("ah", "Initializing Audio Record and Audio Playing objects");
            if (this.voipAudioUnit != null) this.voipAudioUnit.release();
            if (this.playbackUnit != null) this.playbackUnit.release();
            this.voipAudioUnit = new AudioRecord(MediaRecorder.AudioSource.MIC, this.samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize * 1);
            this.playbackUnit = new AudioTrack(AudioManager.STREAM_VOICE_CALL, this.samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize * 1, AudioTrack.MODE_STREAM);
            this.playbackUnit.setPlaybackRate(this.samplingRate);
        } catch (Throwable t) {
            Log.e("Error", "Initializing Audio Record and Play objects Failed " + t.getLocalizedMessage());
        }
        try {
            this.voipAudioUnit.startRecording();
            Log.i("ah", "Audio Recording started");
            this.playbackUnit.play();
            Log.i("ah", "Audio Playing started");
            this.buffer = new short[this.BUF_SIZE];
            this.voipAudioUnit.read(this.buffer, 0, this.BUF_SIZE);
            this.playbackUnit.write(this.buffer, 0, this.buffer.length);
        } catch (Exception e) {

        }
    }


    /**
     * loopback does not return while m_isRun is true, so it is started on m_thread to keep the
     * caller free.
     */
    private void do_loopback() {
        this.m_thread = new Thread(new Runnable() {

            @Override
            public void run() {

                 loopback();
            }
        });
        this.m_thread.start();
    }


    /**
     * Errors are caught and logged, but haveAudioUnits is already true by then, so later calls do
     * not retry until stopAudio clears the flag. The track gets twice minBufferSize and the
     * recorder once.
     */
    void setUpNew() {

        if (!haveAudioUnits) {
            haveAudioUnits = true;
            try {
                this.minBufferSize = AudioRecord.getMinBufferSize(this.samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (this.minBufferSize <= this.BUF_SIZE) {
                    this.minBufferSize = this.BUF_SIZE;
                }
                Log.i("ah", "Initializing Audio Record and Audio Playing objects");
                this.voipAudioUnit = new AudioRecord(MediaRecorder.AudioSource.MIC, this.samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize * 1);
                this.playbackUnit = new AudioTrack(AudioManager.STREAM_VOICE_CALL, this.samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, this.minBufferSize * 2, AudioTrack.MODE_STREAM);
                this.playbackUnit.setPlaybackRate(this.samplingRate);
            } catch (Throwable t) {
                Log.e("Error", "Initializing Audio Record and Play objects Failed " + t.getLocalizedMessage());
            }

        }

    }


    /**
     * isRunning is set before either thread starts, so both loops enter at once; a second call
     * while running does nothing. After stopAudio, the cleared haveAudioUnits makes setUpNew build
     * a fresh pair here.
     */
    void startAudio() {


        Log.e("audioH", "start audio");

        if (!isRunning) {
            isRunning = true;

            setUpNew();

            this.stopFlag = false;

            // kept in the field so the focus listener can abandon focus later
            am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);


            // Focus is requested for STREAM_MUSIC, and the result is only logged: the threads
            // start whether or not focus is granted.
            int result = am.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);


            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("ah", "Got focus 1");

            }


            // Recording and playback run on separate threads, so a blocking read never holds up
            // writes to the track.
            rcThread = new Thread() {
                @Override
                public void run() {
                    Log.e("AudioH", "Record Thread:" + Process.myTid());
                    justRecord();
                }
            };
            rcThread.start();

            plThread = new Thread() {
                @Override
                public void run() {
                    Log.e("AudioH", "Play Thread:" + Process.myTid());
                    justPlay();
                }
            };
            plThread.start();


        }

    }

    /**
     * Loops the microphone into the track until isRunning clears, logging blocks that hold a loud
     * positive peak.
     */
    private void recordTest() {
        short[] ioSamples = new short[320];

        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        this.voipAudioUnit.startRecording();
        this.playbackUnit.play();

         while (this.isRunning) {
            int samplesRead = this.voipAudioUnit.read(ioSamples, 0, ioSamples.length);
            // loudness tracks only the largest positive sample, so a block peaking at -25000 logs
            // nothing while one reaching 20001 logs.
            short loudness = 0;
            for (int i = 0; i < ioSamples.length; i++) {
                if (ioSamples[i] > loudness) {
                    loudness = ioSamples[i];
                }
            }
            if (loudness > 20000) {
                Log.e("AH", "Loud Sound");
            }
            this.playbackUnit.write(ioSamples, 0, samplesRead);

        }

    }

    /**
     * Single-thread form of the record and play loops. With audioTest set, the microphone goes
     * straight to the track; otherwise each block is stored, a received block is played and the
     * matcher is told to send.
     */
    private void recordAndPlay() {
        short[] ioSamples = new short[320];
        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        this.voipAudioUnit.startRecording();
        this.playbackUnit.play();

        byte[] uncompressedData;
        byte[] pcmBytes = new byte[640];
        while (this.isRunning) {
            int samplesRead = this.voipAudioUnit.read(ioSamples, 0, ioSamples.length);
            if (this.ourMain.audioTest) {
                this.playbackUnit.write(ioSamples, 0, samplesRead);
            } else {
                if ((this.activity.ourMain.ourMatcher != null) && this.activity.ourMain.ourMatcher.muted) {
                    // Muting zeroes the block instead of skipping it, so a block of silence is
                    // still stored and sent.
                    Arrays.fill(ioSamples, (short) 0);
                }

      // 320 shorts fill the 640-byte array exactly, in little-endian order.
      ByteBuffer bytebuf = ByteBuffer.wrap(pcmBytes).order( ByteOrder.LITTLE_ENDIAN );
            bytebuf.asShortBuffer().put(ioSamples);

                // Stores samplesRead × 2 bytes, so a short read of 200 samples stores the first
                // 400 bytes of the array.
                if (!this.ourMain.outputBuffer.store(pcmBytes, samplesRead * 2)) {
                    Log.e("audioH", "error store:" + samplesRead);
                }
                uncompressedData = this.ourMain.inputChannel.getUncompressedAudio(640);
                if (uncompressedData == null || uncompressedData.length <= 0) {

                } else {
                    if (uncompressedData.length != 640) {
                        Log.e("audioH", "audio off length " + uncompressedData.length);
                    }

                    this.playbackUnit.write(uncompressedData, 0, uncompressedData.length);

                }


                // isRunning is checked again so no send starts once stopAudio has cleared it.
                if ((this.ourMain.ourMatcher != null) & this.isRunning) {
                    this.ourMain.ourMatcher.sendAudioData();
                }

            }
        }


    }


    /**
     * uncompressedData must hold at least 640 bytes, or get throws BufferUnderflowException. The
     * bytes are read as little-endian 16-bit samples.
     */
    public void testPlay(byte[] uncompressedData) {
        short[] ioSamples = new short[320];
        ByteBuffer.wrap(uncompressedData).order( ByteOrder.LITTLE_ENDIAN ).asShortBuffer().get( ioSamples );
        this.playbackUnit.write(ioSamples, 0,320);
    }

/**
 * Flags are cleared first so the record and play loops exit, and the units are released only once
 * both threads have left their loops. The units are stopped before release.
 * stop errors are ignored so release still happens. Clearing haveAudioUnits lets the next setUpNew
 * rebuild the units.
 */
void stopAudio()
{
    Log.e("audioH", "stop audio");
    // Clears audioTest so the next session does not start in the direct microphone-to-track mode.
    this.ourMain.audioTest = false;
    this.isRunning = false;
    this.stopFlag = true;
    try {
        // join has no timeout; each wait lasts until that loop next checks isRunning, about one
        // block plus its 10 ms sleep.
        if (this.rcThread != null) this.rcThread.join();
        if (this.plThread != null) this.plThread.join();
    } catch (InterruptedException e) {
        e.printStackTrace();
    }
    if (this.voipAudioUnit != null) {
        try {
            this.voipAudioUnit.stop();
        } catch (Exception e1) {
        }
        try {
            this.playbackUnit.stop();
        } catch (Exception e2) {
        }
        this.voipAudioUnit.release();
        this.playbackUnit.release();
    }
    this.voipAudioUnit = null;
    this.playbackUnit = null;
    this.haveAudioUnits = false;
}

/**
 * Restarts only when the flag really changes and a session was running; stopAudio joins the old
 * threads before startAudio makes new ones.
 */
void record(boolean wantRecord) {
  Log.e("audioH", "record audio");
    if (this.recording != wantRecord) {
        boolean wasRunning = this.isRunning;
        if (this.isRunning) {
            stopAudio();
        }
        this.recording = wantRecord;
        if (wasRunning) {
            startAudio();
        }
    }
}

/**
 * A session that is recording is left alone. Otherwise a running session is stopped, the flag
 * changes, and the session is started again, so the new threads see the new value.
 */
void gotoBackground(boolean background) {
    Log.e("audioH", "background");
    if (this.inBackground != background) {
        boolean wasRunning = this.isRunning;
        if (!this.recording && wasRunning) {
            stopAudio();
        }
        this.inBackground = background;
        if (!this.recording && wasRunning) {
            startAudio();
        }
    }
}

/**
 * Runs until isRunning is false. Each 320-sample block is written into pcmBytes and stored in
 * outputBuffer, then the matcher is told to send.
 */
private void justRecord() {

    short[] ioSamples = new short[320];
    Log.e("audioH", "prestart record loop");
    // If the recorder never initialized, read returns ERROR_INVALID_OPERATION and the loop falls
    // into the retry branch below.
    if (this.voipAudioUnit.getState() == AudioRecord.STATE_INITIALIZED) {
        this.voipAudioUnit.startRecording();
    } else {
        Log.e("AH", "record not started:" + this.voipAudioUnit.getState());
    }
    Log.e("audioH", "start record loop");

    while (this.isRunning) {
        int samplesRead = this.voipAudioUnit.read(ioSamples, 0, ioSamples.length);
        // A short read is only logged; the stored length below follows samplesRead.
        if (samplesRead != ioSamples.length) {
            Log.e("AH", "record size error:" + samplesRead);
        }
        // The read is retried after the same pause unless stopAudio has set stopFlag.
        if (samplesRead != AudioRecord.ERROR_INVALID_OPERATION) {
            if ((this.activity.ourMain.ourMatcher != null) && this.activity.ourMain.ourMatcher.muted) {
                Arrays.fill(ioSamples, (short) 0);
            }
            // Each block overwrites the shared pcmBytes field: 320 samples become 640
            // little-endian bytes.
            ByteBuffer bytebuf = ByteBuffer.wrap(pcmBytes).order( ByteOrder.LITTLE_ENDIAN );
            bytebuf.asShortBuffer().put(ioSamples);

            if (pcmBytes.length < 1) {
                Log.e("audioH", "no audio to save");
            }

            // samplesRead > 1 keeps negative error codes out of store; a full read of 320 samples
            // stores 640 bytes.
            if ((samplesRead > 1) && !this.ourMain.outputBuffer.store(pcmBytes, samplesRead * 2)) {
                Log.e("audioH", "error store:" + samplesRead);
            }
            if ((this.ourMain.ourMatcher != null) & this.isRunning) {
                this.ourMain.ourMatcher.sendAudioData();
            }
            try {
                // The same 10 ms pause follows every stored block as well as every failed read.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (this.stopFlag) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

/**
 * Polls inputChannel for 640 bytes every 10 ms and writes whatever length comes back. If playback
 * is not initialized, it retries every 10 ms while audio runs.
 */
private void justPlay() {
    byte[] uncompressedData;
    // The loop condition also ends the wait once playbackUnit is null.
    while (this.playbackUnit != null && this.isRunning) {
        if (this.playbackUnit.getState() == AudioTrack.STATE_INITIALIZED) {
            // play is started once, before the inner loop, and the track then streams whatever is
            // written to it.
            this.playbackUnit.play();
            byte[] data = new byte[640];
            int num = 0;
            for (int i = 0; i < 320; i++) {
                data[i * 2] = 0;
                data[(i * 2) + 1] = (byte) (num * 16);
                num++;
                if (num >= 16) {
                    num = 1;
                }
            }
            Log.e("audioH", "start play loop");
            while (this.isRunning) {
                // A short buffer from inputChannel is still played in full; only its length is
                // logged.
                uncompressedData =  this.ourMain.inputChannel.getUncompressedAudio(640);
                if (uncompressedData != null && uncompressedData.length > 0) {
                    int mDataByteSize = uncompressedData.length;


                    if (mDataByteSize != 640) {
                        Log.e("audioH", "audio off length " + mDataByteSize);
                    }

                    this.playbackUnit.write(uncompressedData, 0, mDataByteSize);
                } else {
                    Log.e("ah", "no audio");
                }
                try {
                       Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Returning here, instead of looping again, keeps play from being called again after
            // the session ends.
            return;
        }
        Log.e("AH", "play not started");
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

}
