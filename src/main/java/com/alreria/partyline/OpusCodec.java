/*
 * Wraps a Concentus Opus encoder and decoder for one mono 16 kHz voice stream, converting between
 * 20 ms blocks of little-endian 16-bit PCM and length-prefixed Opus packets. Each instance keeps
 * codec state from frame to frame, so the frames of one stream go through the same object in
 * order.
 */
package com.alreria.partyline;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

/**
 * Opus at 16 kHz mono, 20 ms frames: 320 samples, 640 bytes of 16-bit little-endian PCM. A frame
 * is stored as [length byte][opus bytes]. Both methods return null when the codec fails.
 */
public class OpusCodec {
    static final int SAMPLERATE = 16000;
    static final int FRAMESAMPLES = 320;

    OpusEncoder encoder;
    OpusDecoder decoder;

    public OpusCodec() {
        try {
            encoder = new OpusEncoder(SAMPLERATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            // At 20 ms frames, 16000 bit/s averages 40 bytes per packet (16000 × 0.02 / 8).
            encoder.setBitrate(16000);
            encoder.setComplexity(5);
            encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
            decoder = new OpusDecoder(SAMPLERATE, 1);
        } catch (OpusException e) {
            Log.e("OpusCodec", "set up failed: " + e);
        }
    }

    /**
     * 640 bytes of PCM in, one stored frame out.
     */
    public byte[] encodeChunk(byte[] pcm) {
        short[] samples = new short[FRAMESAMPLES];
        // Only the first 640 bytes are read, so pcm must hold at least that many; any further
        // bytes are ignored.
        ByteBuffer.wrap(pcm, 0, FRAMESAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // The 255-byte limit keeps every packet length within the one unsigned prefix byte; a
        // 40-byte packet becomes 41 bytes, [40][packet].
        byte[] out = new byte[255];
        try {
            int len = encoder.encode(samples, 0, FRAMESAMPLES, out, 0, out.length);
            byte[] ret = new byte[len + 1];
            ret[0] = (byte) len;
            System.arraycopy(out, 0, ret, 1, len);
            return ret;
        } catch (OpusException e) {
            Log.e("OpusCodec", "encode failed: " + e);
            return null;
        }
    }

    /**
     * One stored frame in, 640 bytes of PCM out.
     */
    public byte[] decodeChunk(byte[] frame) {
        // The & 0xFF reads the prefix as unsigned, so a 200-byte packet gives 200 rather than -56.
        int len = frame[0] & 0xFF;
        short[] samples = new short[FRAMESAMPLES];
        try {
            decoder.decode(frame, 1, len, samples, 0, FRAMESAMPLES, false);
        } catch (OpusException e) {
            Log.e("OpusCodec", "decode failed: " + e);
            return null;
        }
        byte[] pcm = new byte[FRAMESAMPLES * 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        return pcm;
    }
}
