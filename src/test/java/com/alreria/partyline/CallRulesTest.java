/*
 * Checks the call layer's rules directly on its objects rather than through the screens: packet
 * encryption against a plain AES reference, file sending from awkward paths, UDP port binding, the
 * five-frame rule for Opus packets, the jitter buffer's state changes, and how the audio threads
 * start and stop. Each test builds a Matcher, audioChannel or AudioHandler on an activity from
 * start(). Tests then set fields such as status, localIsApproved or the Talk's codec and channels
 * directly, so they reach a state without the network handshake.
 */
package com.alreria.partyline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.AudioTrack;

import org.junit.Test;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CallRulesTest extends AppTest {

    /**
     * The packet-type code for Opus audio is this enum's ordinal as a char; the speex test below
     * passes char 0 instead.
     */
    static final char OPUS = (char) Matcher.packetTypeCodes.OPUSAUDIOPACKETTYPE.ordinal();

    /** AES-256-CBC, PKCS#7, zero iv, key zero-padded to 32 bytes: what the stand-in server uses. */
    static byte[] serverAes(byte[] data, byte[] key) throws Exception {
        // Java's PKCS5Padding pads AES to 16-byte blocks the same way PKCS#7 does, and copyOf cuts
        // or zero-pads the key to 32 bytes, so a 4-byte password becomes a 32-byte AES-256 key.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 32), "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    /**
     * The four chained joins give the frame repeated five times, which is the one packet size the
     * audio tests accept.
     */
    static byte[] fiveFrames(byte[] frame) {
        return WirePeer.join(WirePeer.join(WirePeer.join(WirePeer.join(frame, frame), frame), frame), frame);
    }

    @Test
    public void packetsAreEncryptedAsTheServerDoesAndAPacketThatDoesNotDecryptGivesNoData() throws Exception {
        Matcher matcher = new Matcher(start());
        byte[] key = matcher.ourMain.key;
        // Lengths 0 to 33 cross the 16-byte block edges: 0 pads to one block, 16 to two blocks of
        // 32 bytes, and 33 to three blocks of 48.
        for (int n = 0; n <= 33; n++) {
            byte[] data = new byte[n];
            Arrays.fill(data, (byte) n);
            byte[] relayed = matcher.encrypt(data, (char) 3, 0x01020304);
            // The expected relayed form is the id 0x01020304 written low byte first (4, 3, 2, 1),
            // then the type char 3, then the ciphertext, so encrypt puts a 5-byte header before
            // the AES output.
            assertArrayEquals(WirePeer.join(new byte[] {4, 3, 2, 1, 3}, serverAes(data, key)), relayed);
            assertArrayEquals(data, matcher.decrypt(relayed, true).getData());
            // With the relay flag false and id 0, the packet must still decrypt back to the same
            // data.
            assertArrayEquals(data, matcher.decrypt(matcher.encrypt(data, OPUS, 0), false).getData());
        }
        byte[] password = "k3y\0".getBytes();
        // The password ends in a NUL byte, and FBEncryptorAES with a null third argument must give
        // the same bytes as the reference.
        assertArrayEquals(serverAes("ping".getBytes(), password), new FBEncryptorAES().encryptData("ping".getBytes(), password, null));
        // After the one-byte type only 3 bytes remain, which is not a whole AES block, so decrypt
        // must give null data rather than throw.
        assertNull(matcher.decrypt(new byte[] {1, 7, 7, 7}, false).getData());
        // A whole block made with the password rather than the matcher's key must also come back
        // as null data.
        assertNull(matcher.decrypt(WirePeer.join(new byte[] {1}, serverAes("aprv".getBytes(), password)), false).getData());
        // and such a packet is dropped in each state that takes one, not the receive loop
        for (char state = 2; state <= Matcher.matchStatusCodes.STATUSCONNECTED.ordinal(); state++) {
            matcher.status = state;
            byte[] from = new byte[16];
            // Giving each state its own sender address byte means each drop is checked from a
            // separate peer address.
            from[3] = (byte) state;
            matcher.udpSocketDidReceiveData(null, new byte[] {1, 7, 7, 7}, from);
        }
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number, so this counts the live timers
     * started by sending.
     */
    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void aPictureIsSentFromAPathWithASpaceOnOneTimerAndNotAtAllWhenUnreadableOrEmpty() throws Exception {
        Matcher matcher = new Matcher(start());
        File folder = Files.createTempDirectory("my pictures").toFile();
        File picture = new File(folder, "image 1.jpg");
        // 5000 bytes split into 2 chunks means the chunk size is at least 2500 and below 5000.
        Files.write(picture.toPath(), new byte[5000]);
        new File(folder, "empty.jpg").createNewFile();
        long timers = timerThreads(), most = 0;
        matcher.sendFile(picture.getPath());
        // An empty file, a missing file and a directory must each add nothing: the size check
        // below stays at 1.
        for (String unsent : new String[] {"empty.jpg", "gone.jpg", "."})
            matcher.sendFile(new File(folder, unsent).getPath());
        assertEquals(1, matcher.sendingFiles.size());
        sendingFile sending = matcher.sendingFiles.get(0);
        assertEquals("image 1.jpg", new String(sending.fileHeader.name));
        assertEquals(2, sending.fileHeader.numChunks);
        // one timer a tick, each ended once it has run; the most seen, as a GC also ends spent ones
        for (int tick = 0; tick < 10; tick++) {
            Thread.sleep(100);
            most = Math.max(most, timerThreads() - timers);
        }
        // Stopping the transfers ends the timer so it does not tick into later tests.
        matcher.stopFileTransfers();
        // Fewer than 3 means at most two timer threads were ever alive together over the second.
        assertTrue("timer threads: " + most, most < 3);
    }

    @Test
    public void bindToPortTakesThePortAsked() throws Exception {
        int port;
        // A socket opened without a port gets a free one from the system; closing it before
        // bindToPort leaves that port free to ask for.
        try (DatagramSocket free = new DatagramSocket()) {
            port = free.getLocalPort();
        }
        UDPG_Server server = new UDPG_Server();
        assertTrue(server.bindToPort(port, null));
        assertEquals(port, server.socket.getLocalPort());
        server.socket.close();
    }

    @Test
    public void audioPacketsMustHoldExactlyFiveFramesAndTheSenderCountsFramesWhenItCatchesUp() {
        MainActivity activity = start();
        Talk talk = activity.ourMain;
        Matcher matcher = new Matcher(activity);
        // processIncomingAudio feeds talk.inputChannel, so the codec and channel must be set on
        // the Talk before packets arrive.
        talk.ourOpus = new OpusCodec();
        talk.inputChannel = new audioChannel(activity);
        talk.inputChannel.init();
        byte[] frame = talk.ourOpus.encodeChunk(WirePeer.tone());
        byte[] packet = fiveFrames(frame);

        // One byte short, one byte over, and one frame short are each rejected: the frame count
        // stays 0.
        matcher.processIncomingAudio(Arrays.copyOf(packet, packet.length - 1), OPUS);
        matcher.processIncomingAudio(Arrays.copyOf(packet, packet.length + 1), OPUS);
        matcher.processIncomingAudio(Arrays.copyOf(packet, packet.length - frame.length), OPUS);
        assertEquals(0, talk.numOpusFramesInput);
        matcher.processIncomingAudio(packet, OPUS);
        assertEquals(5, talk.numOpusFramesInput);
        // The accepted packet is stored whole, so all of its bytes are waiting in the input
        // buffer.
        assertEquals(packet.length, talk.inputChannel.inputBuffer.available);

        for (int i = 0; i < 30; i++)
            talk.compressedOutputBuffer.storeData(frame);
        // With 30 frames queued, connected status and local approval, sendAudioData can send.
        talk.numOpusFramesCompressed = 30;
        matcher.status = (char) Matcher.matchStatusCodes.STATUSCONNECTED.ordinal();
        matcher.localIsApproved = 1;
        matcher.sendAudioData();
        // Only one packet of five frames is sent, yet the count falls from 30 to 10, so 20 frames
        // leave the buffer in one call.
        assertArrayEquals(packet, matcher.data);
        assertEquals(10, talk.numOpusFramesCompressed);
        assertEquals(10 * frame.length, talk.compressedOutputBuffer.available);
    }

    @Test
    public void jitterBufferWaitsForATenthOfASecondRefillsAfterRunningDryAndDropsFramesWhenTooFull() {
        MainActivity activity = start();
        OpusCodec codec = activity.ourMain.ourOpus = new OpusCodec();
        audioChannel channel = new audioChannel(activity);
        channel.init();
        // 640 zero bytes encode silence, so the frames it gives back can be told apart from the
        // tone frames used later.
        byte[] quiet = fiveFrames(codec.encodeChunk(new byte[640]));
        int filling = audioChannel.bufferStates.STATEFILLING.ordinal();

        channel.storeAudio(quiet, OPUS);
        // Until a tenth of a second of compressed bytes is stored, the channel stays filling and
        // gives 640 bytes of silence per read rather than draining its packets.
        while (channel.inputBuffer.available < audioChannel.MININITIALLATENCY * channel.compressedBytesPerSecond) {
            assertEquals(filling, channel.bufferState);
            assertArrayEquals(new byte[640], channel.getUncompressedAudio(640));
            channel.storeAudio(quiet, OPUS);
        }
        assertEquals(audioChannel.bufferStates.STATEPLAYING.ordinal(), channel.bufferState);
        // Reading at most 100 times drains the channel until it runs dry and goes back to filling,
        // which also sets jitterPenalty to EMPTYPACKETPENALTY.
        for (int i = 0; i < 100 && channel.bufferState != filling; i++)
            channel.getUncompressedAudio(640);
        assertEquals(filling, channel.bufferState);
        assertEquals(audioChannel.EMPTYPACKETPENALTY, channel.jitterPenalty, 0);

        byte[] tone = fiveFrames(codec.encodeChunk(WirePeer.tone()));
        // 30 packets of 5 tone frames is 150 frames, far over the target, so the channel starts
        // out reducing.
        for (int i = 0; i < 30; i++)
            channel.storeAudio(tone, OPUS);
        int played = 0;
        while (WirePeer.peakOf(channel.getUncompressedAudio(640)) > 3000) {
            if (played++ == 0)
                assertEquals(audioChannel.bufferStates.STATEREDUCING.ordinal(), channel.bufferState);
        }
        // The tone ends after more than 100 but fewer than 150 reads, so some frames were dropped
        // while the buffer was too full.
        assertTrue("played " + played + " of 150 frames", played > 100 && played < 150);
    }

    @Test
    public void aShortBufferGivesTheFramesItHoldsAndSpeexFramesAreTaken() {
        MainActivity activity = start();
        OpusCodec codec = activity.ourMain.ourOpus = new OpusCodec();
        audioChannel speex = new audioChannel(activity);
        speex.init();
        // Two speex packets are stored; one getAudio call returns 3200 bytes and leaves exactly
        // one packet's bytes behind.
        byte[] speexPacket = new byte[SoundHeader.COMPRESSEDPACKETSIZE * SoundHeader.FRAMESPERPACKET];
        speex.storeAudio(speexPacket, (char) 0);
        speex.storeAudio(speexPacket, (char) 0);
        assertEquals(3200, speex.getAudio().length);
        assertEquals(speexPacket.length, speex.inputBuffer.available);

        audioChannel channel = new audioChannel(activity);
        channel.init();
        byte[] tone = fiveFrames(codec.encodeChunk(WirePeer.tone()));
        channel.storeAudio(tone, OPUS);
        channel.storeAudio(tone, OPUS);
        // Two tone packets hold 10 frames; taking 7 leaves 3.
        for (int i = 0; i < 7; i++)
            channel.retrieveOneOpusFrame();
        byte[] three = channel.getAudio();
        assertEquals(3 * 640, three.length);
        // The third frame, bytes 1280 to 1920, must still carry the tone, so the short read keeps
        // the frames it holds.
        assertTrue(WirePeer.peakOf(Arrays.copyOfRange(three, 1280, 1920)) > 3000);
    }

    @Test
    public void audioRetriesUnreadyUnitsRestartsAfterGoingToTheBackgroundAndStopsOnlyAfterItsLoops() throws Exception {
        MainActivity activity = start();
        AudioHandler audio = new AudioHandler(activity);
        // the play thread is between taking a block and writing it when audio stops
        activity.ourMain.inputChannel = new audioChannel(activity) {
            @Override
            byte[] getUncompressedAudio(long len) {
                // The play thread waits here until stopAudio clears isRunning, then 50 ms more,
                // and then hands back a block, so the write happens after audio has stopped.
                while (audio.isRunning)
                    LockSupport.parkNanos(1000000);
                LockSupport.parkNanos(50000000);
                return WirePeer.tone();
            }
        };
        Throwable[] died = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // An exception in a background audio thread would not fail the test by itself, so the
        // default handler records it for the check at the end.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died[0] = e);
        try {
            AudioRecord mic = audio.voipAudioUnit;
            AudioTrack track = audio.playbackUnit;
            // loopOnce runs on the microphone and track the handler holds, which stay
            // uninitialized under Robolectric, and it must return without throwing.
            audio.loopOnce();
            assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.getState());
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
            audio.voipAudioUnit.release();
            audio.playbackUnit.release();
            // The old units are released before startAudio so that starting over works from
            // released units.
            audio.startAudio();
            Thread.sleep(300);
            // Going to the background while audio runs must leave it running.
            audio.gotoBackground(true);
            assertTrue(audio.isRunning);
            Thread.sleep(100);
            audio.stopAudio();
            // 200 ms is longer than the 50 ms park above, so the play thread has finished its late
            // write before died is checked.
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertNull(died[0]);
    }
}
