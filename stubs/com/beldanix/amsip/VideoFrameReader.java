/*
 * Stand-in for the outside SIP/media SDK (not available): the socket reader of its video graph.
 * It listens on a loopback port (published in AmsipServiceBase.mMssocketreader_videoport) for the
 * camera frames the video screen writes: 4-byte little-endian payload length, format byte, rotation
 * byte, 2-byte little-endian width and height, then the payload. There is no encoder here: each
 * frame's payload is sent as it is on the call's video RTP stream.
 */
package com.beldanix.amsip;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

class VideoFrameReader {
    private static final String mTag = "VideoFrameReader";
    private static ServerSocket sServer;
    private static volatile AmsipTask sTask;

    static synchronized void start(AmsipTask task) {
        sTask = task;
        if (sServer != null) {
            return;
        }
        try {
            sServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            AmsipLog.e(mTag, "no video socket", e);
            return;
        }
        AmsipServiceBase.mMssocketreader_videoport = sServer.getLocalPort();
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = sServer.accept();
                    Thread reader = new Thread(() -> read(socket), "amsip-video-in");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "amsip-video-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static int le16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static void read(Socket socket) {
        byte[] header = new byte[10];
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                in.readFully(header);
                int length = le16(header, 0) | le16(header, 2) << 16;
                if (length < 0 || length > 16 * 1024 * 1024) {
                    AmsipLog.w(mTag, "bad frame length " + length);
                    return;
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                AmsipTask task = sTask;
                RtpSession stream = task == null ? null : task.videoStream();
                if (stream != null) {
                    stream.sendFrame(payload, length);
                }
            }
        } catch (IOException e) {
            AmsipLog.d(mTag, "video socket closed: " + e);
        }
    }
}
