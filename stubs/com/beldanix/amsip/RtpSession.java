/*
 * Stand-in for the outside SIP/media SDK (not available): one RTP stream of a call. There is no
 * audio or video device here: an audio stream sends one packet of silence in the negotiated
 * payload type every 20 ms, a video stream sends the frames it is given; both read what comes
 * back and compute their statistics from it. Every 5 seconds a stream sends an RTCP receiver
 * report about what it receives, on the RTP port (RFC 5761), and it queues the loss that the far
 * end's reports give for its own packets.
 */
package com.beldanix.amsip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

class RtpSession {
    private static final int PTIME_MS = 20;
    private static final int MAX_PAYLOAD = 1200;
    /** Video packets sent back to back before a 1 ms pause, so that a frame's burst fits the far end's socket buffer. */
    private static final int BURST = 16;
    private static final long REPORT_MS = 5000;

    private final DatagramSocket mSocket;
    private final boolean mVideo;
    private final int mSsrc = (int) (Math.random() * Integer.MAX_VALUE);
    private volatile InetSocketAddress mRemote;
    private volatile int mPayloadType;
    private volatile int mClockRate = 8000;
    private volatile byte[] mSilence;
    private volatile boolean mSending = true;
    private volatile boolean mClosed;
    private int mSeq;
    private int mTimestamp;
    private Thread mSender;

    // statistics, guarded by this
    private long mBytesSent;
    private long mBytesReceived;
    private int mReceived;
    private int mFirstSeq = -1;
    private int mHighestSeq;
    private double mJitter;
    private long mLastTransit = Long.MIN_VALUE;
    private long mStatsTime = System.currentTimeMillis();
    private long mStatsBytesSent;
    private long mStatsBytesReceived;
    private int mRemoteSsrc;
    private volatile long mLastReport = System.currentTimeMillis();
    private int mReportExpected;
    private int mReportReceived;
    /** loss percents from the far end's reports, oldest first */
    private final ArrayBlockingQueue<Float> mRemoteLoss = new ArrayBlockingQueue<>(64);

    /** Binds on the first free even port from portBase (up to 80 above it), or on any port. */
    RtpSession(InetAddress localAddress, int portBase, boolean video) throws SocketException {
        mVideo = video;
        DatagramSocket socket = null;
        for (int port = portBase; port > 0 && port < portBase + 80 && socket == null; port += 2) {
            try {
                socket = new DatagramSocket(port, localAddress);
            } catch (SocketException e) {
                // taken: try the next one
            }
        }
        mSocket = socket != null ? socket : new DatagramSocket(0, localAddress);
        Thread receiver = new Thread(this::receive, "amsip-rtp-in");
        receiver.setDaemon(true);
        receiver.start();
    }

    int getLocalPort() {
        return mSocket.getLocalPort();
    }

    /** Sets where packets go and in which payload type; an audio stream starts its 20 ms sender. */
    synchronized void start(InetSocketAddress remote, int payloadType, int clockRate, byte[] silence) {
        mRemote = remote;
        mPayloadType = payloadType;
        mClockRate = clockRate;
        mSilence = silence;
        if (!mVideo && mSender == null) {
            mSender = new Thread(this::sendSilence, "amsip-rtp-out");
            mSender.setDaemon(true);
            mSender.start();
        }
    }

    void setSending(boolean sending) {
        mSending = sending;
    }

    private void sendSilence() {
        long next = System.currentTimeMillis();
        while (!mClosed) {
            if (mSending) {
                send(mPayloadType, false, mSilence, mClockRate * PTIME_MS / 1000);
            }
            next += PTIME_MS;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Sends one video frame, cut into packets stamped with the 90 kHz capture time; the last one carries the marker bit. */
    void sendFrame(byte[] frame, int length) {
        if (!mSending) {
            return;
        }
        synchronized (this) {
            mTimestamp = (int) (System.nanoTime() / 1_000_000L * 90);
        }
        for (int offset = 0, n = 1; offset < length; offset += MAX_PAYLOAD, n++) {
            int size = Math.min(MAX_PAYLOAD, length - offset);
            byte[] chunk = new byte[size];
            System.arraycopy(frame, offset, chunk, 0, size);
            send(mPayloadType, offset + size >= length, chunk, 0);
            if (n % BURST == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** An RFC 4733 telephone event: three packets, then three with the end bit, one timestamp for all. */
    void sendDtmf(int event, int payloadType) {
        int duration = 0;
        for (int i = 0; i < 6; i++) {
            duration = Math.min(duration + mClockRate * PTIME_MS / 1000, 1600);
            boolean end = i >= 3;
            byte[] body = {(byte) event, (byte) ((end ? 0x80 : 0) | 10), (byte) (duration >> 8), (byte) duration};
            send(payloadType, i == 0, body, 0, false);
        }
        synchronized (this) {
            mTimestamp += duration;
        }
    }

    private void send(int payloadType, boolean marker, byte[] payload, int timestampStep) {
        send(payloadType, marker, payload, timestampStep, true);
    }

    private void send(int payloadType, boolean marker, byte[] payload, int timestampStep, boolean advance) {
        InetSocketAddress remote = mRemote;
        if (remote == null || payload == null || mClosed) {
            return;
        }
        byte[] packet = new byte[12 + payload.length];
        synchronized (this) {
            packet[0] = (byte) 0x80;
            packet[1] = (byte) ((marker ? 0x80 : 0) | (payloadType & 0x7f));
            packet[2] = (byte) (mSeq >> 8);
            packet[3] = (byte) mSeq;
            putInt(packet, 4, mTimestamp);
            putInt(packet, 8, mSsrc);
            mSeq = (mSeq + 1) & 0xffff;
            if (advance) {
                mTimestamp += timestampStep;
            }
            mBytesSent += packet.length;
        }
        System.arraycopy(payload, 0, packet, 12, payload.length);
        try {
            mSocket.send(new DatagramPacket(packet, packet.length, remote));
            if (System.currentTimeMillis() - mLastReport >= REPORT_MS && mReceived > 0) {
                mSocket.send(new DatagramPacket(receiverReport(), 32, remote));
            }
        } catch (IOException e) {
            AmsipLog.d("RtpSession", "send failed: " + e);
        }
    }

    /** RTCP RR with one report block on the stream received: fraction lost since the last report, cumulative loss, jitter. */
    private synchronized byte[] receiverReport() {
        mLastReport = System.currentTimeMillis();
        int expected = mFirstSeq < 0 ? 0 : mHighestSeq - mFirstSeq + 1;
        int expectedInterval = expected - mReportExpected;
        int lostInterval = expectedInterval - (mReceived - mReportReceived);
        mReportExpected = expected;
        mReportReceived = mReceived;
        byte[] rr = new byte[32];
        rr[0] = (byte) 0x81;
        rr[1] = (byte) 201;
        rr[3] = 7;
        putInt(rr, 4, mSsrc);
        putInt(rr, 8, mRemoteSsrc);
        putInt(rr, 12, Math.max(0, Math.min(expected - mReceived, 0x7fffff)));
        rr[12] = (byte) (expectedInterval <= 0 || lostInterval <= 0 ? 0 : (lostInterval << 8) / expectedInterval);
        putInt(rr, 16, mHighestSeq);
        putInt(rr, 20, (int) mJitter);
        return rr;
    }

    /** Queues the loss of each report block of an RTCP SR or RR that is about this stream's packets. */
    private void onReport(byte[] b, int length) {
        int at = (b[1] & 0xff) == 200 ? 28 : 8;
        for (int i = 0; i < (b[0] & 0x1f) && at + 24 <= length; i++, at += 24) {
            if (getInt(b, at) == mSsrc) {
                mRemoteLoss.offer((b[at + 4] & 0xff) * 100f / 256);
            }
        }
    }

    /** The oldest queued remote loss percent, or -1 when there is none. */
    float remoteLoss() {
        Float loss = mRemoteLoss.poll();
        return loss == null ? -1 : loss;
    }

    private static int getInt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!mClosed) {
            try {
                mSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (packet.getLength() < 8 || (buffer[0] & 0xc0) != 0x80) {
                continue;
            }
            if ((buffer[1] & 0xff) == 200 || (buffer[1] & 0xff) == 201) {
                onReport(buffer, packet.getLength());
                continue;
            }
            if (packet.getLength() < 12) {
                continue;
            }
            int seq = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
            long timestamp = ((buffer[4] & 0xffL) << 24) | ((buffer[5] & 0xff) << 16) | ((buffer[6] & 0xff) << 8) | (buffer[7] & 0xff);
            synchronized (this) {
                mRemoteSsrc = getInt(buffer, 8);
                mReceived++;
                mBytesReceived += packet.getLength();
                if (mFirstSeq < 0) {
                    mFirstSeq = seq;
                    mHighestSeq = seq;
                } else if (((seq - mHighestSeq) & 0xffff) < 0x8000) {
                    mHighestSeq += (seq - mHighestSeq) & 0xffff;
                }
                // RFC 3550 interarrival jitter, in timestamp units
                long arrival = System.nanoTime() * mClockRate / 1_000_000_000L;
                long transit = arrival - timestamp;
                if (mLastTransit != Long.MIN_VALUE) {
                    mJitter += (Math.abs(transit - mLastTransit) - mJitter) / 16.0;
                }
                mLastTransit = transit;
            }
            if (mVideo) {
                GLSVVideoDisplay.onRemoteVideo();
            }
        }
    }

    /** Rates since the previous call, loss and jitter since the start. */
    synchronized AmsipRtpStats stats() {
        long now = System.currentTimeMillis();
        float seconds = Math.max(now - mStatsTime, 1) / 1000f;
        AmsipRtpStats stats = new AmsipRtpStats();
        stats.upload_rate = (mBytesSent - mStatsBytesSent) * 8 / seconds;
        stats.download_rate = (mBytesReceived - mStatsBytesReceived) * 8 / seconds;
        stats.incoming_received = mReceived;
        int expected = mFirstSeq < 0 ? 0 : mHighestSeq - mFirstSeq + 1;
        stats.cur_packet_loss_fraction = expected <= 0 ? 0 : Math.max(0, expected - mReceived) * 100f / expected;
        stats.jitter_ms = (float) (mJitter * 1000 / mClockRate);
        mStatsTime = now;
        mStatsBytesSent = mBytesSent;
        mStatsBytesReceived = mBytesReceived;
        return stats;
    }

    void close() {
        mClosed = true;
        mSocket.close();
        if (mSender != null) {
            mSender.interrupt();
        }
    }
}
