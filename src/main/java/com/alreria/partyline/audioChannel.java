/*
 * Buffers incoming compressed audio packets and turns them into PCM for playback, adjusting buffer
 * depth to measured network jitter. storeAudio appends each packet to inputBuffer, records the gap
 * since the previous packet in a ring of latency samples, and switches from filling to playing
 * once enough bytes are queued. On the read side, getUncompressedAudio calls getAudio until
 * uncompressedBuffer holds the requested bytes. getAudio derives target depths from the worst
 * recent latency and decodes up to one packet of frames through retrieveOneOpusFrame, now and then
 * dropping or repeating a frame to steer depth. getMixedData then adds queued sound effects, and
 * the Opus frame count shared by these steps lives on ourMain as numOpusFramesInput.
 */
package com.alreria.partyline;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

public class audioChannel {
	
	//adaptive latency
	static int JITTERMEASURESECONDS=10;
	/**
	 * Times in seconds: MININITIALLATENCY is added on top of the worst measured jitter,
	 * LATENCYRANGE widens the band before reducing starts, and WORSTACCEPTABLELATENCY caps both
	 * single samples and their maximum.
	 */
	static float MININITIALLATENCY=0.1f;
	static float MININITIALLATENCYINAUDIENCE=0.5f;
	static float LATENCYRANGE=0.2f;
	static float WORSTACCEPTABLELATENCY=1.0f;
	static float EMPTYPACKETPENALTY=0.3f;
	/**
	 * Added to bufferAdjust on each getAudio pass while not filling; 0.2 means an adjustment can
	 * happen only on every fifth pass (1.0 / 0.2).
	 */
	static float BUFFERADJUSTFREQUENCY=0.2f;
	
	//debug
	static int SHOWBUFFERLOGS=1;
	
	boolean KISH_DEBUG=true;
	
	enum bufferStates
	{
		STATEFILLING, STATEPLAYING, STATEREDUCING, STATEINCREASING
	}

	/**
	 * Cached constants so a state kept as its ordinal in bufferState can be turned back into an
	 * enum for the switch in getAudio.
	 */
	final static bufferStates[] BufferStates = bufferStates.values(); 
	
	CircularBuffer inputBuffer;
	CircularBuffer uncompressedBuffer; //decoded audio storage
	Talk ourMain;
	int channelType; //speex or opus
	int compressedBytesPerSecond;
	/**
	 * Target depth band in seconds of compressed data, turned into bytes by multiplying with
	 * compressedBytesPerSecond.
	 */
	float minBuffer;
	float maxBuffer;
	/**
	 * Holds a bufferStates ordinal; the char default of 0 makes a new channel start in
	 * STATEFILLING.
	 */
	char bufferState;
	float bufferAdjust;
	
	//jitter buffer
	int jitterIndex;
	/**
	 * Ring of latency samples written at jitterIndex; entries not yet written stay 0 and so never
	 * raise the maximum read in getAudio.
	 */
	float[] jitterData;
	int jitterSamples;
	int jitterPointer;
	int[] jitterArray;
	Date lastPacketTime;
	Date currTime;
	long diff;
	float latency;
	/**
	 * Seconds added to the next latency sample after an underrun, cleared as soon as that sample
	 * is taken.
	 */
	float jitterPenalty;
	int jitterReadIndex;
	float maxLatency;
	float available;
	OpusCodec ourOpus; //encoder/decoder if channelType is opus
	/**
	 * Last Opus frame read, length byte included; stored again to grow the buffer, or returned
	 * again when no frames are counted.
	 */
	byte[] lastOpusFrame=null;
	int opusFrameCount;
	long availableFrames;
	boolean useDecodedAudio=true;
	byte[] data;
	int jitterCounter;
	int len;
	byte[] frame;
	MainActivity activity;
	byte[] opusFrame;
	byte[] blankFrame = null;
	byte[] decodedPacket = null;
	
	public audioChannel(MainActivity activity){
		this.activity =activity;
		this.ourMain = activity.ourMain;
	}
	
	/**
	 * Marks the channel as not set up, so the first storeAudio call runs setUp with that packet's
	 * type.
	 */
	void init()
	{
		channelType=-1;
	}
	
	/**
	 * Same allocation as setUp but with the type fixed to Opus; getUncompressedAudio calls it when
	 * audio is asked for before any packet arrived.
	 */
	void extraSetUp()
	{
		compressedBytesPerSecond=SoundHeader.OPUSAVERAGECOMPRESSEDFRAMESIZE*SoundHeader.FRAMESPERSECOND;
		inputBuffer=new CircularBuffer();
		inputBuffer.setUpWithLength(compressedBytesPerSecond*4); 
		ourMain.numOpusFramesInput=0;
		uncompressedBuffer=new CircularBuffer();
		uncompressedBuffer.setUpWithLength((int)SoundHeader.BYTESPERSECOND/2); //half a second
		minBuffer=MININITIALLATENCY;
		maxBuffer=minBuffer+LATENCYRANGE;
		jitterSamples=(int)(JITTERMEASURESECONDS*(1.0/SoundHeader.PACKETINTERVAL));
		jitterData=new float[jitterSamples];
		jitterPointer=0;
		ourOpus=ourMain.ourOpus;
		channelType=Matcher.packetTypeCodes.OPUSAUDIOPACKETTYPE.ordinal();
		ourMain.addToLog("audio buffer initialized");
	
	}
	
	/**
	 * Allocates new buffers, four seconds of average compressed data for input and half a second
	 * of decoded audio, and zeroes the shared Opus frame count, so anything queued before is
	 * dropped.
	 */
	void setUp (char packetType)
	{
		Log.e("audioC", "set up");
		compressedBytesPerSecond=SoundHeader.OPUSAVERAGECOMPRESSEDFRAMESIZE*SoundHeader.FRAMESPERSECOND;
		inputBuffer=new CircularBuffer();
		inputBuffer.setUpWithLength(compressedBytesPerSecond*4);
		ourMain.numOpusFramesInput=0;
		uncompressedBuffer=new CircularBuffer();
		uncompressedBuffer.setUpWithLength((int)SoundHeader.BYTESPERSECOND/2); //half a second
		minBuffer=MININITIALLATENCY;
		maxBuffer=minBuffer+LATENCYRANGE;
		// One jitter sample per expected packet over the window: JITTERMEASURESECONDS divided by
		// PACKETINTERVAL.
		jitterSamples=(int)(JITTERMEASURESECONDS*(1.0/SoundHeader.PACKETINTERVAL));
		jitterData=new float[jitterSamples];
		jitterPointer=0;
		ourOpus=ourMain.ourOpus;
		channelType=packetType;
		ourMain.addToLog("audio buffer initialized");
	}
	
	/**
	 * Logs only on an actual change, so the call made on every getAudio pass does not flood the
	 * log; which is a bufferStates ordinal.
	 */
	void makeBufferState(int which)
	{
		if (bufferState!=which)
		{
			bufferState=(char)which;
			
			if (KISH_DEBUG && SHOWBUFFERLOGS>=1)
			{
				String s="unknown";
				switch(which)
				{
					case 0:
						s="filling";
						break;
					case 1:
						s="playing";
						break;
					case 2:
						s="reducing";
						break;
					case 3:
						s="increasing";
						break;
				}
				ourMain.addToLog("buffer state changed: "+s);
			}
		}
		
	}
	
	/**
	 * Example: packets arriving PACKETINTERVAL + 0.05 s apart record 0.05, or 0.35 right after an
	 * underrun set jitterPenalty; gaps giving more than 1.0 are stored as 1.0.
	 */
	void storeAudio(byte[] data, char packetType) 
	{
		if (channelType<0) setUp(packetType);
		//calculate jitter
		currTime=new Date();
		// The first packet has no predecessor, so it adds no sample.
		if (lastPacketTime!=null)
		{
			diff=currTime.getTime() - lastPacketTime.getTime(); //in milliseconds
			latency=(diff/1000.0f)-SoundHeader.PACKETINTERVAL+jitterPenalty;
			jitterPenalty=0.0f;
			if (latency>WORSTACCEPTABLELATENCY) latency=WORSTACCEPTABLELATENCY;
			jitterData[jitterPointer+(jitterIndex++)]=latency;
			if (jitterIndex>=jitterSamples) {
				jitterIndex=0;
			}
		}
		lastPacketTime=currTime; 
		len=data.length;
		
		if (packetType==Matcher.packetTypeCodes.AUDIOPACKETTYPE.ordinal())
		{
			// Fixed-size path: the stored byte count comes from the frame constants, not from
			// data.length.
			len=SoundHeader.COMPRESSEDFRAMESIZE*SoundHeader.FRAMESPERPACKET;
			if (data.length<1) Log.e("audioC","no data to store");
			inputBuffer.store(data,len);
		}
		else 
		{
			//opus
			if (!inputBuffer.store(data, len))
			{
				Log.e("audioC", "error store:"+len);
			}
			// Each packet counts as FRAMESPERPACKET frames whatever its byte size;
			// retrieveOneOpusFrame takes one off for each frame it reads.
			ourMain.numOpusFramesInput+=SoundHeader.FRAMESPERPACKET;
		}
		//check state
		if (bufferState==bufferStates.STATEFILLING.ordinal() && inputBuffer.available>=(minBuffer*compressedBytesPerSecond))//start playing
		{
			// Playing starts once minBuffer seconds of compressed bytes are queued, 0.1 times
			// compressedBytesPerSecond on a fresh channel.
			makeBufferState(bufferStates.STATEPLAYING.ordinal());
		}
		
	}

	
	//get the chunk every Packet Seconds so we don't get screwed up
	
	byte[] getAudio() 
	{
		
		byte[] retData;
		// With useDecodedAudio false a generated tone replaces decoded audio.
		if (useDecodedAudio==false) 
		{
			//test pattern instead of decoded audio
			retData=new byte[3200]; 
			// One 320-sample frame whose high byte steps by 16, num running 0..15 then 1..15 again
			// (a sawtooth), copied into each frame slot.
			int maxNum=16;
			data = new byte[640];
			int num=0;
			for ( int i=0; i<320;i++) 
			{
			 data[i*2]=0;
			 data[i*2+1]=(byte)(num*16);
			 num++;
			 if (num>=maxNum) num=1;
			}
			for (int x=0;x<SoundHeader.FRAMESPERPACKET;x++)
			{
			 System.arraycopy(data, 0, retData, x*640, 640);
			}
			return retData;
		}
		// Returns one packet of PCM: FRAMESPERPACKET frames of 640 bytes in a 3200-byte array (5
		// frames), or the frames there are when fewer are buffered. Returns null when no frames
		// remain or a decode fails.
		if (bufferState!=bufferStates.STATEFILLING.ordinal())
		{
			//calculate latency
			jitterReadIndex=jitterPointer;
			// Target band from the worst latency in the window: a 0.3 s peak gives minBuffer 0.4 s
			// and maxBuffer 1.6 s, so over 1.6 s of queued bytes means reducing and under 0.4 s
			// means increasing.
			maxLatency=0.0f;
			for (jitterCounter=0;jitterCounter<jitterSamples;jitterCounter++)
			{
				if (jitterData[jitterReadIndex]>maxLatency) maxLatency=jitterData[jitterReadIndex];
				jitterReadIndex++;
			}
			if (maxLatency>WORSTACCEPTABLELATENCY) maxLatency=WORSTACCEPTABLELATENCY;
			minBuffer=maxLatency+MININITIALLATENCY;
			maxBuffer=minBuffer+LATENCYRANGE+1.0f;
			
			available=ourMain.numOpusFramesInput/SoundHeader.FRAMESPERSECOND;
			
			if (inputBuffer.available>(maxBuffer*compressedBytesPerSecond)) makeBufferState(bufferStates.STATEREDUCING.ordinal());
			else if (inputBuffer.available<(minBuffer*compressedBytesPerSecond)) 
			{
				makeBufferState(bufferStates.STATEINCREASING.ordinal());
			}
			else makeBufferState(bufferStates.STATEPLAYING.ordinal());
			
			//check minimum size of input buffer
			if (inputBuffer.available<1) 
			{
				// An empty input buffer sends the channel back to filling, so playback waits for
				// minBuffer again, and the penalty widens the next target.
				makeBufferState(bufferStates.STATEFILLING.ordinal());
				jitterPenalty=EMPTYPACKETPENALTY; //jitter gets worse when input buffer gets nil
				ourMain.addToLog("getAudio return nil 2");
				Log.e("AC","getAudio return nil 2");
				return null;
			}
			// Spreads adjustments out so depth changes gradually instead of on every pass.
			bufferAdjust+=BUFFERADJUSTFREQUENCY;
			
			if (bufferAdjust>=1.0)
			{
				bufferAdjust-=1.0;
				switch(BufferStates[bufferState])
				{
					case STATEREDUCING:
						//drop one opus frame
						Log.e("AC", "STATEREDUCING"+ourMain.numOpusFramesInput);
						// The frame read here is thrown away, removing one frame of audio.
						retrieveOneOpusFrame();
						break;
					case STATEINCREASING:
						//repeat the last opus frame
						if (lastOpusFrame!=null)
						{
							if (lastOpusFrame.length<1) Log.e("audioC","no opus to save");
							// Stores the last frame again with its length byte, so it reads back
							// as a normal frame and counts as one more.
							inputBuffer.storeData(lastOpusFrame);
							ourMain.numOpusFramesInput+=1;
						}
						break;
					default:
						break;
				}
			}
			//make our final audio buffer; speex frames are counted from inputBuffer below
			if (channelType!=Matcher.packetTypeCodes.AUDIOPACKETTYPE.ordinal() && ourMain.numOpusFramesInput==0) 
			{
				// Null here becomes a blank frame in getUncompressedAudio.
				Log.e("AC","returning null, noopus packets");
				return null;
			}
			retData=new byte[SoundHeader.BYTESPERPACKET]; 
			// Frames to decode this pass are what is queued, capped at one packet: 3 queued Opus
			// frames give 3, 9 give FRAMESPERPACKET.
			if (channelType==Matcher.packetTypeCodes.AUDIOPACKETTYPE.ordinal()) availableFrames=inputBuffer.available/SoundHeader.COMPRESSEDFRAMESIZE; //get number of frames
			else
				availableFrames=ourMain.numOpusFramesInput;
			if (availableFrames>SoundHeader.FRAMESPERPACKET) availableFrames=SoundHeader.FRAMESPERPACKET;
			long framesLeft=availableFrames;
			//read from input buffer
			for (int x=0;x<SoundHeader.FRAMESPERPACKET;x++)
			{
				
				// Once the frames run out, the frames decoded so far are returned, or one blank
				// BYTESPERFRAME-sized frame if there are none.
				if (framesLeft>0)
				{
					byte[] data = null;
					
					if (channelType==Matcher.packetTypeCodes.AUDIOPACKETTYPE.ordinal())
					{
						data=inputBuffer.retrieveDataAndConsume(SoundHeader.COMPRESSEDFRAMESIZE);
						Log.e("audioC", "Speex audio!!!!");
					}
					else
					{
						//allow opus frames to be empty
						opusFrame=retrieveOneOpusFrame();					
						// retrieveOneOpusFrame returns an empty array rather than null when input
						// is short or reset; that empty frame leads to data null below and ends
						// the pass with null.
						if (opusFrame==null) 
						{
							return null;
						}
						if (opusFrame.length>0) data=ourOpus.decodeChunk(opusFrame);
						else 
						{
							data = null;
							Log.e("audioC", "no opus Data");
						}
					}
					//store data
					
					if (data==null) 
					{
						Log.e("audioC", "Data error");
						return null;
					}
					
					int lenInt=data.length; 
					if (lenInt==SoundHeader.BYTESPERFRAME) System.arraycopy(data, 0, retData, x*SoundHeader.BYTESPERFRAME, SoundHeader.BYTESPERFRAME);
					else 
					{
						//pad short frames with zeros
						byte[] paddedFrame= new byte[SoundHeader.BYTESPERFRAME];
						// A decoded frame shorter than BYTESPERFRAME is replaced entirely by
						// silence, while a longer one is cut to BYTESPERFRAME.
						Log.e("AC","fill data blank");
						Arrays.fill(paddedFrame, (byte) 0);
						if (data.length>=SoundHeader.BYTESPERFRAME) System.arraycopy(data, 0, paddedFrame, 0, SoundHeader.BYTESPERFRAME);
						else
							Log.e("audioC","adding null Data instead of:"+lenInt+" should be:"+SoundHeader.BYTESPERFRAME);
						System.arraycopy(paddedFrame, 0, retData, x*SoundHeader.BYTESPERFRAME, Math.min(paddedFrame.length, SoundHeader.BYTESPERFRAME));
					}
					framesLeft--;
				}
				//not enough input data
				else
				{
					byte[] blankData = new byte[SoundHeader.BYTESPERFRAME]; 
					Arrays.fill(blankData, (byte) 0);
					Log.e("AC", "EMPTYPACKETPENALTY");
					// Running out mid-packet counts as an underrun, so the next stored packet's
					// latency sample is raised.
					jitterPenalty=EMPTYPACKETPENALTY;
					return x>0 ? Arrays.copyOf(retData, x*SoundHeader.BYTESPERFRAME) : blankData;
				}
			}
			return retData;
		}
		else 
		{
			// While filling, one frame of silence is returned instead of null, so
			// getUncompressedAudio keeps producing quiet audio as input builds up.
			ourMain.addToLog("getAudio return nil 1");
			byte[] blankData = new byte[SoundHeader.BYTESPERFRAME]; 
			Arrays.fill(blankData, (byte) 0);
			return blankData;
		}
	
	}
	
	/**
	 * Reads one frame stored as one length byte (0 to 255) followed by that many bytes, and
	 * returns both together with the length kept at index 0. With no frames counted it gives the
	 * previous frame again, or an empty array if there is none.
	 */
	byte[] retrieveOneOpusFrame()
	{
		opusFrameCount=(int)ourMain.numOpusFramesInput;
		if (opusFrameCount<1)
		{
			Log.e("audioC","no opus frames");
			ourMain.numOpusFramesInput=0; //set to 0 if it somehow is < 0
			if (lastOpusFrame!=null) 
			{
				return lastOpusFrame;
			}
			return new byte[0];
			
		}
		//read in opus frame size then read that many bytes
		data=inputBuffer.retrieveDataAndConsume(1); 
		if (data==null || data.length<1) {
			Log.e("audioC","low opus frames:"+opusFrameCount);
			ourMain.numOpusFramesInput=0; //probably error in headers, allow remaining buffer to be dropped
			return new byte[0]; //prevent crash - play errorenous sound
		}
		char frameLength= (char)(data[0] & 0xFF);
		
		// A length larger than the queued bytes means the stream is out of step; the input buffer
		// is reset and the frame count zeroed.
		if (inputBuffer.available<frameLength)
		{
			Log.e("audioC", "not enough opus frames"+opusFrameCount);
			inputBuffer.reset();
			ourMain.numOpusFramesInput=0;
			return new byte[0]; //prevent crash - play errorenous sound
		}
		frame=new byte[frameLength+1];  
		frame[0]=(byte) frameLength;
		ourMain.numOpusFramesInput--;
		//read from inputbuffer
		System.arraycopy(inputBuffer.retrieveDataAndConsume(frameLength), 0, frame,1, frameLength);
		lastOpusFrame=frame;
		return frame;
	}
	
	
	/**
	 * Returns len bytes of playback audio with effects mixed in. Example: asking for 640 bytes
	 * with 200 buffered calls getAudio until at least 640 are stored, then consumes 640.
	 */
	byte[] getUncompressedAudio(long len)
	{
		//first check if enough uncompressed data
		if (uncompressedBuffer==null)
		{
			Log.e("audioc","no uncompressed buffer");
			// Audio asked for before any packet arrived: set up as Opus and return a silent
			// 640-byte frame mixed with any pending effects.
			extraSetUp();
			if (blankFrame == null) {
				blankFrame = new byte[640];
				Arrays.fill(blankFrame, (byte) 0);
			}
			return getMixedData(len, blankFrame);		
		}
		else if (uncompressedBuffer.available>=len) // retrieve from uncompressed buffer
		{
			ourMain.addToLog("returning uncompressed data: "+len);
			return getMixedData(len, uncompressedBuffer.retrieveDataAndConsume640(len));
		}
		else
		{
			// Each pass adds one packet of decoded audio, or one silent frame while filling; a
			// null result returns the shared blank frame with no effects mixed in.
			do
			{
				decodedPacket=getAudio();					
				if (decodedPacket==null) 
				{
					Log.e("audioc","returning uncompressed data: nil");
					ourMain.addToLog("returning uncompessed data nil");		
					if (blankFrame == null) {
						blankFrame = new byte[640];
						Arrays.fill(blankFrame, (byte) 0);
					}
					return blankFrame;
					}
				if (decodedPacket.length<1) Log.e("audioC","no data to save");
				uncompressedBuffer.storeData(decodedPacket);
			} while (uncompressedBuffer.available<len);
			return getMixedData(len, uncompressedBuffer.retrieveDataAndConsume640(len));
		}
	}
	
	//mixes pending sound effects into the given audio
	byte[] getMixedData(long len, byte[] data)
	{
		// With no effect bytes pending the audio is returned unchanged.
		if (ourMain.soundEffectsLocalBuffer.available>=1)
		{
			//readdata
			byte[] effectData;
				// Fewer than len effect bytes are taken in full and zero-padded: 300 pending bytes
				// for len 640 give 300 effect bytes then 340 zeros.
				if (ourMain.soundEffectsLocalBuffer.available<len)
				{
					effectData=new byte[(int)len];
					Arrays.fill(effectData, (byte) 0);
					byte[] temp;
					temp=ourMain.soundEffectsLocalBuffer.retrieveDataAndConsume(ourMain.soundEffectsLocalBuffer.available);
					System.arraycopy(temp,0,effectData,0,temp.length);
					
				}
				else
				{
					effectData=ourMain.soundEffectsLocalBuffer.retrieveDataAndConsume(len);
				}
			
			//mix
			if (data!=null)	
			{
				// Samples are 16-bit little-endian; each is scaled by 0.8 before summing and the
				// sum is clamped to plus or minus 32767, so 20000 and 20000 give 32000 while 30000
				// and 30000 would give 48000 and become 32767.
				float powerReducer=(float)Math.pow(0.8, 1); 
				short[] datashorts = new short[data.length/2];

				// to turn bytes to shorts as either big endian or little endian. 
				ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(datashorts);
				
				short[] effectshorts= new short[effectData.length/2];
				// to turn bytes to shorts as either big endian or little endian. 
				ByteBuffer.wrap(effectData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(effectshorts);	
				
				short value1;
				short value2;
				short[] mixedShorts = new short[data.length/2];
				for (int x=0; x<SoundHeader.FRAMESIZE/2; x++) {
					value1=datashorts[x] ;
					value2=effectshorts[x] ;
					int value = (int)(value1*powerReducer+value2*powerReducer);
					if (value>32767) {
						value=32767;
						Log.e("AC", "overload");
					}
					if (value<-32767) {
						value=-32767;
					}					
					mixedShorts[x] = (short)value;
				}
				
				byte[] mixedData= new byte[mixedShorts.length * 2];
			    // to turn shorts back to bytes.
			    ByteBuffer.wrap(mixedData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(mixedShorts);
			    return mixedData;
			}
			else
			{
				// No base audio, so the effect bytes are played alone.
				return effectData;
			}
				
		}
		return data;
	}
	
}
