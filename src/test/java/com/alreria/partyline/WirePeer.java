package com.alreria.partyline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The other client, played on the wire: it asks the stand-in's match port for a match the way Matcher does,
 * then talks to the app directly or through the relay with Matcher's packets ([pair ID when relayed][type]
 * [AES with the app's key]), using the app's own FBEncryptorAES and OpusCodec. Every 500 ms it sends its
 * message (`say`), and while `talking` one opus packet of a tone every 100 ms. Picture data it gets goes
 * straight back, so the app's receivingFile gets what its sendingFile sent.
 */
class WirePeer implements AutoCloseable {
    static final int MATCHPORT = 9000;

    final DatagramSocket socket;
    final InetAddress host;
    final byte[] key;
    final byte[] request;
    final boolean viaRelay;
    final FBEncryptorAES aes = new FBEncryptorAES();
    final OpusCodec codec = new OpusCodec();
    final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    volatile InetSocketAddress to;
    volatile int pairID;
    volatile boolean started, talking;
    volatile String say = "ackr";
    int packets, peak;

    WirePeer(byte[] key, long userID, String name, boolean viaRelay) throws IOException {
        this(key, userID, 0, name, viaRelay);
    }

    /** A peer that asks for the one person friendID (a friend or picked call), as that person asks for it. */
    WirePeer(byte[] key, long userID, long friendID, String name, boolean viaRelay) throws IOException {
        this.key = key;
        this.viaRelay = viaRelay;
        host = InetAddress.getByName(System.getProperty("partyline.host", "127.0.0.1"));
        socket = new DatagramSocket(0, host);
        ByteBuffer info = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        info.putInt(1567).putLong(userID).putLong(friendID).putShort((short) 2000).putInt(3).putInt(25);
        info.put(new byte[] {0, 1, 0, 18, (byte) 255, 0});
        request = join(info.array(), (name + "|").getBytes(StandardCharsets.UTF_8));
        new Thread(this::receive).start();
        new Thread(this::send).start();
    }

    static byte[] join(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** 20 ms of a 400 Hz tone, 16-bit little-endian. */
    static byte[] tone() {
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short s = (short) (8000 * Math.sin(Math.PI * i / 20));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    static int peakOf(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2)
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        return peak;
    }

    synchronized void listen() {
        packets = 0;
        peak = 0;
    }

    synchronized int packets() {
        return packets;
    }

    synchronized int peak() {
        return peak;
    }

    void post(int type, byte[] payload, InetSocketAddress where) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (viaRelay && pairID > 0)
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(pairID).array());
        out.write(type);
        out.write(aes.encryptData(payload, key, null));
        socket.send(new DatagramPacket(out.toByteArray(), out.size(), where));
    }

    void send() {
        byte[] frame = codec.encodeChunk(tone());
        byte[] packet = join(join(join(join(frame, frame), frame), frame), frame);
        try {
            for (int tick = 0; !socket.isClosed(); tick++) {
                if (pairID == 0)
                    post(1, request, new InetSocketAddress(host, MATCHPORT));
                else if (started) {
                    if (tick % 5 == 0)
                        post(1, say.getBytes(StandardCharsets.UTF_8), to);
                    if (talking)
                        post(4, packet, to);
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    void receive() {
        byte[] buf = new byte[8192];
        while (!socket.isClosed()) {
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(dp);
                take(Arrays.copyOf(buf, dp.getLength()), (InetSocketAddress) dp.getSocketAddress());
            } catch (IOException e) {
                return;
            } catch (Exception e) {
                // a packet that doesn't decrypt is dropped
            }
        }
    }

    void take(byte[] p, InetSocketAddress from) throws Exception {
        if (from.getPort() == MATCHPORT) {
            if (pairID == 0)
                paired(aes.decryptData(Arrays.copyOfRange(p, 1, p.length), key, null));
            return;
        }
        if (viaRelay && !from.equals(to))
            return;
        // it answers once the app has pinged it, from the second socket Matcher makes on the UI thread:
        // an ackr that came before that socket would leave Matcher sending from the wrong one
        started = true;
        int off = viaRelay ? 4 : 0;
        if (p[off] == 3) {
            socket.send(new DatagramPacket(p, p.length, to));
            return;
        }
        byte[] data = aes.decryptData(Arrays.copyOfRange(p, off + 1, p.length), key, null);
        if (p[off] == 1)
            heard.add(new String(data, StandardCharsets.UTF_8));
        if (p[off] == 4) {
            int loudest = 0;
            for (int i = 0; i < data.length; i += (data[i] & 0xff) + 1)
                loudest = Math.max(loudest, peakOf(codec.decodeChunk(Arrays.copyOfRange(data, i, i + (data[i] & 0xff) + 1))));
            synchronized (this) {
                packets++;
                peak = Math.max(peak, loudest);
            }
        }
    }

    /** The pairing reply: [16-byte prefix past 112 bytes][app address][app matchInfo][relay port][pair ID]password|... */
    void paired(byte[] data) throws IOException {
        int off = data.length > 112 ? 16 : 0;
        int port = ((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff);
        ByteBuffer b = ByteBuffer.wrap(data, off + 52, 10).order(ByteOrder.LITTLE_ENDIAN);
        int relayPort = b.getShort() & 0xffff;
        int id = (int) b.getLong();
        String password = new String(data, off + 62, data.length - off - 62, StandardCharsets.UTF_8).split("\\|")[0];
        if (viaRelay)
            to = new InetSocketAddress(host, relayPort);
        else
            to = new InetSocketAddress(InetAddress.getByAddress(Arrays.copyOfRange(data, off + 4, off + 8)), port);
        pairID = id;
        if (viaRelay)
            post(2, (password + "\0").getBytes(StandardCharsets.UTF_8), to);
    }

    @Override
    public void close() {
        socket.close();
    }
}
