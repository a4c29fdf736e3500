/*
 * Runs one voice-chat match session over UDP, from finding a partner, through the live
 * conversation, to teardown. startMatch tells the server the user is busy, encodes a matchInfo
 * record plus name and message, opens a UDP socket and starts doPing on a one-second timer. doPing
 * and udpSocketDidReceiveData share the char field status, which holds a matchStatusCodes ordinal.
 * doPing sends the packet each state needs, and incoming packets move the state from match
 * request, through direct connection attempts or the relay fallback, to connected. Once connected,
 * processData routes audio, control words and file chunks, all framed by encrypt and decrypt, and
 * remove, disconnect and disconnectNoAd each end in shutDown.
 */
package com.alreria.partyline;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class Matcher
{
    MainActivity activity;
    Talk ourMain;
    /**
     * Holds a matchStatusCodes ordinal cast to char; udpSocketDidReceiveData uses it as an index
     * into matchStatusCodeValues, so it must stay within 0 to 7.
     */
    char status;
    AlertDialog ourAlert;
    /**
     * Created in startMatch to reach the match server; when a remote "ackr" arrives on it, it is
     * handed over to remoteSocket and this field becomes null.
     */
    public UDPG_Server udpSocket;
    int thisServerPort;
    public String thisServerHost;
    
    /**
     * While false, doPing sends on every tick; while true, it sends only on every PINGINTERVAL-th
     * tick.
     */
    boolean connectedToServer;
	int pingCounter;
    Timer pingTimer;

    /**
     * Timeouts are counted in doPing ticks of about one second each: 180 ticks for a random match
     * and 300 for a friend match.
     */
    int MAXMATCHTIME=180;
    int MAXFRIENDMATCHTIME=5 * 60;
    int PINGINTERVAL=3;
    /**
     * Reloaded by startRelay and by every packet received once connected; ten ticks without
     * traffic then lead doPing to shutDown.
     */
    int CONNECTIONTIMEOUT=10;
    /**
     * Ticks allowed for the direct connection after a match reply before doPing falls back to
     * startRelay.
     */
    int REMOTETRYTIMEOUT = 4;
    /**
     * Decremented once per doPing tick; at zero, doPing either switches to the relay or shuts
     * down, depending on status.
     */
    int matchTimeout;
    int nextMessageID;

    /**
     * Cached values() arrays turn the int ordinals carried in status and in file headers back into
     * enum constants for switch statements.
     */
    final static  matchStatusCodes[] matchStatusCodeValues = matchStatusCodes.values();
    final static  filePacketHeaderTypes[] filePacketHeaderTypeValues = filePacketHeaderTypes.values();

    int MATCHAPPROVALTIME=30;
    /**
     * After startMatch, holds the 36-byte encoded matchInfo followed by the bytes of
     * "name|message"; it is sent to the server on STATUSMATCH ticks.
     */
    public byte[] matchData;

    /**
     * Byte length of the encoded matchInfo: 4 signature + 8 userID + 8 friendID + 2 birthYear + 4
     * rating + 4 age + six single bytes = 36.
     */
    int MATCHINFOSIZE=36;
    
    /**
     * Raw address of the first sender heard in STATUSMATCH; the remote-connect states drop packets
     * from it so server traffic is not taken for the peer. Null and empty both mean not yet known.
     */
    public byte[] serverAddress;
    
    /**
     * Destination for peer or relay packets; null or empty means not learned yet. startRelay
     * clears it so that relay-init packets first go to the server at matchPort.
     */
    public byte[] remoteAddress;
    public UDPG_Server remoteSocket;
    boolean muted;
    long matchUserID;
    long matchPairID;
    /**
     * 0 means undecided, a positive value approved and a negative value declined; doPing turns
     * these into "ackr", "aprv" (or the pending message) and "decl".
     */
    byte localIsApproved;
    byte remoteIsApproved;
    String currentMessage;
    String matchedMessage;
    String matchedName;
    boolean isPickedMatch;

    /**
     * Peer address copied from the match reply, in the same layout that hostFromAddress and
     * portFromAddress read.
     */
    byte[] matchedAddress=new byte[16];
    byte[] matchPairIDBytes=new byte[8];

    short matchPort;
    /**
     * First '|'-separated field of the match reply plus a trailing zero byte; it is the key for
     * AUDIOPACKETTYPE packets and the payload of relay-init packets.
     */
    public byte[] matchedPassword;

    matchInfo matchedInfo;
    
    boolean conversationEnded;
    boolean conversationStarted;

    boolean friendToFriendMatch;
    List<receivingFile> receivingFiles;
    List<sendingFile> sendingFiles;

    byte[] data;
    Timer PingTimer;

    /**
     * matchInfoToData encodes these fields little-endian in declaration order; the char fields are
     * written as single bytes, so only their low 8 bits travel.
     */
    class matchInfo
    {
        int signature;
        long userID;
        long friendID;

        short birthYear;
        int rating;
        int age;
        char gender;
        boolean unlimited;
        char matchType;
        char ageStart,ageEnd;
        char genderMode;
    }

    /**
     * Session states; status stores the ordinal and matchStatusCodeValues maps it back.
     */
    enum matchStatusCodes
    {
        STATUSDISCONNECTED,//0
        STATUSNOMATCH,
        STATUSMATCH,
        STATUSREMOTECONNECT,
        STATUSREMOTECONNECTACK,
        STATUSCONNECTED,
        STATUSRELAYCONNECT,
        STATUSRELAYCONNECTED//7
    };

    /**
     * The ordinal is the type byte that encrypt writes after the optional 4-byte match ID and
     * decrypt reads back, so both peers must share this order.
     */
    enum packetTypeCodes
    {AUDIOPACKETTYPE,INFOPACKETTYPE,RELAYINITPACKETTYPE,DATAPACKETTYPE,OPUSAUDIOPACKETTYPE};
    
    static int DEFAULTFILECHUNKSIZE=4096;
    boolean TESTMODE=false;
    
    /**
     * The ordinal is carried in the type field of a file packet header; processDataPacket drops
     * values outside this range.
     */
    enum filePacketHeaderTypes
    {
        FILEHEADERTYPE,
        FILEDATATYPE,
        FILEACKTYPE,
        FILEREREQUESTTYPE
    };

    /**
     * Set true by the teardown methods; shutDown resets it to false only when login.isAvailable.
     */
    public boolean noMessageFlag=false;

    FBEncryptorAES encryptor;
    boolean usesFriendCredits;
    int CONVERSATIONMINUTES=5;
    int MESSAGESENDTIMES=5;
    int COUNTFORREVIEW=5;
    int messageSendCount;
    Timer soundTimer;

    /**
     * Registers itself as ourMain.ourMatcher, so activity.ourMain must already exist when this
     * runs.
     */
    public Matcher(MainActivity sentActivity)
    {
        activity =sentActivity;
        ourMain=activity.ourMain;
        ourMain.ourMatcher=this;
        encryptor=new FBEncryptorAES();
    }

    /**
     * Builds and starts a match request and returns true in every path. A friendMatchID above zero
     * marks a friend match, with matchType 1 when friend credits are used and 2 otherwise, and
     * selects the 300-tick timeout instead of 180.
     */
    boolean startMatch(String name,String message,char genderMode,char ageStart, char ageEnd,long friendMatchID,boolean useFriendCredits)
    {
        ourMain.addToLog("matcher startMatch");
        ourMain.useSpeex=true;
        // Creating the input channel here when it is missing gives audio received after connecting
        // somewhere to be stored.
        if(this.ourMain.inputChannel==null)
        {
            ourMain.inputChannel=new audioChannel(activity);
            ourMain.inputChannel.init();
        }

        // Tells the server through an HTTP request that this user is busy; shutDown later sends
        // isBusy 0.
        if(ourMain.login.isAvailable)
        {
            Map<String,String> items = new HashMap<String,String>();
            items.put("userID",""+ourMain.login.userID);
            items.put("isBusy","1");
            HttpSend ourRequest=new HttpSend(ourMain);
            ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERCHANGEBUSY.ordinal(),items,0,null);
        }
        matchInfo mi=new matchInfo();

        // Set before the socket starts so that the first packet received is parsed as a match
        // reply.
        status=(char) matchStatusCodes.STATUSMATCH.ordinal();


        // processDataPacket requires this same 1567 value in the signature of incoming file packet
        // headers.
        mi.signature=1567;
        if(friendMatchID>0)
        {
            friendToFriendMatch=true;
            mi.friendID=friendMatchID;
            if(useFriendCredits)
                mi.matchType=1;
            else
                mi.matchType=2;
        }

        thisServerHost=ourMain.host;
        thisServerPort=ourMain.startPort;
        mi.userID=ourMain.login.userID;
        mi.birthYear=ourMain.login.birthYear;
        mi.rating=ourMain.login.rating;
        mi.age=ourMain.currentYear - ourMain.login.birthYear;
        if(ourMain.login.gender)
        {
            mi.gender='\1';
        }
        else
        {
            mi.gender='\0';
        }
        mi.unlimited=true;

     
        mi.ageStart=18;
        mi.ageEnd=255;
        mi.genderMode=genderMode;
        
        matchData=matchInfoToData(mi);
        usesFriendCredits=useFriendCredits;

        // The server gets the 36 matchInfo bytes directly followed by name and message joined by
        // '|', encoded with the platform default charset.
        String combinedString=name+"|"+message;
        byte[] stringData=combinedString.getBytes();
        byte[] c = new byte[matchData.length+stringData.length];
        System.arraycopy(matchData, 0, c, 0, matchData.length);
        System.arraycopy(stringData, 0, c, matchData.length, stringData.length);
        matchData=c;

        // bind(null) leaves the local port to the system; TESTMODE binds to the server host and
        // port instead.
        udpSocket=new UDPG_Server();
        if(!TESTMODE)
        {
            udpSocket.bind(null);
            
        }
        else
        {
            InetSocketAddress serverPort=new InetSocketAddress(thisServerHost,thisServerPort);

            udpSocket.bind(serverPort);
        }
        // A separate DatagramSocket is handed to runUdpServer; if creating it fails, null is
        // passed instead.
        DatagramSocket uds = null;
        try
        {
            uds = new DatagramSocket();
        }
        catch (SocketException e)
        {
            Log.e("socket","socket error");
        }
        final Matcher matcher = this;
        // The callback reads the udpSocket field each time a packet arrives, so the sock argument
        // reflects any later handover of that field.
        this.udpSocket.runUdpServer(uds,new UDPG_Server.UDPDataAction() {
            @Override
            public void perform(byte[] data, byte[] address) {
                matcher.udpSocketDidReceiveData(udpSocket, data, address);
            }
        });

        if(friendMatchID<1)
        {
            this.matchTimeout=MAXMATCHTIME;
        }
        else
        {
            this.matchTimeout=MAXFRIENDMATCHTIME;
        }

        // TESTMODE skips the handshake: the state is connected at once, both sides are approved,
        // and packets go out on the same socket.
        if(TESTMODE)
        {
            this.status=(char) matchStatusCodes.STATUSCONNECTED.ordinal();
            this.remoteSocket=this.udpSocket;

            this.matchedName="Test";
            this.matchedPassword="test".getBytes();
            this.matchedMessage="test";
            this.localIsApproved=1;
            this.remoteIsApproved=1;

        }
        else
        {
            // One ping goes out immediately, then PingTimer repeats doPing every second on its own
            // thread.
            doPing();
            this.PingTimer=new Timer();
            this.PingTimer.scheduleAtFixedRate(new TimerTask()
            {
                public void run()
                {
                    doPing();
                }
            },1000,1000);
        }

        // These lists are created after the first doPing; checkFileTransfers skips null lists, so
        // that early call does nothing with them.
        receivingFiles=new ArrayList<receivingFile>();
        sendingFiles=new ArrayList<sendingFile>();

        return true;
    }

    /**
     * Runs one tick of the session. It expires stale file transfers, then either handles an
     * expired matchTimeout or counts it down and sends whatever packet the current status needs.
     * Besides the timer, disconnect and disconnectNoAd each call it once directly to push out a
     * final "decl".
     */
    void doPing()
    {
        checkFileTransfers();
        // On timeout in the two remote-connect states the direct attempt has failed, so startRelay
        // is tried; in any other state the session ends.
        if(matchTimeout<1)
        {
            if((status==(char) matchStatusCodes.STATUSREMOTECONNECT.ordinal())
                    ||(status==(char) matchStatusCodes.STATUSREMOTECONNECTACK.ordinal()))
            {
                ourMain.addToLog("remote timed out - try relay");
                startRelay();
            }
            else
            {
                ourMain.addToLog("connection time out");

                shutDown();
                // Written after shutDown, which sets STATUSDISCONNECTED, so the state left behind
                // is STATUSNOMATCH.
                status=(char) matchStatusCodes.STATUSNOMATCH.ordinal();
            }
        }		else
        {
            if(matchTimeout>0)			matchTimeout--;
            // Sends on every tick until connectedToServer is true, then only when the
            // pre-incremented pingCounter is a multiple of PINGINTERVAL, e.g. counts 3, 6 and 9
            // with an interval of 3.
            if((!connectedToServer)||((++pingCounter% PINGINTERVAL)<1))
            {
                byte[] b=null;

                if(status==(char) matchStatusCodes.STATUSMATCH.ordinal())
                {
                    if(currentMessage==null)
                        currentMessage="";
                    // A currentMessage of "decl", set by the teardown methods, is sent instead of
                    // matchData, so the decline reaches the server while still in the
                    // match-request state; an empty message becomes "ping".
                    String message;
                    // Until the server answers, keep sending the match request itself
                    if(connectedToServer || currentMessage.matches("decl"))
                    {
                        if(currentMessage.length()<1)
                            message="ping";
                        else
                            message=currentMessage;

                        b=message.getBytes();
                    }
                    else
                    {
                        b=matchData;
                    }

                    // Until the first reply records serverAddress, packets go to the configured
                    // host and port; afterwards they go to the exact address that replied.
                    if(serverAddress==null)
                    {
                        if(udpSocket!=null)
                        {
                            udpSocket.sendData(encrypt(b, (char) packetTypeCodes.INFOPACKETTYPE.ordinal(), 0), thisServerHost, thisServerPort, -1, 0);
                        }
                    }
                    else if(serverAddress.length<1)
                    {
                        if(udpSocket!=null)
                        {
                            udpSocket.sendData(encrypt(b, (char) packetTypeCodes.INFOPACKETTYPE.ordinal(), 0), thisServerHost, thisServerPort, -1, 0);
                        }
                    }
                    else
                    {
                        if(udpSocket!=null)
                        {
                            udpSocket.sendData(encrypt(b, (char) packetTypeCodes.INFOPACKETTYPE.ordinal(), 0), serverAddress, -1, 0);
                        }
                    }
                }
                // In the hole-punch phase, "ping" goes from remoteSocket to the address the server
                // reported for the peer. remoteSocket is created later on the UI thread; until it
                // exists the send throws, the catch swallows the exception, and the next tick
                // retries.
                if(status==(char) matchStatusCodes.STATUSREMOTECONNECT.ordinal())
                {
                    String message="ping";

                    ourMain.addToLog("sending connect ping to: "+hostFromAddress(matchedAddress)+" port: " + portFromAddress(matchedAddress));
                    try {
                        b= message.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try
                    {

                        if(b!=null & (remoteSocket!=null & matchedAddress!=null))
                        {

                        }
                        remoteSocket.sendData(encrypt(b, (char) packetTypeCodes.INFOPACKETTYPE.ordinal(), 0), matchedAddress, -1, 0);
                    }
                    catch (Exception e)
                    {

                    }

                }
                // Having heard from the peer, this state sends "ackr" from both sockets, so it
                // reaches the peer over whichever socket's path got through.
                if(status==(char) matchStatusCodes.STATUSREMOTECONNECTACK.ordinal())
                {
                    try {
                        b= "ackr".getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if(remoteAddress!=null)
                    {
                        ourMain.addToLog("sending ack ping to address: "+hostFromAddress(remoteAddress)+" port: " + portFromAddress(remoteAddress));							byte[] encData=encrypt(b, (char) packetTypeCodes.INFOPACKETTYPE.ordinal(), 0);
                        if(remoteSocket!=null)
                        {
                            remoteSocket.sendData(encData, remoteAddress, -1, 0);
                        }						if(udpSocket!=null)
                        {
                            udpSocket.sendData(encData, remoteAddress, -1, 0);
                        }
                    }
                }
                // Every tick resends "opus" and then the approval word, so a lost packet is made
                // up for on the next tick.
                if(status==(char) matchStatusCodes.STATUSCONNECTED.ordinal())
                {
                    String message;
                    if(localIsApproved==0)
                        message="ackr";
                    else if(localIsApproved>0)
                    {
                        if(currentMessage.length()<1)
                            message="aprv";
                        else
                            message=currentMessage;
                    }
                    else
                    {
                        message="decl";
                    }

                    try {
                        b= message.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if(remoteAddress!=null)
                    {
                        // On receipt, "opus" makes the peer's processData turn off useSpeex.
                        try {
                            if(remoteSocket!=null)
                                remoteSocket.sendData(encrypt("opus".getBytes("UTF-8"), (char) packetTypeCodes.INFOPACKETTYPE.ordinal(), 0), remoteAddress, -1, 0);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if(remoteSocket!=null) {
                            remoteSocket.sendData(encrypt(b, (char) packetTypeCodes.INFOPACKETTYPE.ordinal(), 0), remoteAddress, -1, 0);

                        }                    }
                }

                // Relay registration sends matchedPassword as a RELAYINITPACKETTYPE packet
                // prefixed with the low 32 bits of matchPairID. Because startRelay clears
                // remoteAddress, sends go to the server host at matchPort until a packet comes
                // back and its sender becomes remoteAddress.
                if(status==(char) matchStatusCodes.STATUSRELAYCONNECT.ordinal())
                {
                    ourMain.addToLog("sending relay init");

                    if(remoteAddress!=null)
                    {
                        if(remoteSocket!=null)
                        {
                            remoteSocket.sendData(encrypt(matchedPassword, (char) packetTypeCodes.RELAYINITPACKETTYPE.ordinal(), (int)matchPairID), remoteAddress, -1, 0);
                        }
                        Log.e("match relay","mR to:"+bytesToHex(remoteAddress));
                    }
                    else
                    {
                        if(remoteSocket!=null)
                        {
                            remoteSocket.sendData(encrypt(matchedPassword, (char) packetTypeCodes.RELAYINITPACKETTYPE.ordinal(), (int)matchPairID), thisServerHost, matchPort, -1, 0);
                        }
                        Log.e("match relay","mR to:"+thisServerHost+":"+matchPort + " mp:"+matchPairID);
                    }
                }
                // Relay keep-alive; without a learned remoteAddress it targets thisServerPort
                // rather than matchPort.
                if(status==(char) matchStatusCodes.STATUSRELAYCONNECTED.ordinal())
                {
                    String message;

                    if(currentMessage==null)
                        message="ping";
                    else
                        message=currentMessage;

                    try {
                        b= message.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if(remoteAddress!=null)
                    {
                        try {
                            if(remoteSocket!=null)
                                remoteSocket.sendData(encrypt("opus".getBytes("UTF-8"), (char) packetTypeCodes.INFOPACKETTYPE.ordinal(), (int)matchPairID), remoteAddress, -1, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try
                        {
                            if(remoteSocket!=null)
                                remoteSocket.sendData(encrypt(b, (char) packetTypeCodes.INFOPACKETTYPE.ordinal(), (int)matchPairID), remoteAddress, -1, 0);
                        } catch (Exception e)
                        {

                        }
                    }
                    else
                    {
                        try {
                            if(remoteSocket!=null)
                                remoteSocket.sendData(encrypt("opus".getBytes("UTF-8"), (char) packetTypeCodes.INFOPACKETTYPE.ordinal(), (int)matchPairID), thisServerHost, thisServerPort, -1, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            if(remoteSocket!=null)
                                remoteSocket.sendData(encrypt(b, (char) packetTypeCodes.INFOPACKETTYPE.ordinal(), (int)matchPairID), thisServerHost, thisServerPort, -1, 0);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point for every datagram received on either socket through its runUdpServer callback;
     * sock names the socket that received it. Empty packets are dropped, and so are packets in
     * STATUSDISCONNECTED or STATUSNOMATCH, since those states match no case.
     */
    void udpSocketDidReceiveData(UDPG_Server sock,byte[] sentdata,byte[] address)
    {
       char packetType;

        if((sentdata == null)||(sentdata.length<1))
            return;

        switch (matchStatusCodeValues[this.status])
        {
            case STATUSMATCH:
                // a copy: UDPG_Server reuses the address array for every packet it receives
                if((serverAddress == null)||(serverAddress.length<1))
                    serverAddress=address.clone();
                PacketData packet=decrypt(sentdata, false);
                packetType=packet.getPacketType();
                byte[] data = packet.getData();
                // A match reply must hold at least address.length + 36 matchInfo + 2 port + 4
                // bytes, e.g. 58 bytes for a 16-byte address; shorter packets leave the state
                // unchanged.
                int offset=0;            if(data!=null && data.length>=(address.length+MATCHINFOSIZE+2+4))
                {
                    ourMain.setUpAudio();
                    ourMain.addToLog("got match");
                    SendNoticeOfConnect();
                    // Replies longer than 112 bytes carry 16 leading bytes that are skipped before
                    // the peer address.
                    if(data.length > 112)
                        offset+=16;
		
                    // Layout from here: 16-byte peer address, 36-byte matchInfo, 2-byte port,
                    // 8-byte pair ID, then the "password|name|message" text.
                    System.arraycopy(data, offset, matchedAddress,0,16);
		
                    offset+=16;

                    byte[] matchInfoData=new byte[MATCHINFOSIZE];
                    System.arraycopy(data, offset, matchInfoData,0,MATCHINFOSIZE);

                    matchedInfo=matchInfoFromData(matchInfoData);
		
                    offset+=MATCHINFOSIZE;

                    // The port is little-endian, e.g. bytes 0x39 then 0x30 give 0x3039 = 12345.
                    matchPort=(short)((data[offset++] & 0xFF)
                            + ((data[offset++] & 0xFF) << 8));
		
                    // the pair ID is read from the same 8 bytes that were copied into matchPairIDBytes
                    System.arraycopy(data, offset, matchPairIDBytes,0,8);
		
		
                    // Bytes from the fourth onward are widened to long before shifting, so their
                    // bits are kept instead of wrapping in int arithmetic.
                    matchPairID=(data[offset++] & 0xFF)
                            + ((data[offset++] & 0xFF) << 8)
                            + ((data[offset++] & 0xFF) << 16)
                            + ((long)(data[offset++] & 0xFF) << 24)
                            + ((long)(data[offset++] & 0xFF) << 32)
                            + ((long)(data[offset++] & 0xFF) << 40)
                            + ((long)(data[offset++] & 0xFF) << 48)
                            + ((long)(data[offset++] & 0xFF) << 56);
		
                    byte [] textData=new byte[data.length-offset];
                    System.arraycopy(data, offset, textData,0,data.length-offset);
                    String text=null;
                    try {
                        text= new String(textData, "UTF-8");
                    } catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    // For example, the text "k9|Ann|hi" gives matchedPassword bytes k, 9, 0,
                    // matchedName "Ann" and matchedMessage "hi"; absent fields become empty
                    // strings.
                    String[] items=text.split("\\|");
		
                    if(items.length>0)
                    {
                        matchedPassword=new byte[items[0].getBytes().length+1];
                        System.arraycopy(items[0].getBytes(), 0, matchedPassword,0,items[0].getBytes().length);
                        matchedPassword[items[0].getBytes().length]=0;
                    }
                    else
                    {
                        matchedPassword=new byte[1];
                    }
                    if(items.length>=2)
                    {
                        matchedName=items[1];
                    }
                    else
                    {
                        matchedName="";
                    }
                    if(items.length>=3)
                    {
                        matchedMessage=items[2];
                    }
                    else
                    {
                        matchedMessage="";
                    }

                    // Leaves REMOTETRYTIMEOUT ticks for the direct connection before doPing falls
                    // back to startRelay.
                    matchTimeout=REMOTETRYTIMEOUT;

                    connectedToServer=false;

                    // The state changes before remoteSocket exists; the new socket is bound and
                    // its receive loop started later on the UI thread, and its packets come back
                    // here tagged with remoteSocket.
                    status=(char) matchStatusCodes.STATUSREMOTECONNECT.ordinal();
                    final Matcher matcher=this;
                    activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("matcher", "udpg server Thread:" + android.os.Process.myTid());
                                remoteSocket=new UDPG_Server();
                                remoteSocket.bind(null);
                                remoteSocket.runUdpServer(new UDPG_Server.UDPDataAction() {
                                    @Override
                                    public void perform(byte[] data, byte[] address) {
                                        matcher.udpSocketDidReceiveData(remoteSocket, data, address);
                                    }
                                });
                            }
                        });


                }			break;
            // Packets from the server address are ignored here. The first packet from anyone else
            // fixes remoteAddress, and later packets in this state are ignored because
            // remoteAddress is no longer empty.
            case STATUSREMOTECONNECT:
                if(Arrays.equals(address, serverAddress))
                    return;
                if(remoteAddress==null)
                    remoteAddress=new byte[0];
                if(remoteAddress.length<1)
                {
                    ourMain.addToLog("got remote address");

                    ourMain.addToLog("remote address: "+hostFromAddress(address)+" port: " + portFromAddress(address));
			
                    remoteAddress=address.clone();

			packet=decrypt(sentdata, false);			packetType=packet.getPacketType();
                    data = packet.getData();
			if(data!=null && data.length>0)
			{
				String message=null;
				try {
					message = new String(data,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
                        // "ackr" means the peer has already heard us, so the connection is up on
                        // whichever socket received it. Any other content, such as the peer's
                        // "ping", moves to STATUSREMOTECONNECTACK so that doPing starts sending
                        // "ackr".
                        if(message.matches("ackr"))
				{
					
					// When the ack came in on udpSocket, that socket becomes remoteSocket and
					// udpSocket is nulled; when it came in on remoteSocket, the sockets stay as
					// they are.
					ourMain.addToLog("got remote ack");							if(sock.equals(udpSocket))
					{
						ourMain.addToLog("got on orig socket");
						// the socket replaced here is closed, or its receive loop would never end
						if(remoteSocket!=null)
							remoteSocket.close();
						remoteSocket=udpSocket;
						
						udpSocket=null;					}
					else if(sock.equals(remoteSocket))					{
						ourMain.addToLog("got on remote socket");					}
					
						
						status=(char) matchStatusCodes.STATUSCONNECTED.ordinal();
					matchTimeout=CONNECTIONTIMEOUT;				}
				else
				{
					status=(char) matchStatusCodes.STATUSREMOTECONNECTACK.ordinal();				}
			}
				}
			break;
		// Applies the same server filter as the previous state, but only an "ackr" advances it.
		// The socket the ack did not arrive on is closed, and the receiving one ends up as
		// remoteSocket.
		case STATUSREMOTECONNECTACK:
            if(Arrays.equals(address, serverAddress))
                 return;

                ourMain.addToLog("got ack from address: "+hostFromAddress(address)+" port: " + portFromAddress(address));
			packet=decrypt(sentdata, false);			packetType=packet.getPacketType();
                data = packet.getData();
			if(data!=null && data.length>0)
			{
				String message=null;
				try {
					message = new String(data,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
                if(message.matches("ackr"))
				{
						ourMain.addToLog("got remote ack2");		
                    if(sock.equals(udpSocket))
                    {
                        ourMain.addToLog("got on orig socket");
                        if(remoteSocket!=null)
                            remoteSocket.close();
                        remoteSocket=udpSocket;

                        udpSocket=null;					}
                    else if(sock.equals(remoteSocket))
                    {
                        ourMain.addToLog("got on remote socket");
                        if(udpSocket!=null)
                            udpSocket.close();
                        udpSocket=null;				}

                        status=(char) matchStatusCodes.STATUSCONNECTED.ordinal();
                    matchTimeout=CONNECTIONTIMEOUT;
                }
			}
			break;
		// Any packet here shows the link is alive, so matchTimeout is reloaded. The first packet
		// in STATUSRELAYCONNECT promotes the state, and the relay branch below then handles that
		// same packet.
		case STATUSCONNECTED:
		case STATUSRELAYCONNECT:
		// In the relay states remoteAddress is null after startRelay, so the first sender heard
		// becomes the destination for later sends.
		case STATUSRELAYCONNECTED:			if(remoteAddress==null)
			{				remoteAddress=address.clone();
			}

			this.matchTimeout=CONNECTIONTIMEOUT;			if(this.status==(char) matchStatusCodes.STATUSRELAYCONNECT.ordinal())
			{
				ourMain.addToLog("relay connected");
				this.status=(char) matchStatusCodes.STATUSRELAYCONNECTED.ordinal();
			}

            if(status==(char) matchStatusCodes.STATUSCONNECTED.ordinal())
			{
				packet=decrypt(sentdata, false);	
                data = packet.getData();
				Log.e("socket","did decrypt data:" + (data==null ? "none" : bytesToHex(data)));
				packetType=packet.getPacketType();		
				processData(data,packetType);
			}
			
            // Relay packets start with the 4-byte match ID, so decrypt skips it; direct packets in
            // the branch above carry none.
            if(status==(char) matchStatusCodes.STATUSRELAYCONNECTED.ordinal())
			{
				packet=decrypt(sentdata, true);		
				packetType=packet.getPacketType();	
				data = packet.getData();
				processData(data,packetType);
			}		
			break;
		}
	}
	
    /**
     * Routes decrypted payloads by type. Audio is played only once the local user has approved and
     * audio is running, DATAPACKETTYPE goes to the file-transfer code, and anything else is read
     * as a UTF-8 control word; unknown words are ignored.
     */
    void processData(byte[] data,char packetType)
    {
        if((data == null)||(data.length<1))
            return;
        if((packetType==(char) packetTypeCodes.AUDIOPACKETTYPE.ordinal())||(packetType==(char) packetTypeCodes.OPUSAUDIOPACKETTYPE.ordinal()))
        {
            if(localIsApproved>0)
            {
                if(ourMain.ourAudio.isRunning)
                    processIncomingAudio(data, packetType);

            }
        }
        else
        {
            if(packetType==(char) packetTypeCodes.DATAPACKETTYPE.ordinal())
            {
                processDataPacket(data);
            }
            else
            {

                String message=null;
                try {
                    message= new String(data, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(message.equals("opus"))
                    ourMain.useSpeex=false;

                // "aprv" records the peer's approval and starts the conversation once both sides
                // have approved and it has not started yet.
                if(message.equals("aprv"))
                {
                    remoteIsApproved=1;
                    if((!conversationStarted)&&(localIsApproved>0))
                    {
                        if(ourMain.ourMatchApproval!=null)
                            ourMain.ourMatchApproval.startConversation();
                    }
                }
                // A decline marks the peer as refused while the approval screen exists; otherwise
                // it ends the running conversation.
                if(message.equals("decl"))
                {
                    if(ourMain.ourMatchApproval!=null)
                           remoteIsApproved=-1;
                    else
                        conversationEnded=true;
                }
                // "unlm" is passed on to the conversation as a purchase made by the remote side.
                if(message.equals("unlm"))
                {
                    ourMain.ourConversation.remotePurchased();
                }
            }
        }
    }

    /**
     * Falls back to a relayed connection after the direct attempt has timed out. Both sockets are
     * closed and a fresh remoteSocket is bound at once; two seconds later a timer starts its
     * receive loop on the UI thread and switches status to STATUSRELAYCONNECT, after which doPing
     * sends relay-init packets. The CONNECTIONTIMEOUT reload gives the relay ten ticks, counted
     * from this call.
     */
    void startRelay()
    {
        // Cleared so that relay-init packets go to the server at matchPort until the relay
        // answers.
        remoteAddress=null;
        Log.e("matcher","start relay");
        matchTimeout=CONNECTIONTIMEOUT;
        if(remoteSocket!=null)
        {
            remoteSocket.close();
            remoteSocket=null;
        }
        if(udpSocket!=null)
        {
            udpSocket.close();
            udpSocket=null;
        }

        remoteSocket=new UDPG_Server();
        remoteSocket.bind(null);
        byte[] initBytes=new byte[16];
        initBytes[0]=0x10;
        initBytes[1]=0x2;
        initBytes[2]=0x55;
        initBytes[3]=(byte)0xf1;
        initBytes[4]=0x36;
        initBytes[5]=0x53;
        initBytes[6]=0x27;
        initBytes[7]=0x5a;
        final Matcher matcher=this;
        Timer relayTimer=new Timer();
        relayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Matcher", "UDP receiver Thread:" + android.os.Process.myTid());
                        DatagramSocket uds = null;
                        try
                        {
                            uds = new DatagramSocket();
                            uds.bind(null);
                        }
                        catch (SocketException e)
                        {
                            Log.e("socket","socket error");
                        }
                        remoteSocket.runUdpServer(uds,new UDPG_Server.UDPDataAction() {
                            @Override
                            public void perform(byte[] data, byte[] address) {
                                matcher.udpSocketDidReceiveData(remoteSocket, data, address);
                            }
                        });
                    }
                });
                Log.e("matcher","start relay on port: " +matchPort);
                // Set from the timer thread, not the UI thread.
                status=(char) matchStatusCodes.STATUSRELAYCONNECT.ordinal();
                connectedToServer=false;
                ourMain.addToLog("trying relay on port: " +matchPort);
            }
        }, 2000);
    }

    /**
     * Returns to the match-request state and forgets serverAddress, so the sender of the next
     * match reply is recorded again.
     */
    void TimeOut()
    {
        serverAddress=null;
        status=(char) matchStatusCodes.STATUSMATCH.ordinal();
    }


    /**
     * Set to this by each teardown method and cleared at the end of shutDown, so the field refers
     * to this Matcher until the delayed shutdown has run.
     */
    public Matcher retainedSelf;
    /**
     * Declines and tears down. ourMain.tearDown runs and pinging stops at once, so doPing sends no
     * "decl" here; 200 ms later shutDown runs and both sockets are closed. new Handler() binds to
     * the calling thread's Looper, so this must be called from a thread that has one, such as the
     * main thread.
     */
    void remove()
    {
        this.retainedSelf=this;		localIsApproved=-1;
//        This message should not appear in the conversation
//        as the purpose of it is only to shut the match down over the network
        currentMessage="decl";
        connectedToServer=false;
	
        ourMain.tearDown();
	
        if(PingTimer!=null)
        {
            PingTimer.cancel();
            PingTimer=null;
        }


        noMessageFlag=true;

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                shutDown();
                sendingFiles=null;
                receivingFiles=null;
                if(remoteSocket!=null)
                {
                    remoteSocket.close();
                    remoteSocket=null;
                }
                if(udpSocket!=null)
                {
                    udpSocket.close();
                    udpSocket=null;
                }
            }

        };
        handler.postDelayed(runnable, 200);
    }
    /**
     * Works like disconnect but synchronously: one final doPing sends "decl" according to the
     * current state, then the timer is stopped, shutDown runs and both sockets are closed before
     * returning.
     */
    void disconnectNoAd()
    {
        retainedSelf=this;		localIsApproved=-1;
        currentMessage="decl";
        connectedToServer=false;
	
        stopFileTransfers();		doPing();			noMessageFlag=true;
	
        if(PingTimer!=null)
        {
            PingTimer.cancel();
            PingTimer=null;
        }
	
        shutDown();
        sendingFiles=null;
        receivingFiles=null;
	
        if(remoteSocket!=null)
        {
            remoteSocket.close();
            remoteSocket=null;
        }
	
        if(udpSocket!=null)
        {
            udpSocket.close();
            udpSocket=null;
        }
	
        System.gc();
    }


    /**
     * Withdraws from the match. One immediate doPing sends "decl", and because PingTimer keeps
     * running for the next 3 s, about three more ticks repeat it before the delayed block stops
     * the timer, calls shutDown and closes both sockets. Like remove, it needs a Looper on the
     * calling thread.
     */
    void disconnect()
    {
        retainedSelf=this;		localIsApproved=-1;
        currentMessage="decl";
        connectedToServer=false;
	
        stopFileTransfers();		doPing();			noMessageFlag=true;
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(PingTimer!=null)
                {
                    PingTimer.cancel();
                    PingTimer=null;
                }

                shutDown();
                sendingFiles=null;
                receivingFiles=null;

                if(remoteSocket!=null)
                {
                    remoteSocket.close();
                    remoteSocket=null;
                }

                if(udpSocket!=null)
                {
                    udpSocket.close();
                    udpSocket=null;
                }

                System.gc();
            }

        };
        handler.postDelayed(runnable, 3000);

    }
    /**
     * From the next tick, doPing in STATUSCONNECTED sends "aprv", and processData accepts incoming
     * audio because localIsApproved is positive.
     */
    void approved()
    {
        ourMain.addToLog("approved");
        localIsApproved=1;
        currentMessage="aprv";
    }

    /**
     * Each file gets the next value of nextMessageID, starting at 1, as its message ID. If
     * startWithFilePath rejects the path, nothing is queued and the ID is still used up; the list
     * is recreated if a teardown nulled it.
     */
    void sendFile(String path)
    {
        sendingFile thisFile=new sendingFile();
        thisFile.owner=this;
        if(!thisFile.startWithFilePath(path,++nextMessageID))
            return;
        if(sendingFiles==null)
        {
            sendingFiles=new ArrayList<sendingFile>();
        }
        sendingFiles.add(thisFile);
    }

    /**
     * Validates one audio payload before storing it. Opus payloads must be exactly FRAMESPERPACKET
     * frames, each a length byte followed by that many bytes, with nothing left over; e.g. with
     * two frames per packet, 3,a,b,c,1,d is 4 + 2 = 6 bytes and passes, while one extra trailing
     * byte is rejected. Other audio must be exactly COMPRESSEDPACKETSIZE * FRAMESPERPACKET bytes.
     */
    void processIncomingAudio(byte[] aData,char packetType)
	{
        long framesLeft;
        int off;
		if(packetType!=(char) packetTypeCodes.AUDIOPACKETTYPE.ordinal())
		{
    		// each frame is prefixed by its length byte
    		framesLeft=SoundHeader.FRAMESPERPACKET;
    		int thisLen;
    		off=0;
    		int givenDataLen = aData.length;
    		while(framesLeft-->0)
    		{
    			// Running out of bytes before all frames are read drops the packet without a log
    			// entry.
    			if(off>=aData.length)
    				return;
    			thisLen=(aData[off] & 0xFF);
    			if(thisLen+1>givenDataLen)
    			{
        			ourMain.addToLog("bad opus audio packet size:"+givenDataLen+":"+(thisLen+1));
    				return;
    			}
    			givenDataLen-=thisLen+1;
    			off+=thisLen+1;
    		}
		    if(givenDataLen>0)
		    {
    			ourMain.addToLog("bad opus audio packet2 size!");
		    	return;
		    }
		}
		else
		{
		    if(aData.length!=SoundHeader.COMPRESSEDPACKETSIZE*SoundHeader.FRAMESPERPACKET)
    		{
    			ourMain.addToLog("bad audio packet size!");
    			return;
    		}
		}
		
		// If the input channel is missing, one is created and initialised before the audio is
		// stored.
		if(ourMain.inputChannel !=null)
		{
			ourMain.inputChannel.storeAudio(aData,packetType);
		}
		else
		{
			ourMain.addToLog("no input channel");
			ourMain.inputChannel=new audioChannel(activity);
            ourMain.inputChannel.init();
			ourMain.inputChannel.storeAudio(aData,packetType);
		}
		
	}
    /**
     * Sends at most one packet of compressed Opus audio per call. Beyond MAXIMUMLATENCY buffered
     * packets the oldest are discarded to bound the delay, and below MINIMUMLATENCY nothing is
     * sent yet, so a small cushion builds up. Packets leave only after local approval, by the
     * direct or relay route that status selects.
     */
    void sendAudioData()
    {
            if (status == (char) matchStatusCodes.STATUSDISCONNECTED.ordinal())
                return;
            // Integer division means the frames of an incomplete packet wait for a later call.
            long packets = ourMain.numOpusFramesCompressed / SoundHeader.FRAMESPERPACKET;

            if (packets < 1)
                return;
            if (packets > SoundHeader.MAXIMUMLATENCY)
            {
                Log.e("matcher","old Audio data " + packets );
                long packetsToTrash = packets - SoundHeader.MAXIMUMLATENCY;
                while (packetsToTrash-- > 0)
                {
                    retrieveOneOpusPacket();
                }
                // Leaves packets equal to MAXIMUMLATENCY.
                packets -= (packets - SoundHeader.MAXIMUMLATENCY);
                // the count is in frames, MAXIMUMLATENCY in packets
                if (ourMain.numOpusFramesCompressed > 0)
                    ourMain.numOpusFramesCompressed = SoundHeader.MAXIMUMLATENCY * SoundHeader.FRAMESPERPACKET;
            }

        if (packets < SoundHeader.MINIMUMLATENCY)
                return;
		
			data = retrieveOneOpusPacket();

            char audioType = (char) packetTypeCodes.OPUSAUDIOPACKETTYPE.ordinal();
			
            if(localIsApproved>0)
            {
                if(status==(char) matchStatusCodes.STATUSCONNECTED.ordinal())
                {
                    if(remoteAddress!=null)
                    {
                        remoteSocket.sendData(encrypt(data, audioType, 0), remoteAddress, -1, 0);
                    }
                    if(TESTMODE)
                    {
                        remoteSocket.sendData(encrypt(data, (char) packetTypeCodes.DATAPACKETTYPE.ordinal(), 0), "10.100.8.193", thisServerPort, -1, 0);
                    }

                }
                // Relay packets carry the low 32 bits of matchPairID in front, which the
                // receiver's decrypt skips.
                if(status==(char) matchStatusCodes.STATUSRELAYCONNECTED.ordinal())
                {
                    if(remoteAddress!=null)
                    {
                        remoteSocket.sendData(encrypt(data, audioType, (int)matchPairID), remoteAddress, -1, 0);
                    }
                    else
                    {
                        Log.e("matcher","relay send audio");
                        remoteSocket.sendData(encrypt(data, audioType, (int)matchPairID), thisServerHost, thisServerPort, -1, 0);
                    }
                }
            }
	}
	/**
	 * Builds one outgoing packet from compressedOutputBuffer, where each frame is stored as a
	 * length byte followed by that many bytes. Up to FRAMESPERPACKET frames are copied in the same
	 * length-prefixed form, and numOpusFramesCompressed drops by one per frame. An empty buffer
	 * resets the count; a frame whose bytes are not all buffered clears the whole buffer and the
	 * count. Both cases return an empty array.
	 */
	byte[] retrieveOneOpusPacket()
	{
        byte[] result;
        if(ourMain.compressedOutputBuffer.available<1)
        {
       		ourMain.numOpusFramesCompressed = 0;
            result = new byte[0];
            return result;
        }
        byte[] aData;
		byte[] bData;
		long framesLeft=SoundHeader.FRAMESPERPACKET;
		result=new byte[0];
		char thisLen;
        byte lengthByte;
		int totlen=0;
		while((framesLeft--)>0)
		{
			// Stops early when 2 or fewer bytes are left, returning the frames gathered so far.
			if(ourMain.compressedOutputBuffer.available<=2)
				break;
			byte[] lengthBytes=ourMain.compressedOutputBuffer.retrieveDataAndConsume(1);
            int offset =0;
    			if (lengthBytes.length<1)
			    {
			    	return result;
			    }
			    lengthByte=lengthBytes[offset++];
			thisLen=(char)(lengthByte&0xff);
			
			if(ourMain.compressedOutputBuffer.available<thisLen)
			{
                Log.e("matcher","no opus packets");
                ourMain.compressedOutputBuffer.reset();
						ourMain.numOpusFramesCompressed=0;
					result = new byte[0];
			return result;
			}
			// Grows the result by one frame: the old content, then the length byte, then the frame
			// bytes.
			bData = new byte[thisLen+1+totlen];
            System.arraycopy(result, 0, bData, 0, result.length);
            bData[totlen]=(byte)thisLen;

			aData=ourMain.compressedOutputBuffer.retrieveDataAndConsume(thisLen);
			int bytesToCopy=thisLen;
			if(aData.length<thisLen)
			{

				bytesToCopy=aData.length;
                Log.e("matcher","off size:" + bytesToCopy +" instead of:" + thisLen);
			}
			
			System.arraycopy(aData,0, bData,1 + totlen, bytesToCopy);
			result=bData;
			ourMain.numOpusFramesCompressed--;

			totlen+=bytesToCopy+1;
		}
		return result;
	}

	/**
	 * Sends an already built file packet as DATAPACKETTYPE, only after local approval and only in
	 * STATUSCONNECTED or STATUSRELAYCONNECTED; in other states the packet is dropped.
	 */
	void sendFileData(byte[] data)
	{
			if(localIsApproved>0)
			{
					if(status==(char) matchStatusCodes.STATUSCONNECTED.ordinal())
					{
							if(remoteAddress!=null)
							{
								remoteSocket.sendData(encrypt(data, (char) packetTypeCodes.DATAPACKETTYPE.ordinal(), 0), remoteAddress, -1, 0);
							}
                        if(TESTMODE)
                        {
                            remoteSocket.sendData(encrypt(data, (char) packetTypeCodes.DATAPACKETTYPE.ordinal(), 0), "10.100.8.193", thisServerPort, -1, 0);
                        }
					}
					if(status==(char) matchStatusCodes.STATUSRELAYCONNECTED.ordinal())
					{
								if(remoteAddress!=null)
								{
									remoteSocket.sendData(encrypt(data, (char) packetTypeCodes.DATAPACKETTYPE.ordinal(), (int)matchPairID), remoteAddress, -1, 0);
								}
								else
								{
									remoteSocket.sendData(encrypt(data, (char) packetTypeCodes.DATAPACKETTYPE.ordinal(), (int)matchPairID), thisServerHost, thisServerPort, -1, 0);
								}
								
					}
			}
	}

	/**
	 * Parses the 28-byte little-endian file packet header: signature (4), type (4), messageID (8),
	 * chunkNumber (8) and payloadLength (4). It then dispatches by type. Packets shorter than 28
	 * bytes, with a type outside filePacketHeaderTypes, or with a signature other than 1567 are
	 * dropped, and file payloads start at offset 32.
	 */
	void processDataPacket(byte[] data)
	{
		dataPacketHeader dh=new dataPacketHeader();
		if(data.length < 28)
		{
			return;
		}

        int offset=0;
		
		dh.signature= (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | ((data[offset++] & 0xFF) << 24);
		dh.type=(data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) |((data[offset++] & 0xFF) << 24);
		
		dh.messageID=(data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) +
					((data[offset++] & 0xFF) << 24) + ((data[offset++] & 0xFF) << 32) + ((data[offset++] & 0xFF) << 40) +
					((data[offset++] & 0xFF) << 48) + ((data[offset++] & 0xFF) << 56);
		
		dh.chunkNumber=(data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8) + ((data[offset++] & 0xFF) << 16) +
					((data[offset++] & 0xFF) << 24) + ((data[offset++] & 0xFF) << 32) + ((data[offset++] & 0xFF) << 40) +
					((data[offset++] & 0xFF) << 48) + ((data[offset++] & 0xFF) << 56);
        dh.payloadLength=(data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) |((data[offset++] & 0xFF) << 24);
			if(dh.type<0 || dh.type>=filePacketHeaderTypeValues.length)
			{
				return;
			}
			if(dh.signature==1567)
			{
				switch(filePacketHeaderTypeValues[dh.type])
				{
					case FILEHEADERTYPE:
						// A header packet needs 32 + 64 name + 8 chunk size + 8 total size + 4
						// chunk count = 116 bytes.
						if(data.length<116)
							return;
						
						processFileHeader(dh.messageID,data);
					break;
					case FILEDATATYPE:
						// The payload must fit after the 32-byte prefix; e.g. a 4128-byte packet
						// allows up to 4096 payload bytes.
						if(dh.payloadLength<0 || dh.payloadLength>data.length-32)
							return;
						
						processFileData(dh,data);
						break;
				case FILEACKTYPE:
					Log.e("matcher","got file ack");
					processFileAck(dh);
						break;
				case FILEREREQUESTTYPE:
					Log.e("matcher","got file req");
					processFileRequest(dh);
						break;
				}
			}
		
	}


	/**
	 * Starts receiving a file unless one with this messageID already exists, so repeated headers
	 * are ignored. It reads the 64-byte name at offset 32, then chunkSize and totalFileSize as 8
	 * bytes each and numChunks as 4 bytes, all little-endian.
	 */
	void processFileHeader(int messageID,byte[] data)
	{
		for(receivingFile thisFile: receivingFiles)
		{
			if(thisFile.messageID==messageID)
				return;
		}
			
		receivingFile thisFile=new receivingFile();
		thisFile.owner=this;
		
		filePacketHeader fh=new filePacketHeader();
		int offSet=32;
        System.arraycopy(data, offSet, fh.name,0,64);
		offSet+=64;
		
		
		fh.chunkSize=(data[offSet++] & 0xFF) + ((data[offSet++] & 0xFF) << 8) + ((data[offSet++] & 0xFF) << 16) +
					((data[offSet++] & 0xFF) << 24) + ((data[offSet++] & 0xFF) << 32) + ((data[offSet++] & 0xFF) << 40) +
					((data[offSet++] & 0xFF) << 48) + ((data[offSet++] & 0xFF) << 56);
		fh.totalFileSize=(data[offSet++] & 0xFF) + ((data[offSet++] & 0xFF) << 8) + ((data[offSet++] & 0xFF) << 16) +
					((data[offSet++] & 0xFF) << 24) + ((data[offSet++] & 0xFF) << 32) + ((data[offSet++] & 0xFF) << 40) +
					((data[offSet++] & 0xFF) << 48) + ((data[offSet++] & 0xFF) << 56);
		fh.numChunks=(data[offSet++] & 0xFF) | ((data[offSet++] & 0xFF) << 8) | ((data[offSet++] & 0xFF) << 16) |((data[offSet++] & 0xFF) << 24);
        // The 64 name bytes are decoded with the default charset, including any zero padding.
        String name=new String(fh.name);
        Log.e("match","n:"+name+" cs:" + fh.chunkSize+ " tf:"+ fh.totalFileSize + " nc:" + fh.numChunks);
		
		thisFile.createWithMessageID(messageID,fh);
		
		receivingFiles.add(thisFile);
		}


	/**
	 * Hands a chunk to the receiving file with the same messageID. Every chunk, the last included,
	 * must carry exactly the header's chunkSize bytes or it is dropped. When addChunk reports the
	 * file complete, its bytes are decoded as a bitmap and passed to the conversation, even when
	 * decoding yields null.
	 */
	void processFileData(dataPacketHeader dh,byte[] data)
	{
		int offSet=32;
		long dataLen=dh.payloadLength;
	
		for(receivingFile thisFile: receivingFiles)
		{
			if(thisFile.messageID!=dh.messageID)
				continue;
			
			if(thisFile.fileHeader.chunkSize!=dataLen)
			{
				ourMain.addToLog("matcher: bad data length");
				break;
			}
            byte[] bBytes = new byte[(int)dataLen];
            System.arraycopy(data, offSet, bBytes,0,(int)dataLen);
			if(thisFile.addChunk(bBytes, dh.chunkNumber))
			{
				//got file!


                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable=true;
                try{
                    Bitmap bitmap= BitmapFactory.decodeByteArray(thisFile.fileData, 0, thisFile.fileData.length);

                    Log.e("matcher","got file:" + thisFile.fileData.length);
                    if(bitmap==null)
                    {
                        Log.e("matcher","got Null file");
                    }
                    ourMain.ourConversation.receivedImage(bitmap);
                }
                catch(Exception e){

                    Log.e("matcher","Unable to decode File Data");
                }



			}
		}
}
	/**
	 * The first sending file with a matching messageID takes the acknowledged chunk number;
	 * unmatched IDs are ignored.
	 */
	void processFileAck(dataPacketHeader dh)
	{
        Log.e("matcher","processFileAck:"+dh.messageID);
		for(sendingFile thisFile: sendingFiles)
		{
			if(thisFile.messageID==dh.messageID)
			{
				thisFile.processAck(dh.chunkNumber);
				break;
			}
		}
	}
	/**
	 * Resends the chunk number the receiver asked for, using the first sending file with that
	 * messageID.
	 */
	void processFileRequest(dataPacketHeader dh)
	{
		for(sendingFile thisFile: sendingFiles)
		{
			if(thisFile.messageID==dh.messageID)
			{
				thisFile.sendChunkID(dh.chunkNumber);
				break;
			}
		}
	}
	
	/**
	 * Clears sendTimer on each outgoing file but leaves it in the list; checkFileTransfers removes
	 * it later once it has been idle long enough.
	 */
	void stopFileTransfers()
	{
		if(sendingFiles!=null)
		{
			int x;
			for( x=0;x<sendingFiles.size();x++)
			{
				sendingFile thisFile=sendingFiles.get(x);
				thisFile.sendTimer=false;
			}
		}
		
	}
	
	/**
	 * Runs at the start of every doPing tick. Outgoing files idle for more than 30 whole seconds
	 * are removed; because seconds are truncated, 30999 ms counts as 30 and removal starts at
	 * 31000 ms. Incoming files that are finished and idle over 10 s are removed; any other
	 * incoming file idle over 2 s, finished ones included, asks for missing chunks again on each
	 * tick.
	 */
	void checkFileTransfers()
	{
		int x;
		if(sendingFiles!=null)
		{
			for( x=0;x<sendingFiles.size();x++)
			{
				sendingFile thisFile=sendingFiles.get(x);
                Date currentDate = new Date(System.currentTimeMillis());
                long dateIntevalInMilis = (currentDate.getTime() -  thisFile.lastActivity.getTime());


                if(((dateIntevalInMilis/1000) > 30))
				{
					
					thisFile.sendTimer=false;
					sendingFiles.remove(thisFile);
					// Stepping x back after a removal keeps the element that shifted into this
					// index from being skipped.
					x--;
				}
			}
		}
		if(receivingFiles!=null)
		{
			for( x=0;x<receivingFiles.size();x++)
			{
				receivingFile thisFile=receivingFiles.get(x);
                Date currentDate = new Date(System.currentTimeMillis());
                long dateIntevalInMilis = (currentDate.getTime() -  thisFile.lastActivity.getTime());

                if(((dateIntevalInMilis/1000)) > 10 && thisFile.fileFinished)
				{
					receivingFiles.remove(thisFile);
					x--;
				}
				else if(((dateIntevalInMilis/1000)) > 2)
				{
					thisFile.requestMissingChunks();
				}
			}
		}
	}
	
	
	/**
	 * Frames one outgoing packet as an optional 4-byte little-endian matchID (only when matchID >
	 * 0), one packet-type byte, then the ciphertext. E.g. matchID 0x01020304 with INFOPACKETTYPE
	 * gives 04 03 02 01 01 followed by the encrypted data, while matchID 0 gives just 01 and the
	 * data. Null data is returned as null, with no header.
	 */
	byte[] encrypt(byte[] data,char packetType,int matchID)
	{
		int idSize=1;
		// A pair ID that is zero or negative after the cast to int gets no prefix.
		if(matchID>0)
			idSize=5;
		byte[] ret=new byte[idSize];
		

        byte[] retbytes;
        if(data!=null)
        {
            int idx=0;
		if(matchID>0)
		{
			  ret[idx++]=(byte)(matchID & 0x00FF);
		      ret[idx++]=(byte)((matchID>>8) & 0x00FF);
		      ret[idx++]=(byte)((matchID>>16) & 0x00FF);
		      ret[idx++]=(byte)((matchID>>24) & 0x00FF);
		}
        ret[idx++]=(byte)(packetType);

        // Only AUDIOPACKETTYPE uses matchedPassword as the key; every other type,
        // OPUSAUDIOPACKETTYPE included, uses ourMain.key.
        if(packetType!=(char) packetTypeCodes.AUDIOPACKETTYPE.ordinal())
        {
            byte[] iv= new byte[0];
            byte[] bBytes= encryptor.encryptData(data,ourMain.key, iv);
            retbytes = new byte[ret.length+bBytes.length];
            System.arraycopy(ret, 0, retbytes, 0, ret.length);
            System.arraycopy(bBytes, 0, retbytes, ret.length, bBytes.length);
            return retbytes;

        }
        else
        {
            //audiopacket encryption with shared key
            byte[] key = matchedPassword;
            byte[] bBytes = encryptor.encryptData(data,key, null);
            retbytes = new byte[ret.length+bBytes.length];
            System.arraycopy(ret, 0, retbytes, 0, ret.length);
            System.arraycopy(bBytes, 0, retbytes, ret.length, bBytes.length);
            data = retbytes;

        }
        }
        return data;
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * For example, bytes 0x0A and 0xFF give "0AFF"; the 0xFF mask keeps negative bytes from
     * indexing outside hexArray.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

   /**
    * Reverses encrypt: it skips the 4-byte match ID when hasMatchID is true, reads the type byte
    * and decrypts the rest with the key encrypt chose for that type. The result always carries the
    * type, while its data is null when decryption fails or ourMain.key is null; every caller here
    * checks for that null.
    */
   PacketData decrypt(byte[] sentdata,boolean hasMatchID) {
       int offset = 0;

       if (hasMatchID)
           offset += 4;

       // The type byte is read as unsigned, 0 to 255.
       char packetType = (char) (sentdata[offset++] & 0xFF);

       byte[] bBytes = new byte[sentdata.length - offset];
       System.arraycopy(sentdata, offset, bBytes, 0, sentdata.length - offset);

       byte[] data = null;
       if (packetType == (char) packetTypeCodes.AUDIOPACKETTYPE.ordinal())
       {

           byte[] key = matchedPassword;

           try {
               data = encryptor.decryptData(bBytes,key, null);
           } catch (IllegalBlockSizeException e) {
               e.printStackTrace();
           } catch (BadPaddingException e) {
               e.printStackTrace();
           }

       }
       else
       {
           try {
               if(ourMain.key!=null)
               data = encryptor.decryptData(bBytes,ourMain.key, null);
           } catch (IllegalBlockSizeException e) {
               e.printStackTrace();
           } catch (BadPaddingException e) {
               e.printStackTrace();
           }

       }
       if (data==null)
       {
           ourMain.addToLog("bad decryption");
       }

       return new PacketData(packetType,data);
   }
      /**
       * Immutable pair of the type byte and the decrypted payload, returned by decrypt.
       */
      final class PacketData {

          private final char packetType;
        private final byte[] data;

        public PacketData(char packetType,byte[] data) {
            this.packetType = packetType;
            this.data = data;
        }

          public char getPacketType() {
          return this.packetType;
        }

        public byte[] getData() {
          return this.data;
        }
      }

	/**
	 * Decoded form of the 28-byte file packet header, filled in by processDataPacket.
	 */
	private class dataPacketHeader
	{
        int signature;
        int type;
        int messageID;

        long chunkNumber;
        int payloadLength;
	};

	/**
	 * Encodes a matchInfo into exactly MATCHINFOSIZE bytes, little-endian: signature 0–3, userID
	 * 4–11, friendID 12–19, birthYear 20–21, rating 22–25, age 26–29, then gender, unlimited,
	 * matchType, ageStart, ageEnd and genderMode at 30 to 35. Each char is cut to its low byte,
	 * and unlimited becomes 1 or 0.
	 */
	byte[] matchInfoToData(matchInfo mi)
	{
		byte[] ret=new byte[MATCHINFOSIZE];
		int offset=0;
		ret[offset++]=(byte)(mi.signature & 0x00FF);
		ret[offset++]=(byte)((mi.signature>>8) & 0x00FF);
		ret[offset++]=(byte)((mi.signature>>16) & 0x00FF);
		ret[offset++]=(byte)((mi.signature>>24) & 0x00FF);
		
		ret[offset++]=(byte)(mi.userID & 0x00FF);
		ret[offset++]=(byte)((mi.userID>>8) & 0x00FF);
		ret[offset++]=(byte)((mi.userID>>16) & 0x00FF);
		ret[offset++]=(byte)((mi.userID>>24) & 0x00FF);
		ret[offset++]=(byte)((mi.userID>>32) & 0x00FF);
		ret[offset++]=(byte)((mi.userID>>40) & 0x00FF);
		ret[offset++]=(byte)((mi.userID>>48) & 0x00FF);
		ret[offset++]=(byte)((mi.userID>>56) & 0x00FF);

		ret[offset++]=(byte)(mi.friendID & 0x00FF);
		ret[offset++]=(byte)((mi.friendID>>8) & 0x00FF);
		ret[offset++]=(byte)((mi.friendID>>16) & 0x00FF);
		ret[offset++]=(byte)((mi.friendID>>24) & 0x00FF);
		ret[offset++]=(byte)((mi.friendID>>32) & 0x00FF);
		ret[offset++]=(byte)((mi.friendID>>40) & 0x00FF);
		ret[offset++]=(byte)((mi.friendID>>48) & 0x00FF);
		ret[offset++]=(byte)((mi.friendID>>56) & 0x00FF);
		
		ret[offset++]=(byte)(mi.birthYear & 0x00FF);
		ret[offset++]=(byte)((mi.birthYear>>8) & 0x00FF);
		ret[offset++]=(byte)(mi.rating & 0x00FF);
		ret[offset++]=(byte)((mi.rating>>8) & 0x00FF);
		ret[offset++]=(byte)((mi.rating>>16) & 0x00FF);
		ret[offset++]=(byte)((mi.rating>>24) & 0x00FF);
		
		ret[offset++]=(byte)(mi.age & 0x00FF);
		ret[offset++]=(byte)((mi.age>>8) & 0x00FF);
		ret[offset++]=(byte)((mi.age>>16) & 0x00FF);
		ret[offset++]=(byte)((mi.age>>24) & 0x00FF);
		
		ret[offset++]=(byte)(mi.gender & 0x00FF);

        if(mi.unlimited)
            ret[offset++]=1;
		else
			ret[offset++]=0;
		ret[offset++]=(byte)(mi.matchType & 0x00FF);
		ret[offset++]=(byte)(mi.ageStart & 0x00FF);
		ret[offset++]=(byte)(mi.ageEnd & 0x00FF);
		ret[offset++]=(byte)(mi.genderMode & 0x00FF);

		return ret;
	}
/**
 * Decodes the layout written by matchInfoToData and returns null for fewer than 36 bytes; extra
 * bytes are ignored, and any nonzero unlimited byte means true.
 */
matchInfo matchInfoFromData(byte[] data)
{
	matchInfo mi=new matchInfo();
	if(data.length<MATCHINFOSIZE)
	{
		mi=null;
	}
	else
	{
		int offset=0;
		mi.signature=(data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) |((data[offset++] & 0xFF) << 24);
		mi.userID=(data[offset++] & 0xFF)
			+ ((data[offset++] & 0xFF) << 8) +
					((data[offset++] & 0xFF) << 16) +
					((data[offset++] & 0xFF) << 24) +
					((data[offset++] & 0xFF) << 32) +
					((data[offset++] & 0xFF) << 40) +
					((data[offset++] & 0xFF) << 48) +
					((data[offset++] & 0xFF) << 56);
		mi.friendID=(data[offset++] & 0xFF)
			+ ((data[offset++] & 0xFF) << 8) +
					((data[offset++] & 0xFF) << 16) +
					((data[offset++] & 0xFF) << 24) +
					((data[offset++] & 0xFF) << 32) +
					((data[offset++] & 0xFF) << 40) +
					((data[offset++] & 0xFF) << 48) +
					((data[offset++] & 0xFF) << 56);
		mi.birthYear=(short)((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
		mi.rating=(data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) |((data[offset++] & 0xFF) << 24);
		mi.age=(data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) |((data[offset++] & 0xFF) << 24);
		mi.gender=(char)(data[offset++] & 0xFF);
		int unlim=(data[offset++] & 0xFF);
		if(unlim>0)
		{
			mi.unlimited=true;
		}
		else
		{
			mi.unlimited=false;
		}
		mi.matchType=(char)(data[offset++] & 0xFF);
		mi.ageStart=(char)(data[offset++] & 0xFF);
		mi.ageEnd=(char)(data[offset++] & 0xFF);
		mi.genderMode=(char)(data[offset++] & 0xFF);
	}
	
	return mi;
}

    /**
     * Ends the session. status becomes STATUSDISCONNECTED, the ping timer stops, the server is
     * told isBusy 0 when login is available, both sockets are closed and nulled, audio stops and
     * retainedSelf is released. The sockets and the timer are null-checked, so a second call
     * closes nothing twice.
     */
    void shutDown()
    {
        status=(char) matchStatusCodes.STATUSDISCONNECTED.ordinal();
        if(PingTimer!=null)
        {
            PingTimer.cancel();
            PingTimer=null;
        }
        ourMain.addToLog("shutDown matcher");
        if(ourMain.login.isAvailable)
        {
            HttpSend ourRequest=new HttpSend(ourMain);

            Map<String,String> items = new HashMap<String,String>();
            items.put("userID",""+ourMain.login.userID);
            items.put("isBusy","0");

            ourRequest.startRequest(HttpSend.ServerFunctionCodes.SERVERCHANGEBUSY.ordinal(),items,0,null);
            noMessageFlag=false;
        }
        if(PingTimer!=null)
        {
            PingTimer.cancel();
            PingTimer=null;
        }
        if(udpSocket!=null)
        {
            udpSocket.close();
        }
        udpSocket=null;

        if(remoteSocket!=null)
        {
            remoteSocket.close();
        }

        remoteSocket=null;
        if(ourMain.ourAudio!=null)
        {
            ourMain.ourAudio.stopAudio();
        }
        status=(char) matchStatusCodes.STATUSDISCONNECTED.ordinal();
        retainedSelf=null;
    }
	
   /**
    * Formats bytes 4 to 7 of a raw address as a dotted IPv4 string, each byte masked to 0–255;
    * arrays shorter than 8 bytes throw.
    */
   public static String hostFromAddress(byte[] rawBytes)
   {
	   return (rawBytes[4] & 0xFF) + "." +
               (rawBytes[5] & 0xFF) + "." +
               (rawBytes[6] & 0xFF) + "." +
               (rawBytes[7] & 0xFF);
   }
   
   /**
    * For example, bytes 0x1F and 0x90 at positions 2 and 3 give 8080.
    */
   int portFromAddress(byte[] address)
   {
       // bytes 2 and 3 hold the port, big-endian
	   return ((((address)[2] & 0xFF) << 8) + ((address)[3] & 0xFF)) & 0xffff;
   }
   /**
    * Called when a match reply arrives. On the UI thread it shows a system alert only if
    * MainActivity.getInstance() exists and is not running, so a user inside the app sees nothing.
    * OK dismisses and moves every task whose base activity name contains "MainActivity" to the
    * front; Cancel only dismisses.
    */
   void SendNoticeOfConnect() {


        activity.runOnUiThread(new Runnable() {
            public void run() {


                    // only alert when the activity is not running in the foreground
                    MainActivity activity = MainActivity.getInstance();

                    if (activity != null && !activity.isRunning) {
                        // The dialog is built from the application context and then given the
                        // TYPE_SYSTEM_ALERT window type, so it can be shown without an activity
                        // window of its own.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity.getApplicationContext());
                        alertDialogBuilder.setTitle("PartyLine");
                        // set dialog message
                        alertDialogBuilder
                                .setMessage("A Match Has Been Found")
                                .setCancelable(false)
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ourAlert.dismiss();
                                    }
                                })
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // dismiss the alert and bring the app's task to the front
                                        ourAlert.dismiss();
                                        ActivityManager activityManager = (ActivityManager) MainActivity.getInstance().getSystemService(
                                                Context.ACTIVITY_SERVICE);
                                        List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
                                        for (int i = 0; i < recentTasks.size(); i++) {
                                            Log.d("Executed app", "Application executed : "
                                                    + recentTasks.get(i).baseActivity.toShortString() + "\t\t ID: "
                                                    + recentTasks.get(i).id);
                                            if (recentTasks.get(i).baseActivity.toShortString().indexOf(
                                                    "MainActivity") > -1) {
                                                activityManager.moveTaskToFront(
                                                        recentTasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                                            }
                                        }



                                    }
                                });


                        // create alert dialog
                        ourAlert = alertDialogBuilder.create();
                        // show it
                        ourAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        ourAlert.show();


                    }


            }
        });
    }
    /**
     * Returns a new Intent for cls from context with the reorder flag added; starting it is left
     * to the caller.
     */
    private static Intent getIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        /* FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the activity to the front instead of creating a new one behind it. */
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }


}
