package com.alreria.partyline;

import java.util.Date;

public class receivingFile {
	byte[] fileData;	// file storage, held in memory
	filePacketHeader fileHeader;
	long chunkNeeded; // chunk needed next
	boolean fileFinished;
	Matcher owner; // to send ACKs
	int messageID;
	String fileName;
	Date lastActivity; // time of the last received chunk
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	byte[] packetDeliveryInfo;
	int chunksRequested;
	
	// initialize a receive file based on the header it receives
	public void createWithMessageID(int _messageID, filePacketHeader fh) {
		fileHeader=fh;
		messageID = _messageID;
		lastActivity = new Date();
		// allocate fileData
		// to maximum buffer possible for file
		if (fh.chunkSize < 0 || fh.numChunks < 0
				|| (long) fh.chunkSize * fh.numChunks > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("invalid file header: chunkSize=" + fh.chunkSize + " numChunks=" + fh.numChunks);
		}
		fileData = new byte[(fh.chunkSize * fh.numChunks)];
		
		// allocate needed chunks
		// to maximum size necessary
		// currently one byte per possible chunk
		packetDeliveryInfo = new byte[fh.numChunks];
		fileName = new String(fh.name);

	} 

	boolean addChunk(byte[] data, long chunkID) {
		// ignore packets over when we're done
		if (chunkID >= 0 && chunkID <= fileHeader.numChunks-1) {
			if (fileFinished==false) 
			{
				lastActivity = new Date();
				// calculate file placement
				long filePlace = fileHeader.chunkSize*chunkID; // place in file
				// this assumes our data chunk is always the right chunk size
				long room = fileData.length - filePlace;
				int copyLength = (int) Math.max(0, Math.min(data.length, room));
				for (int i=0;i<copyLength;i++){
					fileData[(int)(filePlace+i)]=data[i];
				}
				
				// mark this chunk received
				packetDeliveryInfo[(int)chunkID]=1;
		
				// ACK this chunk, then check whether every chunk has arrived
				
				ackChunk(chunkID);
				
				for (int x=0;x<fileHeader.numChunks;x++){
				if (packetDeliveryInfo[x]!=1){
					return false;
				}
				}
				
				// file is finished!
				fileFinished=true;

				return true;
			} // if not finished
			else  {
				// dupe chunk
				// we already got this and sent an ack
				// but THEY didn't get the ack
				// so resend our ack anyway!
				
				ackChunk(chunkID);
			}
		}
		
		return false;
	}
	
	// rerequest chunks that haven't arrived yet,
	// stopping once 10 are requested in this call
	
	void requestMissingChunks(){
		// if file is finished, do nothing
				if (fileFinished==false) {
					chunksRequested = 0;
					for (int x=0;x<fileHeader.numChunks;x++){
					if (packetDeliveryInfo[x]!=1){
					rerequestChunk(x);
					chunksRequested ++ ;
					}
				if (chunksRequested>=10)
					return;
					}
				}
	}

	void ackChunk(long whichChunk){
		dataPacketHeader dh=makeHeader(Matcher.filePacketHeaderTypes.FILEACKTYPE);
		dh.chunkNumber=whichChunk;
		byte[] sendData = dataHeaderToBytes(dh);
		owner.sendFileData(sendData);		
	}
	
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	byte[] dataHeaderToBytes(dataPacketHeader dh) {
		int offset=0;
		byte sendData[] = new byte[32]; // 4*8 not including payload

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
return(sendData);
	}
	
	void rerequestChunk(long whichChunk){
		dataPacketHeader dh=makeHeader(Matcher.filePacketHeaderTypes.FILEREREQUESTTYPE);
		dh.chunkNumber=whichChunk;
		byte[] sendData = dataHeaderToBytes(dh);
		owner.sendFileData(sendData);
		
	}
	
	dataPacketHeader makeHeader(Matcher.filePacketHeaderTypes type){
		dataPacketHeader dh = new dataPacketHeader();
		dh.type=type.ordinal();
		dh.signature=0x61F;
		dh.messageID=messageID;
		return(dh);
	}


}
