package com.alreria.partyline;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class sendingFile {
	byte[] fileData;	// file storage
	filePacketHeader fileHeader;
	long sendChunkNumber;  // for tracking which one to send
	boolean fileFinished;
	Matcher owner; // to send file data
	int messageID;  // messageID of outgoing data
	public boolean sendTimer;
	String fileName;
	Date lastActivity;
	Talk ourMain;
	
	// initialize a sending file object
		// this should be keyed with a messageID
		// that matches incoming data
	
	// false when the file can't be read or is empty: nothing is sent
	boolean startWithFilePath(String path,int _messageID){
		fileHeader = new filePacketHeader();
		messageID = _messageID;
		
		URI uri = null;
		try {
			// this form quotes a space or other character a URI can't hold
			uri = new URI(null, null, path, null);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		String[] segments = uri.getPath().split("/");
		String baseName = segments[segments.length-1];
		
		Log.e("sendfile", "name:" + baseName);
		fileHeader.name=baseName.getBytes();
		fileHeader.chunkSize=Matcher.DEFAULTFILECHUNKSIZE;

		// open file
		// read in file
	
		File file = new File(path);

        // Get the size of the file
        int size = (int) file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[size];


        // Read in the bytes
        try {
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
			buf.read(bytes, 0, bytes.length);
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

        fileData=bytes;
		
		fileHeader.totalFileSize=fileData.length;
		fileHeader.numChunks=fileData.length/Matcher.DEFAULTFILECHUNKSIZE;

		 // a remainder implies 1 more
		if (fileData.length % Matcher.DEFAULTFILECHUNKSIZE > 0) 
			fileHeader.numChunks++; 
		if (fileHeader.numChunks == 0)
			return false;

		sendFileHeader();
		
		lastActivity = new Date(); // now
		
		// keep resending the header and the current chunk
		// from the timer loop
		sendTimer = true;
			TimerLoop();
		return true;
	}
	
	// set a timer to send data
	// this timer loop sends every 100 milliseconds
	// and keeps resending repeatedly
	
	void TimerLoop () {
		Timer tim = new Timer();
		tim.schedule(new TimerTask(){
		public void run(){
		    tim.cancel(); // its one task has run; the next tick has its own timer
		    if (sendTimer){
		    	sendChunk();
		    	TimerLoop(); // loop again if timer flag is still up
		    	}
				}
			}, 100);
	}
	
	// process ack received packets
	// if it acks the current chunk, move on and send the next one
	// up to the second last chunk
	
	void processAck(long chunkNumber) {
		if ((chunkNumber==sendChunkNumber)&&(sendChunkNumber<fileHeader.numChunks)) {
			sendChunkNumber++;
			if (sendChunkNumber < fileHeader.numChunks-1) // don't send the last chunk from here
			sendChunkID(sendChunkNumber);
		}
		
	}
	
	// send current header
	// then the current chunk after it
	void sendChunk() {
		sendFileHeader();
		Calendar lastSent = Calendar.getInstance();
		lastSent.setTime(lastActivity);

		Calendar now = Calendar.getInstance();
		// compare current time to the last chunk sent
		// if it's .2 seconds ahead, send data packet again
		if (now.getTimeInMillis()-lastSent.getTimeInMillis()>=200) // .2 seconds
		sendChunkID(sendChunkNumber);
	}
	
	// send a chunk with data in it
	// it builds a data header
	// and puts the header
	// and the chunk's data payload together
	// and sends them
	
	void sendChunkID(long whichChunk){
		byte[] sendData;
		// if chunk given is larger than the total minus 1, forget it
		if (whichChunk <= fileHeader.numChunks-1) {
		int fileP = (int) (fileHeader.chunkSize *whichChunk);
// create data packet header with chunk included
		dataPacketHeader dh=makeHeader(Matcher.filePacketHeaderTypes.FILEDATATYPE.ordinal());
		dh.payloadLength=fileHeader.chunkSize;
		dh.chunkNumber=whichChunk;
	
		sendData = new byte[32+fileHeader.chunkSize]; // 4*8 header plus payload
		int offset=0;
		
		sendData[offset++] =  (byte) ((dh.signature)&0xFF) ;
		sendData[offset++] =  (byte) ((dh.signature >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.signature >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.signature >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.type)&0xFF) ;
		sendData[offset++] =  (byte) ((dh.type >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.type >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.type >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.messageID)&0xFF) ;
		sendData[offset++] =  (byte) ((dh.messageID >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.messageID >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.messageID >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber)&0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 32) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 40) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 48) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 54) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.payloadLength)&0xFF) ;
		sendData[offset++] =  (byte) ((dh.payloadLength >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.payloadLength >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.payloadLength >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
	
		int chunkOffset=fileP;
		
		int chunkLength = fileHeader.chunkSize;
		
		if (chunkLength > (fileData.length-chunkOffset))
			chunkLength=fileData.length-chunkOffset; // this is for short of a chunksize chunks
		
		System.arraycopy(fileData, chunkOffset, sendData, offset, chunkLength);

		owner.sendFileData(sendData);		
		
		fileP+=fileHeader.chunkSize;
		
		Log.e("sendFile","sending " + whichChunk +" chunk");

		// if this chunk is past 1 less than total chunks
		// finish sending
		if (whichChunk >= fileHeader.numChunks-1) {
			sendTimer=false; // stop sending repeated data
		    fileFinished=true;
			Log.e("sendFile","finished " + whichChunk +" chunks");
		}
		
		lastActivity = new Date();
		}
		
	}
	
	void sendFileHeader() {
		byte[] sendData;
		dataPacketHeader dh=makeHeader(Matcher.filePacketHeaderTypes.FILEHEADERTYPE.ordinal());
		// adjust payload length
		dh.payloadLength=32;
		
		// putting together full packet
		sendData = new byte[32+32+32+24]; // 4*8 header + 64 name + 24 file info
		
		int offset=0;
		
		// put in standard header
		sendData[offset++] =  (byte) ((dh.signature)&0xFF) ;
		sendData[offset++] =  (byte) ((dh.signature >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.signature >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.signature >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.type)&0xFF) ;
		sendData[offset++] =  (byte) ((dh.type >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.type >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.type >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.messageID)&0xFF) ;
		sendData[offset++] =  (byte) ((dh.messageID >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.messageID >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.messageID >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber)&0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 32) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 40) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 48) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.chunkNumber >> 54) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.payloadLength)&0xFF) ;
		sendData[offset++] =  (byte) ((dh.payloadLength >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.payloadLength >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((dh.payloadLength >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;

		// name goes into a fixed 64-byte field
		byte[] paddedName = new byte[64];
		System.arraycopy(fileHeader.name,0,paddedName,0,Math.min(fileHeader.name.length,64));
		System.arraycopy(paddedName,0,sendData,offset,64);
		offset+=64;
		sendData[	offset++] =  (byte) ((fileHeader.chunkSize)&0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.chunkSize >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.chunkSize >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.chunkSize >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) ((0)&0xFF) ;
		sendData[offset++] =  (byte) ((0 >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((0 >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((0 >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.totalFileSize)&0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.totalFileSize >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.totalFileSize >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.totalFileSize >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.totalFileSize >> 32) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.totalFileSize >> 40) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.totalFileSize >> 48) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.totalFileSize >> 54) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.numChunks)&0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.numChunks >> 8) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.numChunks >> 16) & 0xFF) ;
		sendData[offset++] =  (byte) ((fileHeader.numChunks >> 24) & 0xFF) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;
		sendData[offset++] =  (byte) (0) ;

		// This is sending a file header, not a data payload.

		owner.sendFileData(sendData);		

	}
	
	dataPacketHeader makeHeader(int type){
		dataPacketHeader dh = new dataPacketHeader();
		dh.type=type;
		dh.signature=0x61F;
		dh.messageID=messageID;
		return(dh);
	}

	
}
