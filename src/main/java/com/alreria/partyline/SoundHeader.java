/*
 * Holds the shared audio settings as mutable static fields. The derived fields are computed once,
 * in declaration order, when the class initializes, so a base value changed later does not update
 * them. At 16 kHz, 2 bytes a sample and 50 frames a second, a frame is 320 samples or 640 bytes,
 * and five frames make a 3200-byte, 0.1-second packet.
 */
package com.alreria.partyline;

/**
 * Contains some information about sound
 *
 */
public class SoundHeader {
	public static int JITTERLATENCYMIN = 10;
	public static int JITTERLATENCYMAX = 50;
	public static int SAMPLERATE = 16000;
	public static int FRAMESIZE = 640; // PCM in bytes
	public static int COMPRESSEDPACKETSIZE = 32;
	public static int BYTESPERSAMPLE = 2;
	public static int FRAMESPERPACKET = 5;
	public static int COMPRESSIONQUALITY = 4;
	public static int COMPRESSEDFRAMESIZE = COMPRESSEDPACKETSIZE;
	public static int OPUSAVERAGECOMPRESSEDFRAMESIZE = 42; // average Opus output size in bytes
	public static int FRAMESPERSECOND = 50;
	public static float PACKETINTERVAL = 0.1f;
	public static int SAMPLESPERFRAME = SAMPLERATE/FRAMESPERSECOND;
	public static float BYTESPERSECOND = SAMPLERATE*BYTESPERSAMPLE;
	/**
	 * The cast applies before the division: (int)32000f / 50 = 640.
	 */
	public static int BYTESPERFRAME = (int)BYTESPERSECOND/FRAMESPERSECOND;
	public static int UNCOMPRESSEDPACKETSIZE = SAMPLESPERFRAME*FRAMESPERPACKET;
	public static int BYTESPERPACKET = (SAMPLERATE*BYTESPERSAMPLE)/(FRAMESPERSECOND/FRAMESPERPACKET); // PCM in bytes
	public static float SECONDSPERPACKET = (1f/FRAMESPERSECOND)*FRAMESPERPACKET;
	public static int MINIMUMLATENCY = 1;
	public static int MAXIMUMLATENCY = 3;
	public static int BUFFERADJUSTINTERVAL = 4;
}
