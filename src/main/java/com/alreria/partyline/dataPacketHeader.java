/*
 * Holds the header fields of one data packet; no behaviour.
 */
package com.alreria.partyline;

public class dataPacketHeader {
	long chunkNumber; //8
	int payloadLength; //4
	int signature;
	int type;
	int messageID;
}
