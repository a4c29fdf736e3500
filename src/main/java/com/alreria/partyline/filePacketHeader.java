/*
 * Holds a file transfer header: 64-byte name, sizes, chunk count.
 */
package com.alreria.partyline;

public class filePacketHeader {
	byte name[] = new byte[64];
	long totalFileSize;
	int chunkSize;
	int numChunks;
}
