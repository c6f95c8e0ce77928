/*
 * Stand-in for the outside SIP/media SDK (not available): its SIP stack. Signalling is handed on
 * to JAIN-SIP (only the javax.sip interfaces are used), media to RtpSession. One instance per start
 * of the SIP layer.
 */
package com.beldanix.amsip;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmsipTask {
    private static final String mTag = "AmsipTask";
    private static volatile AmsipTask sTask;

    /** scheme, user part (optional), host part; the address may sit inside a name-addr's angle brackets */
    private static final Pattern URI = Pattern.compile("^(?:[^<]*<)?\\s*(sips?|tel):(?:([^@;>?]*)@)?([^;>?]*)");

    final AmsipServiceBase mService;
    final AmsipAccount mAccount;

    AmsipTask(AmsipServiceBase service, AmsipAccount account) {
        mService = service;
        mAccount = account;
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

    // ------------------------------------------------------------------ lifecycle (filled in with the SIP stack)

    boolean start() {
        sTask = this;
        return false;
    }

    void register() {
    }

    void unregister() {
    }

    void shutdown() {
        if (sTask == this) {
            sTask = null;
        }
    }

    void invite(String target, boolean video) {
    }

    void answer(AmsipCall call) {
    }

    void reject(AmsipCall call, int code, String reason) {
    }

    void terminate(AmsipCall call) {
    }

    void updateMedia(AmsipCall call, boolean hold, boolean video) {
    }

    void setMuted(AmsipCall call, boolean muted) {
    }

    void sendDtmf(AmsipCall call, char digit) {
    }

    void stopRinging() {
    }

    public int amsessionrefer(int did, String referTo, String referredBy) {
        return -1;
    }

    public AmsipRtpStats amsessiongetaudiostats(int did) {
        return null;
    }

    public AmsipRtpStats amsessiongetvideostats(int did) {
        return null;
    }

    public float amsessiongetaudioremotepacketloss(int did) {
        return -1;
    }

    public float amsessiongetvideoremotepacketloss(int did) {
        return -1;
    }

    public String amoptionenumlookup(String domain, String arg1, String arg2) {
        return null;
    }

    public int amcodecinfomodify(int slot, int enable, String name, int arg3, int arg4, int arg5) {
        return 0;
    }

    public int amvideocodecinfomodify(int slot, int enable, String name, int arg3, int arg4, int arg5) {
        return 0;
    }
}
