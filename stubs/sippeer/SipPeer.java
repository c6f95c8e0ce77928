/*
 * Stand-in SIP peer for the tests and the README's start example: a SIP registrar and a far phone on
 * loopback (UDP 127.0.0.1:<port>), built on JAIN-SIP. The registrar challenges REGISTER with MD5 digest
 * and keeps the binding of one configured user; the far phone answers INVITEs (180, then 200 with an SDP
 * answer, or a configured error), takes ACK/BYE/CANCEL/re-INVITE/INFO/REFER/OPTIONS, can call the
 * registered contact, hang up and cancel, and echoes every RTP packet back to its sender.
 *
 * Only javax.sip.* interfaces and the JDK are named (no gov.nist classes), so it also works when loaded
 * inside Robolectric's sandbox. All SIP work runs on one daemon worker thread; getters may be called
 * from any thread.
 */
package sippeer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipPeer implements SipListener {
    private static final AtomicInteger STACKS = new AtomicInteger();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int port;
    private final String user;
    private final String password;
    private final String domain;

    private SipStack stack;
    private SipProvider provider;
    private AddressFactory addresses;
    private HeaderFactory headers;
    private MessageFactory messages;
    /** runs all SIP work in order: requests, responses, delayed answers and the API's actions */
    private ScheduledExecutorService worker;
    private ThreadGroup stackThreads;
    private volatile boolean stopped;

    // registrar
    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<>());
    /**
     * Holds a single binding, and each accepted REGISTER overwrites it. An RFC 3261 registrar
     * instead keeps every contact registered for an address-of-record, each with its own expiry,
     * and returns them all in the 200. Here only the newest contact exists, and it is echoed back
     * alone.
     */
    private volatile String contact;
    private volatile long contactExpiresAt;

    // what was received
    private final Map<String, String> lastRequests = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final AtomicInteger rtpPackets = new AtomicInteger();
    private final AtomicInteger videoRtpPackets = new AtomicInteger();

    // far phone
    private volatile int answerCode = Response.OK;
    private volatile int answerDelayMs = 300;
    private volatile int lastResponseCode;
    /** the current call; touched on the worker thread only */
    private Call call;
    private volatile boolean established;

    /** One call, incoming or outgoing, and its media sockets (one per m-line, null where rejected). */
    private static final class Call {
        String callId;
        Dialog dialog;
        ServerTransaction inviteSt;   // incoming
        String toTag;
        ScheduledFuture<?> answerTask;
        ClientTransaction inviteCt;   // outgoing
        boolean provisional, cancelWanted;
        final List<Media> media = new ArrayList<>();
        int sdpVersion;
    }

    public SipPeer(int port, String user, String password) {
        this.port = port;
        this.user = user;
        this.password = password;
        this.domain = "127.0.0.1:" + port;
    }

    public void start() throws Exception {
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sippeer-" + port);
            t.setDaemon(true);
            return t;
        });
        // The stack is made on a thread of its own group, so that its threads can be found at stop():
        // JAIN-SIP's event scanner thread stays blocked after SipStack.stop() until interrupted.
        stackThreads = new ThreadGroup("sippeer-stack-" + port);
        Exception[] failure = new Exception[1];
        Thread t = new Thread(stackThreads, () -> {
            try {
                Properties p = new Properties();
                p.setProperty("javax.sip.STACK_NAME", "sippeer-" + port + "-" + STACKS.incrementAndGet());
                SipFactory factory = SipFactory.getInstance();
                stack = factory.createSipStack(p);
                addresses = factory.createAddressFactory();
                headers = factory.createHeaderFactory();
                messages = factory.createMessageFactory();
                ListeningPoint lp = stack.createListeningPoint("127.0.0.1", port, ListeningPoint.UDP);
                provider = stack.createSipProvider(lp);
                provider.addSipListener(this);
                stack.start();
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "sippeer-start-" + port);
        t.setDaemon(true);
        t.start();
        t.join();
        if (failure[0] != null) {
            stop();
            throw failure[0];
        }
        awaitReceiving();
    }

    /** Waits until the stack's UDP thread is in receive(): JAIN-SIP fails to stop a stack before that. */
    private void awaitReceiving() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Thread[] threads = new Thread[stackThreads.activeCount() + 8];
            for (int n = stackThreads.enumerate(threads) - 1; n >= 0; n--) {
                for (StackTraceElement e : threads[n].getStackTrace()) {
                    if (e.getClassName().startsWith("java.net.") && e.getMethodName().equals("receive")) return;
                }
            }
            Thread.sleep(10);
        }
    }

    public void stop() {
        if (stopped || worker == null) return;
        stopped = true;
        worker.shutdownNow();
        try {
            worker.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        endCall();
        if (provider != null) provider.removeSipListener(this);
        if (stack != null) stack.stop();
        Thread[] left = new Thread[stackThreads.activeCount() + 8];
        for (int i = stackThreads.enumerate(left) - 1; i >= 0; i--) left[i].interrupt();
    }

    public static int freePort() {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- getters, safe from any thread

    public String getDomain() { return domain; }

    public String getRegisteredContact() {
        String c = contact;
        return c != null && now() < contactExpiresAt ? c : null;
    }

    public String lastRequest(String method) { return lastRequests.get(method.toUpperCase()); }

    public int count(String method) {
        AtomicInteger n = counts.get(method.toUpperCase());
        return n == null ? 0 : n.get();
    }

    public void setAnswerCode(int code) { answerCode = code; }

    public void setAnswerDelayMs(int ms) { answerDelayMs = ms; }

    public int lastResponseCode() { return lastResponseCode; }

    public int rtpPacketsReceived() { return rtpPackets.get(); }

    public int videoRtpPacketsReceived() { return videoRtpPackets.get(); }

    public boolean inCall() { return established; }

    // ---- actions; each runs on the worker thread

    public void hangUp() {
        run(() -> {
            if (call == null) return;
            if (established) {
                Request bye = call.dialog.createRequest(Request.BYE);
                call.dialog.sendRequest(provider.getNewClientTransaction(bye));
                endCall();
            } else if (call.inviteCt != null) {
                cancelOwnInvite();
            }
        });
    }

    public void callApp(boolean video) {
        String target = getRegisteredContact();
        if (target == null) throw new IllegalStateException("no registered contact to call");
        lastResponseCode = 0;
        run(() -> {
            endCall();
            Call c = new Call();
            c.media.add(new Media(false));
            if (video) c.media.add(new Media(true));
            Address me = addresses.createAddress("sip:" + user + "@" + domain);
            CallIdHeader callId = provider.getNewCallId();
            c.callId = callId.getCallId();
            Request invite = messages.createRequest(addresses.createURI(target), Request.INVITE,
                    callId, headers.createCSeqHeader(1L, Request.INVITE),
                    headers.createFromHeader(me, tag()), headers.createToHeader(me, null),
                    Collections.singletonList(headers.createViaHeader("127.0.0.1", port, "udp", null)),
                    headers.createMaxForwardsHeader(70));
            invite.addHeader(myContact(user));
            invite.setContent(offer(c), headers.createContentTypeHeader("application", "sdp"));
            c.inviteCt = provider.getNewClientTransaction(invite);
            c.dialog = c.inviteCt.getDialog();
            call = c;
            c.inviteCt.sendRequest();
        });
    }

    public void cancelCall() {
        run(this::cancelOwnInvite);
    }

    private void cancelOwnInvite() throws Exception {
        if (call == null || call.inviteCt == null || established) return;
        if (!call.provisional) {   // a CANCEL may only follow a provisional response: send it then
            call.cancelWanted = true;
            return;
        }
        provider.getNewClientTransaction(call.inviteCt.createCancel()).sendRequest();
    }

    // ---- SipListener (stack threads): record, then hand over to the worker

    @Override
    public void processRequest(RequestEvent event) {
        Request req = event.getRequest();
        String method = req.getMethod().toUpperCase();
        lastRequests.put(method, req.toString());
        counts.computeIfAbsent(method, k -> new AtomicInteger()).incrementAndGet();
        ServerTransaction st = event.getServerTransaction();
        if (st == null && !method.equals(Request.ACK)) {
            try {
                st = provider.getNewServerTransaction(req);
            } catch (Exception e) {
                log("no server transaction for " + method + ": " + e);
                return;
            }
        }
        ServerTransaction tx = st;
        run(() -> handleRequest(req, tx));
    }

    @Override
    public void processResponse(ResponseEvent event) {
        run(() -> handleResponse(event));
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        run(() -> {
            if (call != null && !event.isServerTransaction() && event.getClientTransaction() == call.inviteCt
                    && !established) {
                lastResponseCode = Response.REQUEST_TIMEOUT;
                endCall();
            }
        });
    }

    @Override
    public void processIOException(IOExceptionEvent event) { }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) { }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) { }

    // ---- requests

    private void handleRequest(Request req, ServerTransaction st) throws Exception {
        switch (req.getMethod()) {
            case Request.REGISTER: register(req, st); break;
            case Request.INVITE: invite(req, st); break;
            case Request.ACK:
                if (call != null && call.inviteSt != null && callId(req).equals(call.callId)) established = true;
                break;
            case Request.CANCEL:
                st.sendResponse(response(req, Response.OK, null));
                if (call != null && call.inviteSt != null && !established && call.answerTask != null
                        && call.answerTask.cancel(false)) {   // not answered yet
                    call.inviteSt.sendResponse(response(call.inviteSt.getRequest(), Response.REQUEST_TERMINATED,
                            call.toTag));
                    endCall();
                }
                break;
            case Request.BYE:
                st.sendResponse(response(req, Response.OK, null));
                if (call != null && callId(req).equals(call.callId)) endCall();
                break;
            // Only the 202 Accepted is sent. No implicit subscription starts, no NOTIFY carrying
            // sipfrag progress follows, and no call is placed to the Refer-To target. Under RFC
            // 3515 a REFER recipient that accepts must send NOTIFYs reporting the referred call's
            // progress.
            case Request.REFER: st.sendResponse(response(req, Response.ACCEPTED, null)); break;
            case Request.INFO:
            // OPTIONS gets a bare 200 with no Allow, Accept or Supported headers. Under RFC 3261
            // an OPTIONS response should carry Allow, and may carry Accept and Supported,
            // describing the capabilities of the user agent.
            case Request.OPTIONS:
            case Request.NOTIFY:
            case Request.MESSAGE:
                st.sendResponse(response(req, Response.OK, null));
                break;
            default: st.sendResponse(response(req, Response.NOT_IMPLEMENTED, null));
        }
    }

    private void register(Request req, ServerTransaction st) throws Exception {
        AuthorizationHeader auth = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
        if (auth == null || !nonces.contains(auth.getNonce())) {
            String nonce = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
            nonces.add(nonce);
            Response r = response(req, Response.UNAUTHORIZED, null);
            WWWAuthenticateHeader www = headers.createWWWAuthenticateHeader("Digest");
            www.setRealm(domain);
            www.setNonce(nonce);
            www.setAlgorithm("MD5");
            r.addHeader(www);
            st.sendResponse(r);
            return;
        }
        String toUser = ((SipURI) ((ToHeader) req.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
        if (!user.equals(auth.getUsername()) || !user.equals(toUser) || !domain.equals(auth.getRealm())
                || !digestOk(auth, req.getMethod())) {
            st.sendResponse(response(req, Response.FORBIDDEN, null));
            return;
        }
        ContactHeader c = (ContactHeader) req.getHeader(ContactHeader.NAME);
        ExpiresHeader eh = req.getExpires();
        int expires = c != null && c.getExpires() >= 0 ? c.getExpires() : eh != null ? eh.getExpires() : 3600;
        Response r = response(req, Response.OK, null);
        // A wildcard Contact clears the binding whatever its expiry, and a 200 is still sent. RFC
        // 3261 has a registrar reject a "*" Contact with 400 when Expires is not zero or when
        // other Contact headers are present.
        if (c == null || c.getAddress().isWildcard() || expires == 0) {
            contact = null;
        } else {
            contact = c.getAddress().getURI().toString();
            contactExpiresAt = now() + expires * 1000L;
            ContactHeader echo = (ContactHeader) c.clone();
            echo.setExpires(expires);
            r.addHeader(echo);
            r.addHeader(headers.createExpiresHeader(expires));
        }
        st.sendResponse(r);
    }

    /** MD5 digest (RFC 2617), with or without qop=auth. */
    private boolean digestOk(AuthorizationHeader auth, String method) throws Exception {
        String uri = auth.getParameter("uri");
        if (uri == null && auth.getURI() != null) uri = auth.getURI().toString();
        String ha1 = md5(user + ":" + domain + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String qop = auth.getQop();
        String expected = qop == null || qop.isEmpty()
                ? md5(ha1 + ":" + auth.getNonce() + ":" + ha2)
                : md5(ha1 + ":" + auth.getNonce() + ":" + auth.getParameter("nc") + ":" + auth.getCNonce()
                        + ":" + qop + ":" + ha2);
        return expected.equalsIgnoreCase(auth.getResponse());
    }

    private void invite(Request req, ServerTransaction st) throws Exception {
        String offer = body(req);
        if (((ToHeader) req.getHeader(ToHeader.NAME)).getTag() != null) {   // re-INVITE
            if (call == null || !callId(req).equals(call.callId)) {
                st.sendResponse(response(req, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, null));
                return;
            }
            st.sendResponse(withSdp(response(req, Response.OK, null), req, offer.isEmpty() ? offer(call)
                    : answer(call, offer)));
            return;
        }
        endCall();   // a new INVITE takes the place of any previous call
        Call c = new Call();
        c.callId = callId(req);
        c.inviteSt = st;
        c.dialog = st.getDialog();
        c.toTag = tag();
        call = c;
        st.sendResponse(response(req, Response.TRYING, null));
        Response ringing = response(req, Response.RINGING, c.toTag);
        ringing.addHeader(myContact(requestUser(req)));
        st.sendResponse(ringing);
        int code = answerCode;
        c.answerTask = worker.schedule(() -> {
            try {
                if (call != c) return;
                if (code / 100 == 2) {
                    st.sendResponse(withSdp(response(req, code, c.toTag), req, offer.isEmpty() ? offer(c)
                            : answer(c, offer)));
                    c.dialog = st.getDialog();
                } else {
                    st.sendResponse(response(req, code, c.toTag));
                    endCall();
                }
            } catch (Exception e) {
                log("answer: " + e);
            }
        }, answerDelayMs, TimeUnit.MILLISECONDS);
    }

    /** A response to req (with its standard reason phrase); a To without tag gets toTag, or a new one. */
    private Response response(Request req, int code, String toTag) throws Exception {
        Response r = messages.createResponse(code, req);
        ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
        if (code > 100 && to.getTag() == null) to.setTag(toTag != null ? toTag : tag());
        return r;
    }

    /** Adds a Contact and an SDP body to a 2xx for an INVITE. */
    private Response withSdp(Response r, Request invite, String sdp) throws Exception {
        r.addHeader(myContact(requestUser(invite)));
        r.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
        return r;
    }

    // ---- responses to the peer's own requests

    private void handleResponse(ResponseEvent event) throws Exception {
        Response r = event.getResponse();
        CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
        if (!Request.INVITE.equals(cseq.getMethod()) || call == null || call.inviteCt == null
                || !callId(r).equals(call.callId)) return;
        int code = r.getStatusCode();
        if (code < 200) {
            if (code > 100 && !call.provisional) {
                call.provisional = true;
                if (call.cancelWanted) cancelOwnInvite();
            }
            return;
        }
        if (code / 100 == 2) {
            Dialog d = event.getDialog() != null ? event.getDialog() : call.dialog;
            d.sendAck(d.createAck(cseq.getSeqNumber()));
            if (lastResponseCode == 0) {
                lastResponseCode = code;
                call.dialog = d;
                established = true;
            }
        } else {   // the transaction layer ACKs a failure itself
            lastResponseCode = code;
            endCall();
        }
    }

    // ---- SDP

    /** One m-line of an offer. */
    private static final class MLine {
        String type;
        int port;
        String proto;
        final List<String> fmts = new ArrayList<>();
        final Map<String, String> rtpmap = new LinkedHashMap<>();
        final Map<String, String> fmtp = new LinkedHashMap<>();
        String dir;
    }

    private static List<MLine> parse(String sdp) {
        List<MLine> lines = new ArrayList<>();
        String sessionDir = "sendrecv";
        MLine m = null;
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                String[] f = line.substring(2).split("\\s+");
                m = new MLine();
                m.type = f[0];
                m.port = Integer.parseInt(f[1].split("/")[0]);
                m.proto = f[2];
                for (int i = 3; i < f.length; i++) m.fmts.add(f[i]);
                lines.add(m);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                if (m == null) sessionDir = line.substring(2); else m.dir = line.substring(2);
            } else if (m != null && (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:"))) {
                String pt = line.substring(line.indexOf(':') + 1).split("\\s+")[0];
                (line.startsWith("a=rtpmap:") ? m.rtpmap : m.fmtp).put(pt, line);
            }
        }
        for (MLine l : lines) if (l.dir == null) l.dir = sessionDir;
        return lines;
    }

    /** Answer to an offer: per m-line its first codec (plus telephone-event), on this call's sockets. */
    private String answer(Call c, String offerSdp) throws Exception {
        StringBuilder sb = sdpHead(c);
        List<MLine> offer = parse(offerSdp);
        for (int i = 0; i < offer.size(); i++) {
            MLine o = offer.get(i);
            Media media = i < c.media.size() ? c.media.get(i) : null;
            boolean wanted = o.port != 0 && (o.type.equals("audio") || o.type.equals("video"));
            if (wanted && (media == null || media.video != o.type.equals("video"))) {
                if (media != null) media.socket.close();
                media = new Media(o.type.equals("video"));
                while (c.media.size() <= i) c.media.add(null);
                c.media.set(i, media);
            }
            if (!wanted) {
                sb.append("m=").append(o.type).append(" 0 ").append(o.proto).append(' ')
                        .append(String.join(" ", o.fmts)).append("\r\n");
                continue;
            }
            List<String> pts = new ArrayList<>();
            String event = null;
            for (String pt : o.fmts) {
                boolean isEvent = o.rtpmap.getOrDefault(pt, "").contains("telephone-event");
                if (isEvent && event == null) event = pt;
                if (!isEvent && pts.isEmpty()) pts.add(pt);
            }
            if (pts.isEmpty()) pts.add(o.fmts.get(0));
            if (event != null && !pts.contains(event)) pts.add(event);
            sb.append("m=").append(o.type).append(' ').append(media.socket.getLocalPort()).append(' ')
                    .append(o.proto).append(' ').append(String.join(" ", pts)).append("\r\n");
            for (String pt : pts) {
                String map = o.rtpmap.get(pt);
                if (map == null && pt.equals("0")) map = "a=rtpmap:0 PCMU/8000";
                if (map == null && pt.equals("8")) map = "a=rtpmap:8 PCMA/8000";
                if (map != null) sb.append(map).append("\r\n");
                if (o.fmtp.containsKey(pt)) sb.append(o.fmtp.get(pt)).append("\r\n");
            }
            // The direction mirrors the offer's: sendonly becomes recvonly and recvonly becomes
            // sendonly. Any other value, including an unknown one, becomes sendrecv. The Media
            // socket still echoes every packet it receives whatever direction was agreed, so a
            // recvonly answer does not stop RTP from being sent back.
            String dir = o.dir.equals("sendonly") ? "recvonly" : o.dir.equals("recvonly") ? "sendonly"
                    : o.dir.equals("inactive") ? "inactive" : "sendrecv";
            sb.append("a=").append(dir).append("\r\n");
        }
        return sb.toString();
    }

    /** The peer's own offer: audio PCMU/PCMA/telephone-event, and VP8/H264 for each video socket. */
    private String offer(Call c) {
        if (c.media.isEmpty()) c.media.add(new Media(false));
        StringBuilder sb = sdpHead(c);
        for (Media m : c.media) {
            if (m == null) continue;
            if (!m.video) {
                sb.append("m=audio ").append(m.socket.getLocalPort()).append(" RTP/AVP 0 8 101\r\n")
                        .append("a=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n")
                        .append("a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n");
            } else {
                sb.append("m=video ").append(m.socket.getLocalPort()).append(" RTP/AVP 96 97\r\n")
                        .append("a=rtpmap:96 VP8/90000\r\na=rtpmap:97 H264/90000\r\n")
                        .append("a=fmtp:97 profile-level-id=42e01f;packetization-mode=1\r\n");
            }
            sb.append("a=sendrecv\r\n");
        }
        return sb.toString();
    }

    private StringBuilder sdpHead(Call c) {
        long session = Math.abs(c.callId.hashCode());
        return new StringBuilder("v=0\r\no=sippeer ").append(session).append(' ').append(++c.sdpVersion)
                .append(" IN IP4 127.0.0.1\r\ns=sippeer\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n");
    }

    // ---- RTP echo

    /** A UDP socket on 127.0.0.1 that counts every packet and sends it back to where it came from. */
    private final class Media implements Runnable {
        final boolean video;
        final DatagramSocket socket;

        Media(boolean video) {
            this.video = video;
            try {
                socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Thread t = new Thread(this, "sippeer-rtp-" + socket.getLocalPort());
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void run() {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    rtpPackets.incrementAndGet();
                    if (video) videoRtpPackets.incrementAndGet();
                    // Each packet is returned byte for byte, with the sender's own SSRC, sequence
                    // numbers and timestamps. A real far phone sends its own RTP stream with a
                    // separate SSRC and paces it independently of what it receives.
                    socket.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                } catch (Exception e) {
                    if (socket.isClosed()) return;   // closed on the call's end or stop()
                }
            }
        }
    }

    // ---- helpers

    /** Ends the current call (if any): no established call, media sockets closed. */
    private void endCall() {
        established = false;
        Call c = call;
        call = null;
        if (c == null) return;
        if (c.answerTask != null) c.answerTask.cancel(false);
        for (Media m : c.media) if (m != null) m.socket.close();
    }

    private interface Action {
        void run() throws Exception;
    }

    private void run(Action a) {
        if (stopped || worker == null) return;
        try {
            worker.execute(() -> {
                try {
                    a.run();
                } catch (Exception e) {
                    log(e.toString());
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // stopped meanwhile
        }
    }

    private ContactHeader myContact(String contactUser) throws Exception {
        SipURI uri = addresses.createSipURI(contactUser, "127.0.0.1");
        uri.setPort(port);
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    private String requestUser(Request req) {
        URI uri = req.getRequestURI();
        String u = uri instanceof SipURI ? ((SipURI) uri).getUser() : null;
        return u != null ? u : user;
    }

    private static String callId(Message m) {
        return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static String body(Request req) {
        byte[] raw = req.getRawContent();
        return raw == null ? "" : new String(raw, StandardCharsets.UTF_8);
    }

    /** Wall-clock milliseconds; real time also under Robolectric, which fakes System.currentTimeMillis(). */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private static String tag() {
        return Integer.toHexString(RANDOM.nextInt() & 0x7fffffff);
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void log(String msg) {
        System.err.println("sippeer " + domain + ": " + msg);
    }
}
