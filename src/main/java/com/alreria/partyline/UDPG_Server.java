/*
 * Sends and receives UDP datagrams through one shared DatagramSocket field, doing the network work
 * in AsyncTasks. Whichever of bindToPort, bind or a send first finds the field null creates the
 * socket, and later calls reuse it, so binding to a chosen port has to come before any send. Peers
 * are passed as a 16-byte array with the port big-endian in bytes 2-3 and the IPv4 address in
 * bytes 4-7. The receive loop builds that array, and the byte-array sendData and the address
 * helpers read it back. close ends the receive loop.
 */
package com.alreria.partyline;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

public class UDPG_Server {
	/**
	 * Called on the receive loop's background thread with a copy of the payload and the shared
	 * outAddr array, which the next packet overwrites.
	 */
	interface UDPDataAction {
		public void perform(byte[] inData, byte[] remoteAddr);
	}

	public DatagramSocket socket;
	private int myPort;
	public static final int SERVERPORT = 0;
	Handler updateConversationHandler;
	ServerSocket listenSocket = null;
	UDPDataAction completionHandler;
	Thread serverThread = null;
	byte[] remoteAddr = new byte[4];
	/**
	 * This instance's receive buffer; datagrams longer than 4196 bytes are truncated.
	 */
	byte[] lMsg = new byte[4196];
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	private AsyncTask<Void, Void, Void> async;
	private AsyncTask<Void, Void, Void> asyncClient; // Name for clients call.
	boolean closeNotDone = true;
	/**
	 * Keeps the receive loop running; close and a receive IOException clear it.
	 */
	private boolean Server_aktiv = true;
	private boolean dataWait = true;
	boolean inSendData;

	byte[] outAddr = new byte[16];

	boolean bindToPort(int port, Error errPtr) {
		boolean r = true;

		myPort = port;

		try {
			DatagramSocket ds = socket;
			if (ds == null) {
				// unbound, so the bind below can take the port
				ds = new DatagramSocket(null);
				socket = ds;
			}
			// Port 0 lets the system choose a free port; any failure, such as the socket already
			// being bound, is only logged and returns false.
			InetSocketAddress theAddress = new InetSocketAddress(myPort);
			ds.bind(theAddress);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("udpgServer", "socket exception on send");
			r = false;
		}
		return r;
	}

	void sendData(final byte[] data, final String host, final int port,
			int timeout, long tag) {
		asyncClient = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// just send a UDP packet
				try {

					DatagramSocket ds = socket;
					if (ds == null) {
						DatagramChannel channel = DatagramChannel.open();
						ds = channel.socket();
						socket = ds;
					}

					InetAddress inA;

					// Name lookup may block, so it happens on the task thread; setBroadcast below
					// allows a broadcast host, and failures are only logged.
					inA = InetAddress.getByName(host);

					DatagramPacket dp = new DatagramPacket(data,
							data.length, inA, port);
					socket.setBroadcast(true);
					socket.send(dp);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("udpgServer", "socket exception on send");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncClient.execute();
		}
	}

	void markDone() {
		inSendData = false;
	}

	void markWorking() {
		inSendData = true;
	}

	boolean working() {
		return inSendData;
	}

	void sendData(final byte[] data, final byte[] send_address, int timeout,
			long tag) {
		// just send a UDP packet; skipped while a previous send is running
		asyncClient = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				markWorking();
				DatagramSocket ds = null;
				boolean shouldDelete = false;
				// this send's own copy: sends run side by side on the pool
				byte[] remoteAddr = new byte[4];
				try {
					ds = socket;
					if (ds == null) {
						DatagramChannel channel = DatagramChannel.open();
						ds = channel.socket();
						socket = ds;
					}

					// the IPv4 address is held in bytes 4-7 of the
					// address structure
					remoteAddr[0] = send_address[4];
					remoteAddr[1] = send_address[5];
					remoteAddr[2] = send_address[6];
					remoteAddr[3] = send_address[7];
					// Example: bytes 2-3 of 0x55,0xF0 give 22000; a zero port is replaced by the
					// same 22000.
					int sPort = portFromAddress(send_address);

					if (sPort < 1) {
						sPort = 22000;
					}
					DatagramPacket dp = new DatagramPacket(data,
							data.length,
							InetAddress.getByAddress(remoteAddr), sPort);
					ds.setBroadcast(true);

					ds.send(dp);
				} catch (Exception e) {
					Log.e("udpgServer",
							"socket exception send 2:"
									+ UDPG_Server.bytesToHex(send_address));
					e.printStackTrace();
				} finally {
					// Cleared in finally so that a failed send does not leave every later send
					// skipped.
					markDone();
					if (ds != null & shouldDelete) {
						ds.close();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		};
		// The flag is set only once a task is running on its thread, so only calls made after that
		// point are dropped.
		if (!working()) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncClient
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				asyncClient.execute();
			}
		}
	}

	void close() {
		// Clearing the flag first stops the loop even when it is not blocked in receive; a socket
		// must exist here, and the next send or bind makes a fresh one.
		Server_aktiv = false;
		socket.close();
		socket = null;
	}

	boolean beginReceiving(Error errPtr) {
		return true;
	}

	public static String hostFromAddress(byte[] rawBytes) {
		// Masking with 0xff keeps bytes above 127 positive: (byte)0xC0 prints as 192, not -64.
		String ipAddress = (rawBytes[4] & 0xff) + "." + (rawBytes[5] & 0xff) + "."
				+ (rawBytes[6] & 0xff) + "." + (rawBytes[7] & 0xff);
		return ipAddress;
	}

	int portFromAddress(byte[] address) {
		// address[2] is sign-extended, so the 0xffff mask is needed: bytes 0x9C,0x40 give -25600 +
		// 64 = -25536, which masks to 40000.
		int port = (address[2] << 8) + (address[3] & 0xff);
		port = port & 0xffff;
		return port;
	}

	// Creates a datagram socket for receiving network messages on
	public void bind(InetSocketAddress serverPort) {

		try {
			DatagramSocket ds = socket;
			if (ds == null) {
				DatagramChannel channel = DatagramChannel.open();
				ds = channel.socket();
				socket = ds;
			}
			// A null address binds to an ephemeral port on a local address; errors, including
			// binding a socket that is already bound, are only logged.
			if (serverPort == null) {
				ds.bind(null);
			} else {
				ds.bind(serverPort);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("udpgServer", "socket exception on send");
		}
	}

	public void runUdpServer(UDPDataAction handler) {
		runUdpServer(socket, handler);
	}

	public void runUdpServer(DatagramSocket inSocketX, UDPDataAction handler) {
		DatagramSocket inSocket;
		// The socket field wins; the passed socket is used only when no socket exists yet.
		if (socket == null) {
			socket = inSocketX;
		}
		inSocket = socket;

		completionHandler = handler;
		updateConversationHandler = new Handler();
		closeNotDone = true;
		async = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				DatagramPacket dp = new DatagramPacket(lMsg, lMsg.length);
				Log.e("UDPG", "Server Thread:" + android.os.Process.myTid());

				Server_aktiv = true;
				DatagramSocket ds = inSocket;
				Log.e("socket", "running in bg");

				while (Server_aktiv) {
					dataWait = true;
					// A socket timeout just retries; any other IOException, including the one that
					// closing the socket causes, ends the loop.
					while ((Server_aktiv) && (dataWait)) {
						try {
							ds.receive(dp);
							dataWait = false;
						} catch (SocketTimeoutException e2) {
							// just repeat loop for another receive
							Log.e("udpg", "socket timeout");
						} catch (IOException e2) {
							e2.printStackTrace();
							dataWait = false;
							Server_aktiv = false;
						}
					}
					if (Server_aktiv) {
						// The copy is needed because lMsg is refilled by the next receive.
						byte[] outD = new byte[dp.getLength()];
						System.arraycopy(dp.getData(), 0, outD, 0,
								dp.getLength());

						if (completionHandler != null & Server_aktiv & dp != null) {
							// Bytes 0 and 1 are fixed at 16 and 2, and the port goes big-endian
							// into bytes 2-3: 22000 gives 85 and 240, the layout that
							// portFromAddress reads.
							Arrays.fill(outAddr, (byte) 0);
							outAddr[0] = 16;
							outAddr[1] = 2;
							int pnum = dp.getPort();
							outAddr[2] = (byte) ((pnum / 256) & 0xff);
							pnum -= (pnum / 256 & 0xff) * 256;
							outAddr[3] = (byte) (pnum & 0xff);

							outAddr[4] = dp.getAddress().getAddress()[0];
							outAddr[5] = dp.getAddress().getAddress()[1];
							outAddr[6] = dp.getAddress().getAddress()[2];
							outAddr[7] = dp.getAddress().getAddress()[3];
							// The handler runs on this background thread, and the next receive
							// waits until it returns.
							completionHandler.perform(outD, outAddr);
						}

						try {
							// The 20 ms pause after each packet caps handling at about 50 packets
							// a second.
							Thread.sleep(20);
						} catch (InterruptedException e2) {
						}
					}
				}
				// The loop closes the socket it read from, and closeNotDone then reports that it
				// has finished.
				if (ds != null) {
					ds.close();
				}
				closeNotDone = false;
				return null;
			}
		};
		// the pool, not the serial queue: the loop runs until the socket closes, and HttpSend's
		// requests and a second socket's loop must run beside it
		async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static String bytesToHex(byte[] bytes) {
		// Each byte becomes two uppercase digits, high nibble first: 0xAB gives 171, 171 >>> 4 =
		// 10 for 'A' and 171 & 0x0F = 11 for 'B'; an empty array gives an empty string.
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
}
