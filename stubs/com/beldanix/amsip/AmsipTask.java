/*
 * Stand-in for the outside SIP/media SDK (not available): its SIP stack. Signalling is handed on
 * to JAIN-SIP (only the javax.sip interfaces are used, so that the stack from the application class
 * loader works inside Robolectric too), media to RtpSession. One instance per start of the SIP
 * layer: it registers the account, places and receives calls and keeps their dialogs.
 */
package com.beldanix.amsip;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class AmsipTask implements SipListener {
    private static final String mTag = "AmsipTask";
    private static final String CODEC_SEPARATOR = "‚‗‚";
    private static final AtomicInteger sStackCount = new AtomicInteger();
    private static final AtomicInteger sCallCount = new AtomicInteger();
    private static volatile AmsipTask sTask;

    /** scheme, user part (optional), host part; the address may sit inside a name-addr's angle brackets */
    private static final Pattern URI = Pattern.compile("^(?:[^<]*<)?\\s*(sips?|tel):(?:([^@;>?]*)@)?([^;>?]*)");

    /** Audio codecs this replacement can send, with their static payload type (-1: dynamic). */
    private static final String[][] AUDIO_CODECS = {
            {"OPUS/48000", "-1", "opus/48000/2"}, {"G722/8000", "9", "G722/8000"}, {"SPEEX/16000", "-1", "speex/16000"},
            {"SPEEX/8000", "-1", "speex/8000"}, {"GSM/8000", "3", "GSM/8000"}, {"iLBC/8000", "-1", "iLBC/8000"},
            {"PCMU/8000", "0", "PCMU/8000"}, {"PCMA/8000", "8", "PCMA/8000"}};
    /** Video codecs this replacement can send. */
    private static final String[] VIDEO_CODECS = {"VP8/90000", "VP9/90000", "H264/90000", "H263-1998/90000", "MP4V-ES/90000", "H263/90000"};

    final AmsipServiceBase mService;
    final AmsipAccount mAccount;
    private SipStack mStack;
    private SipProvider mProvider;
    private ListeningPoint mListeningPoint;
    private AddressFactory mAddressFactory;
    private HeaderFactory mHeaderFactory;
    private MessageFactory mMessageFactory;
    private InetAddress mLocalAddress;
    private String mTransport;
    private final Timer mTimer = new Timer("amsip-timer", true);
    private final Map<Integer, Session> mSessions = new ConcurrentHashMap<>();
    private final AtomicInteger mDialogCount = new AtomicInteger();
    private volatile boolean mShutdown;
    private Ringtone mRingtone;

    // registration
    private final String mRegisterCallId;
    private long mRegisterCseq = 1;
    private String mNonce;
    private String mRealm;
    private TimerTask mRefresh;
    private volatile CountDownLatch mUnregistering;
    private volatile boolean mRegistered;
    private final CountDownLatch mStarting = new CountDownLatch(1);

    /** What the engine keeps for one call. */
    static class Session {
        final AmsipCall call;
        Dialog dialog;
        ClientTransaction invite;
        ServerTransaction incoming;
        RtpSession audio;
        RtpSession video;
        int audioPayload = -1;
        int eventPayload = -1;
        boolean holdRequested;
        TimerTask ringTimeout;

        Session(AmsipCall call) {
            this.call = call;
        }
    }

    AmsipTask(AmsipServiceBase service, AmsipAccount account) {
        mService = service;
        mAccount = account;
        mRegisterCallId = UUID.randomUUID().toString();
    }

    public static AmsipTask getAmsipTask() {
        return sTask;
    }

    // ------------------------------------------------------------------ URIs

    /** User part of a sip:, sips: or tel: URI, bare or in a name-addr; null when it does not parse. */
    public String amurigetusername(String uri) {
        if (uri == null) {
            return null;
        }
        Matcher m = URI.matcher(uri.trim());
        if (!m.find()) {
            return null;
        }
        if (m.group(1).equals("tel")) {
            String number = m.group(3).trim();
            return number.isEmpty() ? null : number;
        }
        String user = m.group(2);
        return user == null || user.trim().isEmpty() ? null : user.trim();
    }

    /** Host part (with its port, if any) of a sip: or sips: URI, bare or in a name-addr; null when absent. */
    public String amurigetdomain(String uri) {
        if (uri == null) {
            return null;
        }
        Matcher m = URI.matcher(uri.trim());
        if (!m.find() || m.group(1).equals("tel")) {
            return null;
        }
        String host = m.group(3).trim();
        return host.isEmpty() ? null : host;
    }

    /**
     * The request URI for what the user dialled: a sip: or sips: URI (alone or in a name-addr) as it
     * is, tel: numbers and plain numbers or user names on the account's domain, user@host as sip:.
     * Separators of a phone number (spaces, '-', '.', '(' and ')') are dropped.
     */
    static String targetToUri(String target, String domain) {
        String t = target.trim();
        int lt = t.indexOf('<');
        int gt = t.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            t = t.substring(lt + 1, gt).trim();
        }
        String lower = t.toLowerCase(Locale.US);
        if (lower.startsWith("sip:") || lower.startsWith("sips:")) {
            return t;
        }
        if (lower.startsWith("tel:")) {
            t = t.substring(4);
        }
        if (t.indexOf('@') > 0) {
            return "sip:" + t;
        }
        if (t.matches("[+0-9*#()\\-. ]+")) {
            t = t.replaceAll("[()\\-. ]", "");
        }
        return "sip:" + t + "@" + domain;
    }

    // ------------------------------------------------------------------ stack

    private static String hostOf(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return colon > 0 && hostPort.indexOf(']') < colon ? hostPort.substring(0, colon) : hostPort;
    }

    private static int portOf(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        try {
            return colon > 0 && hostPort.indexOf(']') < colon ? Integer.parseInt(hostPort.substring(colon + 1)) : 5060;
        } catch (NumberFormatException e) {
            return 5060;
        }
    }

    /** Where requests go first: the outbound proxy if any, else the domain. */
    private String nextHop() {
        String proxy = mAccount.getOutboundProxy();
        String hop = proxy != null && proxy.trim().length() > 0 ? proxy.trim() : mAccount.getDomain().trim();
        return hop.replaceFirst("^sips?:", "");
    }

    /** Creates the JAIN-SIP stack and its listening point; reports -4 without network, -3 on failure. */
    synchronized boolean start() {
        try {
            return startStack();
        } finally {
            mStarting.countDown();
        }
    }

    private boolean startStack() {
        sTask = this;
        if (mShutdown) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            mService.notifyAppStatus(-4, 0, null);
            return false;
        }
        try {
            String hop = nextHop();
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(InetAddress.getByName(hostOf(hop)), portOf(hop));
                mLocalAddress = probe.getLocalAddress();
            }
            mTransport = "tls".equals(mAccount.getTransport()) ? "tls" : mAccount.getTransport();
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "amsip-" + sStackCount.incrementAndGet());
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            mStack = factory.createSipStack(properties);
            mAddressFactory = factory.createAddressFactory();
            mHeaderFactory = factory.createHeaderFactory();
            mMessageFactory = factory.createMessageFactory();
            int port = mAccount.key_local_sip_port;
            if (port <= 0) {
                try (DatagramSocket free = new DatagramSocket(0, mLocalAddress)) {
                    port = free.getLocalPort();
                }
            }
            mListeningPoint = mStack.createListeningPoint(mLocalAddress.getHostAddress(), port, mTransport);
            mProvider = mStack.createSipProvider(mListeningPoint);
            mProvider.addSipListener(this);
            mStack.start();
            return true;
        } catch (Exception e) {
            AmsipLog.e(mTag, "SIP layer failed to start", e);
            mService.notifyAppStatus(-3, 0, String.valueOf(e.getMessage()));
            return false;
        }
    }

    void shutdown() {
        mShutdown = true;
        synchronized (this) {
            // waits for a start in progress
        }
        CountDownLatch unregistering = mUnregistering;
        if (unregistering != null) {
            try {
                unregistering.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mTimer.cancel();
        stopRinging();
        for (Session s : mSessions.values()) {
            if (s.call.status == 2 && s.dialog != null) {
                sendInDialog(s, Request.BYE, null, null);
            }
            end(s, s.call.status == 2 ? "200 OK" : "487 Request Terminated");
        }
        if (mStack != null) {
            try {
                mStack.stop();
            } catch (RuntimeException e) {
                AmsipLog.w(mTag, "SIP stack stop: " + e);
            }
        }
        if (sTask == this) {
            sTask = null;
        }
    }

    // ------------------------------------------------------------------ registration

    private String aor() {
        return "sip:" + mAccount.getUserid().trim() + "@" + mAccount.getDomain().trim();
    }

    private Address localAddress() throws Exception {
        String identity = mAccount.getIdentity();
        if (identity != null && identity.trim().length() > 0) {
            try {
                return mAddressFactory.createAddress(identity.trim());
            } catch (Exception e) {
                AmsipLog.w(mTag, "identity not usable: " + identity);
            }
        }
        return mAddressFactory.createAddress(aor());
    }

    private ContactHeader contact() throws Exception {
        SipURI uri = mAddressFactory.createSipURI(mAccount.getUserid().trim(), mLocalAddress.getHostAddress());
        uri.setPort(mListeningPoint.getPort());
        uri.setTransportParam(mTransport);
        ContactHeader contact = mHeaderFactory.createContactHeader(mAddressFactory.createAddress(uri));
        if (mAccount.key_sip_instance != null) {
            contact.setParameter("+sip.instance", "\"<urn:uuid:" + mAccount.key_sip_instance + ">\"");
        }
        return contact;
    }

    /** A new out-of-dialog request from the account, routed through the outbound proxy when one is set. */
    private Request newRequest(String method, javax.sip.address.URI requestUri, Address to, String callId, long cseq)
            throws Exception {
        List<ViaHeader> via = new ArrayList<>();
        via.add(mHeaderFactory.createViaHeader(mLocalAddress.getHostAddress(), mListeningPoint.getPort(), mTransport, null));
        CallIdHeader callIdHeader = callId != null ? mHeaderFactory.createCallIdHeader(callId) : mProvider.getNewCallId();
        Request request = mMessageFactory.createRequest(requestUri, method, callIdHeader,
                mHeaderFactory.createCSeqHeader(cseq, method),
                mHeaderFactory.createFromHeader(localAddress(), Long.toHexString(Double.doubleToLongBits(Math.random()))),
                mHeaderFactory.createToHeader(to, null), via, mHeaderFactory.createMaxForwardsHeader(70));
        request.addHeader(contact());
        String proxy = mAccount.getOutboundProxy();
        if (proxy != null && proxy.trim().length() > 0) {
            SipURI route = mAddressFactory.createSipURI(null, hostOf(nextHop()));
            route.setPort(portOf(nextHop()));
            route.setLrParam();
            request.addHeader(mHeaderFactory.createRouteHeader(mAddressFactory.createAddress(route)));
        }
        return request;
    }

    private Request registerRequest(int expires) throws Exception {
        SipURI registrar = mAddressFactory.createSipURI(null, hostOf(mAccount.getDomain().trim()));
        int port = portOf(mAccount.getDomain().trim());
        if (port != 5060) {
            registrar.setPort(port);
        }
        Request request = newRequest(Request.REGISTER, registrar, mAddressFactory.createAddress(aor()), mRegisterCallId,
                mRegisterCseq++);
        request.addHeader(mHeaderFactory.createExpiresHeader(expires));
        if (mNonce != null) {
            request.addHeader(authorization(request));
        }
        return request;
    }

    /** Digest response (RFC 2617 without qop) for the last challenge. */
    private AuthorizationHeader authorization(Request request) throws Exception {
        String user = mAccount.getUserid().trim();
        String uri = request.getRequestURI().toString();
        String ha1 = md5(user + ":" + mRealm + ":" + (mAccount.getPasswd() == null ? "" : mAccount.getPasswd()));
        String ha2 = md5(request.getMethod() + ":" + uri);
        AuthorizationHeader header = mHeaderFactory.createAuthorizationHeader("Digest");
        header.setUsername(user);
        header.setRealm(mRealm);
        header.setNonce(mNonce);
        header.setURI(request.getRequestURI());
        header.setAlgorithm("MD5");
        header.setResponse(md5(ha1 + ":" + mNonce + ":" + ha2));
        return header;
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    void register() {
        sendRegister(mAccount.getRegisterInterval());
    }

    void unregister() {
        if (mProvider == null || mShutdown || !mRegistered) {
            return;
        }
        if (mRefresh != null) {
            mRefresh.cancel();
        }
        mUnregistering = new CountDownLatch(1);
        sendRegister(0);
    }

    private void sendRegister(int expires) {
        try {
            ClientTransaction ct = mProvider.getNewClientTransaction(registerRequest(expires));
            ct.setApplicationData(expires);
            ct.sendRequest();
        } catch (Exception e) {
            AmsipLog.e(mTag, "REGISTER not sent", e);
            mService.notifyAppStatus(-3, 0, String.valueOf(e.getMessage()));
            registrationDone();
        }
    }

    private void registrationDone() {
        CountDownLatch unregistering = mUnregistering;
        if (unregistering != null) {
            unregistering.countDown();
        }
    }

    private void onRegisterResponse(ClientTransaction ct, Response response) {
        int code = response.getStatusCode();
        int expires = ct.getApplicationData() instanceof Integer ? (Integer) ct.getApplicationData() : 0;
        if (code < 200) {
            return;
        }
        boolean challenged = ct.getRequest().getHeader(AuthorizationHeader.NAME) != null;
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && !(challenged && !isStale(response))) {
            WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) response.getHeader(
                    code == Response.UNAUTHORIZED ? WWWAuthenticateHeader.NAME : ProxyAuthenticateHeader.NAME);
            if (challenge != null) {
                mRealm = challenge.getRealm();
                mNonce = challenge.getNonce();
                sendRegister(expires);
                return;
            }
        }
        String phrase = response.getReasonPhrase();
        mRegistered = expires != 0 && code < 300;
        if (expires == 0) {
            registrationDone();
        } else {
            mService.notifyAppStatus(0, code, phrase);
            mService.notifyRegistration(0, null, code, phrase);
            if (code >= 200 && code < 300) {
                ExpiresHeader granted = response.getExpires();
                ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
                int interval = contact != null && contact.getExpires() > 0 ? contact.getExpires()
                        : granted != null ? granted.getExpires() : expires;
                scheduleRefresh(Math.max(interval, 10));
            }
        }
    }

    private static boolean isStale(Response response) {
        WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) response.getHeader(WWWAuthenticateHeader.NAME);
        return challenge != null && "true".equalsIgnoreCase(challenge.getParameter("stale"));
    }

    /** Registers again at nine tenths of the granted time. */
    private void scheduleRefresh(int seconds) {
        if (mShutdown) {
            return;
        }
        if (mRefresh != null) {
            mRefresh.cancel();
        }
        mRefresh = new TimerTask() {
            @Override
            public void run() {
                register();
            }
        };
        mTimer.schedule(mRefresh, seconds * 900L);
    }

    // ------------------------------------------------------------------ SDP

    private String ip() {
        return mLocalAddress.getHostAddress();
    }

    /** The audio codecs offered: the enabled entries of key_audiocodec_list that this engine can send, in order. */
    private List<String[]> enabledAudioCodecs() {
        List<String[]> result = new ArrayList<>();
        String list = mAccount.key_audiocodec_list == null ? "" : mAccount.key_audiocodec_list;
        for (String name : list.split(CODEC_SEPARATOR)) {
            for (String[] codec : AUDIO_CODECS) {
                if (codec[0].equalsIgnoreCase(name) && audioCodecEnabled(name)) {
                    result.add(codec);
                }
            }
        }
        return result;
    }

    private boolean audioCodecEnabled(String name) {
        AmsipAccount a = mAccount;
        switch (name.toUpperCase(Locale.US)) {
            case "OPUS/48000": return a.key_audiocodec_opus;
            case "G722/8000": return a.key_audiocodec_g722;
            case "SPEEX/16000": return a.key_audiocodec_speex16;
            case "SPEEX/8000": return a.key_audiocodec_speex8;
            case "GSM/8000": return a.key_audiocodec_gsm;
            case "ILBC/8000": return a.key_audiocodec_ilbc;
            case "PCMU/8000": return a.key_audiocodec_pcmu;
            case "PCMA/8000": return a.key_audiocodec_pcma;
            default: return false;
        }
    }

    private List<String> enabledVideoCodecs() {
        List<String> result = new ArrayList<>();
        String list = mAccount.key_videocodec_list == null ? "" : mAccount.key_videocodec_list;
        AmsipAccount a = mAccount;
        for (String name : list.split(CODEC_SEPARATOR)) {
            boolean on;
            switch (name.toUpperCase(Locale.US)) {
                case "VP8/90000": on = a.key_videocodec_vp8; break;
                case "VP9/90000": on = a.key_videocodec_vp9; break;
                case "H264/90000": on = a.key_videocodec_h264; break;
                case "H263-1998/90000": on = a.key_videocodec_h2631998; break;
                case "MP4V-ES/90000": on = a.key_videocodec_mp4v; break;
                case "H263/90000": on = a.key_videocodec_h263; break;
                default: on = false;
            }
            if (on) {
                result.add(name);
            }
        }
        return result;
    }

    /** The call's audio stream, opened on the first free port of the account's RTP range. */
    private RtpSession audioStream(Session s) throws java.net.SocketException {
        if (s.audio == null) {
            s.audio = new RtpSession(mLocalAddress, mAccount.key_rtp_port_range, false);
        }
        return s.audio;
    }

    /** The call's video stream, opened above the audio one. */
    private RtpSession videoStream(Session s) throws java.net.SocketException {
        if (s.video == null) {
            s.video = new RtpSession(mLocalAddress, mAccount.key_rtp_port_range + 2, true);
        }
        return s.video;
    }

    /** Our offer: audio (and video when asked) with the enabled codecs, telephone-event on audio. */
    private String offer(Session s, boolean hold, boolean video) throws Exception {
        StringBuilder sdp = sdpHeader();
        String direction = hold ? "sendonly" : "sendrecv";
        int dynamic = 96;
        StringBuilder formats = new StringBuilder();
        StringBuilder rtpmaps = new StringBuilder();
        int event = mAccount.key_telephoneevent_payload;
        for (String[] codec : enabledAudioCodecs()) {
            int pt = Integer.parseInt(codec[1]);
            if (pt < 0) {
                dynamic = dynamic == event ? dynamic + 1 : dynamic;
                pt = dynamic++;
            }
            formats.append(' ').append(pt);
            rtpmaps.append("a=rtpmap:").append(pt).append(' ').append(codec[2]).append("\r\n");
        }
        formats.append(' ').append(event);
        rtpmaps.append("a=rtpmap:").append(event).append(" telephone-event/8000\r\n");
        sdp.append("m=audio ").append(audioStream(s).getLocalPort()).append(" RTP/AVP").append(formats).append("\r\n")
                .append(rtpmaps).append("a=").append(direction).append("\r\n");
        if (video) {
            videoStream(s);
            StringBuilder vformats = new StringBuilder();
            StringBuilder vmaps = new StringBuilder();
            for (String name : enabledVideoCodecs()) {
                dynamic = dynamic == event ? dynamic + 1 : dynamic;
                vformats.append(' ').append(dynamic);
                vmaps.append("a=rtpmap:").append(dynamic++).append(' ').append(name).append("\r\n");
            }
            sdp.append("m=video ").append(s.video.getLocalPort()).append(" RTP/AVP").append(vformats).append("\r\n")
                    .append(vmaps).append("a=").append(direction).append("\r\n");
        }
        return sdp.toString();
    }

    private StringBuilder sdpHeader() {
        long id = System.currentTimeMillis();
        return new StringBuilder("v=0\r\no=- ").append(id).append(' ').append(id).append(" IN IP4 ").append(ip())
                .append("\r\ns=amsip\r\nc=IN IP4 ").append(ip()).append("\r\nt=0 0\r\n");
    }

    /** One m-line of a remote SDP. */
    static class Media {
        String type;
        int port;
        String address;
        final List<Integer> formats = new ArrayList<>();
        final Map<Integer, String> rtpmaps = new ConcurrentHashMap<>();
        String direction = "sendrecv";
    }

    static List<Media> parseSdp(String sdp) {
        List<Media> medias = new ArrayList<>();
        String session = null;
        Media current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=IN IP4 ") || line.startsWith("c=IN IP6 ")) {
                String address = line.substring(9).trim();
                if (current == null) {
                    session = address;
                } else {
                    current.address = address;
                }
            } else if (line.startsWith("m=")) {
                String[] parts = line.substring(2).trim().split(" +");
                current = new Media();
                current.type = parts[0];
                current.port = Integer.parseInt(parts[1]);
                current.address = session;
                for (int i = 3; i < parts.length; i++) {
                    current.formats.add(Integer.parseInt(parts[i]));
                }
                medias.add(current);
            } else if (current != null && line.startsWith("a=rtpmap:")) {
                String[] parts = line.substring(9).trim().split(" ", 2);
                current.rtpmaps.put(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : "");
            } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)\\s*")) {
                current.direction = line.substring(2).trim();
            }
        }
        return medias;
    }

    private static Media find(List<Media> medias, String type) {
        for (Media m : medias) {
            if (m.type.equals(type) && m.port > 0) {
                return m;
            }
        }
        return null;
    }

    private static int clockRate(Media m, int pt) {
        String map = m.rtpmaps.get(pt);
        if (map != null && map.split("/").length > 1) {
            try {
                return Integer.parseInt(map.split("/")[1].trim());
            } catch (NumberFormatException e) {
                return 8000;
            }
        }
        return m.type.equals("video") ? 90000 : 8000;
    }

    /** 20 ms of silence for the codec: PCMU and PCMA have their silence byte, the others zeros. */
    private static byte[] silence(int pt, int clock) {
        byte[] b = new byte[pt == 0 || pt == 8 ? 160 : pt == 3 ? 33 : Math.max(clock / 50 / 8, 20)];
        java.util.Arrays.fill(b, (byte) (pt == 0 ? 0xff : pt == 8 ? 0xd5 : 0));
        return b;
    }

    /** Points the call's streams at the remote SDP; returns the remote audio/video media. */
    private void applyRemote(Session s, String sdp) throws Exception {
        List<Media> medias = parseSdp(sdp);
        Media audio = find(medias, "audio");
        if (audio != null) {
            int pt = -1;
            for (int f : audio.formats) {
                String map = audio.rtpmaps.get(f);
                if (map != null && map.toLowerCase(Locale.US).startsWith("telephone-event")) {
                    s.eventPayload = f;
                } else if (pt < 0) {
                    pt = f;
                }
            }
            audioStream(s);
            s.audioPayload = pt;
            int clock = clockRate(audio, pt);
            s.audio.start(new InetSocketAddress(audio.address, audio.port), pt, clock, silence(pt, clock));
            s.audio.setSending(!s.call.muted && !"recvonly".equals(audio.direction) && !"inactive".equals(audio.direction));
        }
        Media video = find(medias, "video");
        if (video != null && !video.formats.isEmpty()) {
            videoStream(s);
            int pt = video.formats.get(0);
            s.video.start(new InetSocketAddress(video.address, video.port), pt, 90000, null);
            s.call.videoStarted = true;
            VideoFrameReader.start(this);
        } else {
            s.call.videoStarted = false;
            if (s.video != null) {
                s.video.close();
                s.video = null;
            }
        }
    }

    /** Our answer to a remote offer: the first codec of ours it offers, its telephone-event, mirrored direction. */
    private String answer(Session s, String offer) throws Exception {
        StringBuilder sdp = sdpHeader();
        for (Media m : parseSdp(offer)) {
            String direction = "sendonly".equals(m.direction) ? "recvonly" : "recvonly".equals(m.direction) ? "sendonly"
                    : m.direction;
            RtpSession stream = null;
            int chosen = -1;
            int event = -1;
            if (m.type.equals("audio") && m.port > 0) {
                for (int f : m.formats) {
                    String map = m.rtpmaps.get(f);
                    String name = map != null ? map : f == 0 ? "PCMU/8000" : f == 8 ? "PCMA/8000" : f == 3 ? "GSM/8000"
                            : f == 9 ? "G722/8000" : "";
                    if (name.toLowerCase(Locale.US).startsWith("telephone-event")) {
                        event = f;
                    } else if (chosen < 0 && supportedAudio(name)) {
                        chosen = f;
                    }
                }
                stream = chosen >= 0 ? audioStream(s) : null;
            } else if (m.type.equals("video") && m.port > 0 && !m.formats.isEmpty()) {
                for (int f : m.formats) {
                    String map = m.rtpmaps.get(f);
                    for (String name : enabledVideoCodecs()) {
                        if (chosen < 0 && map != null && name.equalsIgnoreCase(map.trim())) {
                            chosen = f;
                        }
                    }
                }
                stream = chosen >= 0 ? videoStream(s) : null;
            }
            if (stream == null) {
                sdp.append("m=").append(m.type).append(" 0 RTP/AVP ").append(m.formats.isEmpty() ? 0 : m.formats.get(0))
                        .append("\r\n");
                continue;
            }
            sdp.append("m=").append(m.type).append(' ').append(stream.getLocalPort()).append(" RTP/AVP ").append(chosen);
            if (event >= 0) {
                sdp.append(' ').append(event);
            }
            sdp.append("\r\n");
            if (m.rtpmaps.containsKey(chosen)) {
                sdp.append("a=rtpmap:").append(chosen).append(' ').append(m.rtpmaps.get(chosen)).append("\r\n");
            }
            if (event >= 0) {
                sdp.append("a=rtpmap:").append(event).append(' ').append(m.rtpmaps.get(event)).append("\r\n");
            }
            sdp.append("a=").append(direction).append("\r\n");
        }
        return sdp.toString();
    }

    private boolean supportedAudio(String rtpmap) {
        String name = rtpmap.toLowerCase(Locale.US);
        for (String[] codec : AUDIO_CODECS) {
            if (name.startsWith(codec[2].toLowerCase(Locale.US).split("/")[0] + "/" + codec[2].split("/")[1])) {
                return true;
            }
        }
        return false;
    }

    private static String body(javax.sip.message.Message message) {
        byte[] raw = message.getRawContent();
        return raw == null ? null : new String(raw, StandardCharsets.UTF_8);
    }

    private ContentTypeHeader sdpType() throws Exception {
        return mHeaderFactory.createContentTypeHeader("application", "sdp");
    }

    // ------------------------------------------------------------------ calls

    private int nextDid() {
        return mDialogCount.incrementAndGet();
    }

    void invite(String target, boolean video) {
        if (mProvider == null && mStarting.getCount() > 0 && mAccount != null && mAccount.isDefined()) {
            // the SIP layer is still starting: the call goes out once it is up
            new Thread(() -> {
                try {
                    mStarting.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (mProvider != null && !mShutdown) {
                    invite(target, video);
                }
            }, "amsip-invite").start();
            return;
        }
        if (mProvider == null) {
            AmsipLog.w(mTag, "SIP layer not started: no call to " + target);
            return;
        }
        String uri = targetToUri(target, mAccount.getDomain().trim());
        AmsipCall call = new AmsipCall(sCallCount.incrementAndGet(), false, uri);
        call.openVideoGUI = video;
        Session s = new Session(call);
        mSessions.put(call.cid, s);
        mService.addCall(call);
        try {
            Address to = mAddressFactory.createAddress(uri);
            if (target.indexOf('<') >= 0 && target.toLowerCase(Locale.US).contains("<sip")) {
                // a name-addr keeps its display name
                to = mAddressFactory.createAddress(target.trim());
            }
            Request request = newRequest(Request.INVITE, to.getURI(), to, null, 1);
            request.setContent(offer(s, false, video), sdpType());
            s.invite = mProvider.getNewClientTransaction(request);
            s.invite.setApplicationData(s);
            s.dialog = s.invite.getDialog();
            s.invite.sendRequest();
        } catch (Exception e) {
            AmsipLog.e(mTag, "INVITE not sent", e);
            end(s, "503 Service Unavailable");
        }
    }

    private Session sessionOf(Transaction t) {
        Object data = t == null ? null : t.getApplicationData();
        if (data instanceof Session) {
            return (Session) data;
        }
        Dialog dialog = t == null ? null : t.getDialog();
        return dialog == null ? null : sessionOf(dialog);
    }

    private Session sessionOf(Dialog dialog) {
        for (Session s : mSessions.values()) {
            if (s.dialog == dialog || (s.dialog != null && dialog != null && s.dialog.getDialogId() != null
                    && s.dialog.getDialogId().equals(dialog.getDialogId()))) {
                return s;
            }
        }
        return null;
    }

    private Session sessionOfDid(int did) {
        for (Session s : mSessions.values()) {
            if (s.call.did == did) {
                return s;
            }
        }
        return null;
    }

    private void onInviteResponse(Session s, ClientTransaction ct, Response response) throws Exception {
        int code = response.getStatusCode();
        AmsipCall call = s.call;
        String sdp = body(response);
        if (ct != s.invite) {
            // a re-INVITE of ours
            if (code >= 200 && code < 300) {
                sendAck(ct, response);
                if (sdp != null) {
                    applyRemote(s, sdp);
                }
                call.onHold = s.holdRequested;
                mService.fireCallEvent(call, AmsipServiceBase.EV_UPDATE_RECEIVED);
            } else if (code >= 300) {
                mService.fireCallEvent(call, AmsipServiceBase.EV_OTHER_ANSWER);
            }
            return;
        }
        if (code < 200) {
            if (code > 100 && call.status < 2) {
                if (call.did == 0) {
                    call.did = nextDid();
                }
                call.status = 1;
                if (sdp != null) {
                    applyRemote(s, sdp);
                }
                mService.fireCallEvent(call, AmsipServiceBase.EV_1XX);
            }
        } else if (code < 300) {
            sendAck(ct, response);
            if (call.status >= 2) {
                return;
            }
            if (call.did == 0) {
                call.did = nextDid();
            }
            s.dialog = ct.getDialog();
            if (sdp != null) {
                applyRemote(s, sdp);
            }
            call.status = 2;
            call.establishedDate = SystemClock.elapsedRealtime();
            call.establishedTime = System.currentTimeMillis();
            mService.fireCallEvent(call, AmsipServiceBase.EV_2XX_RECEIVED);
        } else {
            end(s, code + " " + response.getReasonPhrase());
        }
    }

    private void sendAck(ClientTransaction ct, Response response) throws Exception {
        Dialog dialog = ct.getDialog();
        long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
        dialog.sendAck(dialog.createAck(cseq));
    }

    /** Ends a call once: media closed, status 3 with its description, the listeners told. */
    private void end(Session s, String description) {
        if (mSessions.remove(s.call.cid) == null) {
            return;
        }
        if (s.ringTimeout != null) {
            s.ringTimeout.cancel();
        }
        if (s.call.incoming) {
            stopRinging();
        }
        if (s.audio != null) {
            s.audio.close();
        }
        if (s.video != null) {
            s.video.close();
        }
        s.call.description = description;
        s.call.status = 3;
        mService.removeCall(s.call);
    }

    void terminate(AmsipCall call) {
        Session s = mSessions.get(call.cid);
        if (s == null) {
            return;
        }
        if (call.status >= 2) {
            sendInDialog(s, Request.BYE, null, null);
            end(s, "200 OK");
        } else if (call.incoming) {
            reject(call, Response.BUSY_HERE, null);
        } else {
            try {
                mProvider.getNewClientTransaction(s.invite.createCancel()).sendRequest();
            } catch (Exception e) {
                AmsipLog.w(mTag, "CANCEL not sent: " + e);
            }
            end(s, "487 Request Terminated");
        }
    }

    /** Sends a request in the call's dialog; returns its transaction or null. */
    private ClientTransaction sendInDialog(Session s, String method, String content, ContentTypeHeader type) {
        try {
            Request request = s.dialog.createRequest(method);
            if (content != null) {
                request.setContent(content, type);
            }
            if (Request.INVITE.equals(method)) {
                request.addHeader(contact());
            }
            ClientTransaction ct = mProvider.getNewClientTransaction(request);
            ct.setApplicationData(s);
            s.dialog.sendRequest(ct);
            return ct;
        } catch (Exception e) {
            AmsipLog.w(mTag, method + " not sent: " + e);
            return null;
        }
    }

    /** re-INVITE for hold/resume and for adding video. */
    void updateMedia(AmsipCall call, boolean hold, boolean video) {
        Session s = mSessions.get(call.cid);
        if (s == null || call.status != 2 || s.dialog == null) {
            return;
        }
        try {
            s.holdRequested = hold;
            sendInDialog(s, Request.INVITE, offer(s, hold, video), sdpType());
        } catch (Exception e) {
            AmsipLog.w(mTag, "re-INVITE not sent: " + e);
        }
    }

    void setMuted(AmsipCall call, boolean muted) {
        Session s = mSessions.get(call.cid);
        if (s != null && s.audio != null) {
            s.audio.setSending(!muted);
        }
    }

    /** DTMF per key_dtmfmode: SIP INFO (application/dtmf-relay) or RFC 4733 events on the audio stream. */
    void sendDtmf(AmsipCall call, char digit) {
        Session s = mSessions.get(call.cid);
        if (s == null || call.status < 1 || call.status > 2) {
            return;
        }
        String mode = mAccount.key_dtmfmode == null ? "" : mAccount.key_dtmfmode.toLowerCase(Locale.US);
        if (mode.contains("info")) {
            try {
                sendInDialog(s, Request.INFO, "Signal=" + digit + "\r\nDuration=160\r\n",
                        mHeaderFactory.createContentTypeHeader("application", "dtmf-relay"));
            } catch (Exception e) {
                AmsipLog.w(mTag, "INFO not sent: " + e);
            }
        } else if (s.audio != null) {
            int event = digit == '*' ? 10 : digit == '#' ? 11 : digit - '0';
            s.audio.sendDtmf(event, s.eventPayload >= 0 ? s.eventPayload : mAccount.key_telephoneevent_payload);
        }
    }

    public int amsessionrefer(int did, String referTo, String referredBy) {
        Session s = sessionOfDid(did);
        if (s == null || s.dialog == null) {
            return -1;
        }
        try {
            Request request = s.dialog.createRequest(Request.REFER);
            request.addHeader(mHeaderFactory.createReferToHeader(mAddressFactory.createAddress(
                    targetToUri(referTo, mAccount.getDomain().trim()))));
            if (referredBy != null && referredBy.trim().length() > 0) {
                request.addHeader(mHeaderFactory.createHeader("Referred-By", referredBy.trim()));
            }
            ClientTransaction ct = mProvider.getNewClientTransaction(request);
            ct.setApplicationData(s);
            s.dialog.sendRequest(ct);
            return 0;
        } catch (Exception e) {
            AmsipLog.w(mTag, "REFER not sent: " + e);
            return -1;
        }
    }

    // ------------------------------------------------------------------ incoming

    private void onIncomingInvite(RequestEvent event, Request request) throws Exception {
        ServerTransaction st = event.getServerTransaction();
        if (st == null) {
            st = mProvider.getNewServerTransaction(request);
        }
        Dialog dialog = st.getDialog();
        Session existing = dialog == null ? null : sessionOf(dialog);
        if (existing != null && existing.call.status == 2) {
            // re-INVITE from the far end
            String offer = body(request);
            Response ok = mMessageFactory.createResponse(Response.OK, request);
            ok.addHeader(contact());
            if (offer != null) {
                ok.setContent(answer(existing, offer), sdpType());
                st.sendResponse(ok);
                applyRemote(existing, offer);
            } else {
                st.sendResponse(ok);
            }
            mService.fireCallEvent(existing.call, AmsipServiceBase.EV_UPDATE_SENT);
            return;
        }
        FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
        AmsipCall call = new AmsipCall(sCallCount.incrementAndGet(), true, from.getAddress().getURI().toString());
        call.did = nextDid();
        call.status = 1;
        final Session s = new Session(call);
        s.incoming = st;
        s.dialog = dialog;
        st.setApplicationData(s);
        mSessions.put(call.cid, s);
        Response ringing = mMessageFactory.createResponse(Response.RINGING, request);
        ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(Long.toHexString(call.cid * 7919L + System.nanoTime()));
        ringing.addHeader(contact());
        st.sendResponse(ringing);
        if (s.dialog == null) {
            s.dialog = st.getDialog();
        }
        mService.addCall(call);
        if (PreferenceManager.getDefaultSharedPreferences(mService).getBoolean("key_auto_answer", false)) {
            answer(call);
            return;
        }
        startRinging();
        s.ringTimeout = new TimerTask() {
            @Override
            public void run() {
                reject(s.call, Response.TEMPORARILY_UNAVAILABLE, "Temporarily Unavailable");
            }
        };
        mTimer.schedule(s.ringTimeout, Math.max(mAccount.key_ringer_duration, 1) * 1000L);
    }

    void answer(AmsipCall call) {
        Session s = mSessions.get(call.cid);
        if (s == null || !call.incoming || call.status >= 2) {
            return;
        }
        stopRinging();
        if (s.ringTimeout != null) {
            s.ringTimeout.cancel();
        }
        try {
            Request request = s.incoming.getRequest();
            Response ok = mMessageFactory.createResponse(Response.OK, request);
            ToHeader to = (ToHeader) ok.getHeader(ToHeader.NAME);
            if (to.getTag() == null && s.dialog != null && s.dialog.getLocalTag() != null) {
                to.setTag(s.dialog.getLocalTag());
            }
            ok.addHeader(contact());
            String offer = body(request);
            if (offer != null) {
                ok.setContent(answer(s, offer), sdpType());
            }
            s.incoming.sendResponse(ok);
            if (offer != null) {
                applyRemote(s, offer);
            }
            s.dialog = s.incoming.getDialog();
            // an answered video call opens the video screen, as a placed one does
            call.openVideoGUI = call.videoStarted;
            call.status = 2;
            call.establishedDate = SystemClock.elapsedRealtime();
            call.establishedTime = System.currentTimeMillis();
            mService.fireCallEvent(call, AmsipServiceBase.EV_2XX_SENT);
        } catch (Exception e) {
            AmsipLog.e(mTag, "answer failed", e);
            end(s, "500 Server Internal Error");
        }
    }

    void reject(AmsipCall call, int code, String reason) {
        Session s = mSessions.get(call.cid);
        if (s == null) {
            return;
        }
        if (!call.incoming || call.status >= 2) {
            terminate(call);
            return;
        }
        String phrase = reason;
        try {
            Response response = mMessageFactory.createResponse(code, s.incoming.getRequest());
            if (phrase != null && phrase.length() > 0) {
                response.setReasonPhrase(phrase);
            } else {
                phrase = response.getReasonPhrase();
            }
            s.incoming.sendResponse(response);
        } catch (Exception e) {
            AmsipLog.w(mTag, "rejection not sent: " + e);
        }
        end(s, code + " " + phrase);
    }

    private void startRinging() {
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(mService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                ringtone.play();
            }
            mRingtone = ringtone;
        } catch (RuntimeException e) {
            AmsipLog.w(mTag, "no ring tone: " + e);
        }
    }

    void stopRinging() {
        Ringtone ringtone = mRingtone;
        mRingtone = null;
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    // ------------------------------------------------------------------ SipListener

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            if (Request.INVITE.equals(method)) {
                onIncomingInvite(event, request);
                return;
            }
            if (Request.ACK.equals(method)) {
                return;
            }
            ServerTransaction st = event.getServerTransaction();
            if (st == null) {
                st = mProvider.getNewServerTransaction(request);
            }
            Session s = event.getDialog() != null ? sessionOf(event.getDialog()) : null;
            if (Request.CANCEL.equals(method)) {
                st.sendResponse(mMessageFactory.createResponse(Response.OK, request));
                for (Session pending : mSessions.values()) {
                    if (pending.incoming != null && pending.call.status < 2 && pending.incoming.getRequest().getHeader(
                            CallIdHeader.NAME).equals(request.getHeader(CallIdHeader.NAME))) {
                        pending.incoming.sendResponse(mMessageFactory.createResponse(Response.REQUEST_TERMINATED,
                                pending.incoming.getRequest()));
                        end(pending, "487 Request Terminated");
                    }
                }
                return;
            }
            st.sendResponse(mMessageFactory.createResponse(Response.OK, request));
            if (s != null && Request.BYE.equals(method)) {
                end(s, "200 OK");
            } else if (s != null) {
                mService.fireCallEvent(s.call, AmsipServiceBase.EV_OTHER_REQUEST);
            }
        } catch (Exception e) {
            AmsipLog.w(mTag, method + " not handled: " + e);
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        ClientTransaction ct = event.getClientTransaction();
        Response response = event.getResponse();
        if (ct == null) {
            return;
        }
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        try {
            if (Request.REGISTER.equals(method)) {
                onRegisterResponse(ct, response);
                return;
            }
            Session s = sessionOf(ct);
            if (s == null) {
                return;
            }
            if (Request.INVITE.equals(method)) {
                onInviteResponse(s, ct, response);
            } else if (!Request.BYE.equals(method) && !Request.CANCEL.equals(method) && response.getStatusCode() >= 200) {
                mService.fireCallEvent(s.call, AmsipServiceBase.EV_OTHER_ANSWER);
            }
        } catch (Exception e) {
            AmsipLog.w(mTag, "response not handled: " + e);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        ClientTransaction ct = event.getClientTransaction();
        if (ct == null) {
            return;
        }
        String method = ct.getRequest().getMethod();
        if (Request.REGISTER.equals(method)) {
            Integer expires = (Integer) ct.getApplicationData();
            if (expires != null && expires == 0) {
                registrationDone();
            } else {
                mService.notifyAppStatus(0, Response.REQUEST_TIMEOUT, "Request Timeout");
                mService.notifyRegistration(0, null, Response.REQUEST_TIMEOUT, "Request Timeout");
            }
        } else if (Request.INVITE.equals(method)) {
            Session s = sessionOf(ct);
            if (s != null && ct == s.invite) {
                end(s, "408 Request Timeout");
            }
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        mService.notifyAppStatus(-3, 0, "I/O error with " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    // ------------------------------------------------------------------ statistics, codecs, ENUM

    public AmsipRtpStats amsessiongetaudiostats(int did) {
        Session s = sessionOfDid(did);
        return s == null || s.audio == null ? null : s.audio.stats();
    }

    public AmsipRtpStats amsessiongetvideostats(int did) {
        Session s = sessionOfDid(did);
        return s == null || s.video == null ? null : s.video.stats();
    }

    /** Dequeues one loss percent that the far end's RTCP reports gave for our packets; -1 when none is queued. */
    public float amsessiongetaudioremotepacketloss(int did) {
        Session s = sessionOfDid(did);
        return s == null || s.audio == null ? -1 : s.audio.remoteLoss();
    }

    public float amsessiongetvideoremotepacketloss(int did) {
        Session s = sessionOfDid(did);
        return s == null || s.video == null ? -1 : s.video.remoteLoss();
    }

    /** The video stream frames go to: the first call with video. */
    RtpSession videoStream() {
        for (Session s : mSessions.values()) {
            if (s.video != null && s.call.status == 2) {
                return s.video;
            }
        }
        return null;
    }

    /**
     * NAPTR lookup of the domain through the JDK's DNS provider: the SIP service of the record with
     * the lowest order and preference, then its replacement, as "SERVICE|replacement"; null when
     * there is no record or no DNS server answers.
     */
    public String amoptionenumlookup(String domain, String arg1, String arg2) {
        if (domain == null || domain.trim().isEmpty()) {
            return null;
        }
        try {
            java.util.Hashtable<String, String> env = new java.util.Hashtable<>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            env.put("com.sun.jndi.dns.timeout.initial", "2000");
            env.put("com.sun.jndi.dns.timeout.retries", "1");
            javax.naming.directory.DirContext dns = new javax.naming.directory.InitialDirContext(env);
            javax.naming.directory.Attribute records = dns.getAttributes(hostOf(domain.trim()), new String[] {"NAPTR"}).get("NAPTR");
            dns.close();
            String best = null;
            long bestRank = Long.MAX_VALUE;
            for (int i = 0; records != null && i < records.size(); i++) {
                // order preference "flags" "service" "regexp" replacement
                String[] f = String.valueOf(records.get(i)).split(" ");
                if (f.length < 6 || !f[3].replace("\"", "").toUpperCase(Locale.US).startsWith("SIP")) {
                    continue;
                }
                long rank = Long.parseLong(f[0]) * 65536 + Long.parseLong(f[1]);
                if (rank < bestRank) {
                    bestRank = rank;
                    best = f[3].replace("\"", "") + "|" + f[5];
                }
            }
            return best;
        } catch (Exception e) {
            AmsipLog.i(mTag, "no NAPTR record for " + domain + ": " + e.getMessage());
            return null;
        }
    }

    /** The codec table's slots: a name may only be set for a codec this engine can send (-6 otherwise). */
    private final String[] mAudioSlots = new String[16];
    private final String[] mVideoSlots = new String[16];

    public int amcodecinfomodify(int slot, int enable, String name, int arg3, int arg4, int arg5) {
        return setSlot(mAudioSlots, slot, enable, name, supportedAudio(name == null ? "" : name));
    }

    public int amvideocodecinfomodify(int slot, int enable, String name, int arg3, int arg4, int arg5) {
        boolean supported = false;
        for (String codec : VIDEO_CODECS) {
            supported |= codec.equalsIgnoreCase(name);
        }
        return setSlot(mVideoSlots, slot, enable, name, supported);
    }

    private static int setSlot(String[] slots, int slot, int enable, String name, boolean supported) {
        if (slot < 0 || slot >= slots.length) {
            return -2;
        }
        if (enable != 0 && !supported) {
            return -6;
        }
        slots[slot] = enable != 0 ? name : null;
        return 0;
    }
}
