/*
 * Stand-in for the outside SIP/media SDK (not available): the account the SDK registers and calls
 * with. The app fills it from its preferences (AmsipAccountXmlPreference); the fields are read by
 * AmsipTask when it registers, calls and negotiates media.
 */
package com.beldanix.amsip;

import android.content.Context;

public abstract class AmsipAccount {
    public String app_version;
    public boolean key_agc;
    public String key_apm_alternative;
    public boolean key_apm_in_earpiecemode;
    public boolean key_audio_fastinputsetup;
    public boolean key_audio_fastoutputsetup;
    public boolean key_audiocodec_g722;
    public boolean key_audiocodec_g729;
    public boolean key_audiocodec_gsm;
    public boolean key_audiocodec_ilbc;
    public boolean key_audiocodec_isac16;
    public String key_audiocodec_list;
    public boolean key_audiocodec_opus;
    public boolean key_audiocodec_pcma;
    public boolean key_audiocodec_pcmu;
    public boolean key_audiocodec_silknb;
    public boolean key_audiocodec_silkwb;
    public boolean key_audiocodec_speex16;
    public boolean key_audiocodec_speex8;
    public boolean key_automaticmasquerading;
    public int key_dscp_audio;
    public int key_dscp_sip;
    public int key_dscp_video;
    public String key_dtmfmode;
    public boolean key_echo_limiter;
    public boolean key_enum_bypass_provider;
    public boolean key_enum_e164arpa;
    public boolean key_enum_enumererorg;
    public String key_enum_enumererorg_dnsserver;
    public float key_force;
    public String key_h264_hardware_decoder_name;
    public String key_h264_hardware_encoder_name;
    public boolean key_haveearpiecemode;
    public boolean key_highpassfilter;
    public float key_inputgain_speakeroff;
    public float key_inputgain_speakeron;
    public boolean key_ipv6;
    public int key_local_sip_port;
    public boolean key_noisesuppression;
    public float key_outputgain_speakeroff;
    public float key_outputgain_speakeron;
    public String key_phonenumber_replace_0;
    public String key_phonenumber_replace_00;
    public String key_phonenumber_replace_other;
    public String key_phonenumber_replace_plus;
    public String key_pnparam;
    public String key_pnprid;
    public String key_pnprovider;
    public int key_ringer_duration;
    public int key_rtp_port_range;
    public String key_rtp_profile;
    public int key_samplerate;
    public String key_sip_instance;
    public float key_speed;
    public int key_stunport;
    public String key_stunserver;
    public int key_sustain;
    public int key_telephoneevent_payload;
    public float key_threshold;
    public String key_turnlogin;
    public String key_turnpassword;
    public int key_turnport;
    public String key_turnserver;
    public boolean key_use_push_notification;
    public boolean key_video_disablecamera;
    public boolean key_video_enableinoutgoingcalls;
    public String key_video_fps;
    public String key_video_size;
    public boolean key_videocodec_h263;
    public boolean key_videocodec_h2631998;
    public boolean key_videocodec_h264;
    public boolean key_videocodec_h264_hw_decoder;
    public boolean key_videocodec_h264_hw_encoder;
    public String key_videocodec_list;
    public boolean key_videocodec_mp4v;
    public boolean key_videocodec_vp8;
    public boolean key_videocodec_vp9;
    public boolean key_videocodec_xvp9;
    public int key_videodownloadrate;
    public int key_videouploadrate;
    private String mDomain;
    private String mUserid;
    private String mPasswd;
    private String mIdentity;
    private String mOutboundProxy;
    private String mTransport = "udp";
    private int mRegisterInterval = 3600;
    private boolean mEchoCancellation = true;

    public AmsipAccount() {
    }

    public abstract void OnloadPreferenceMain(Context context);

    public abstract void OnloadPreferenceSecondary(Context context);

    public abstract void OnloadPreferenceOther(Context context);

    public abstract void OnloadPreferenceVoice(Context context);

    public abstract void OnloadPreferenceAudioCodecs(Context context);

    public abstract void OnloadPreferenceVideoCodecs(Context context);

    public void setKey_debug_level(int level) {
        AmsipLog.setKey_debug_level(level);
    }

    public String getDomain() {
        return mDomain;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public String getUserid() {
        return mUserid;
    }

    public void setUserid(String userid) {
        mUserid = userid;
    }

    public String getPasswd() {
        return mPasswd;
    }

    public void setPasswd(String passwd) {
        mPasswd = passwd;
    }

    public String getIdentity() {
        return mIdentity;
    }

    public void setIdentity(String identity) {
        mIdentity = identity;
    }

    public String getOutboundProxy() {
        return mOutboundProxy;
    }

    public void setOutboundProxy(String outboundProxy) {
        mOutboundProxy = outboundProxy;
    }

    public String getTransport() {
        return mTransport;
    }

    /** "UDP", "TCP", "TLS (…)" as the settings store them; kept lower case ("udp", "tcp", "tls"). */
    public void setTransport(String transport) {
        if (transport == null) {
            return;
        }
        String t = transport.trim().toLowerCase(java.util.Locale.US);
        mTransport = t.startsWith("tls") ? "tls" : t.startsWith("tcp") ? "tcp" : "udp";
    }

    public int getRegisterInterval() {
        return mRegisterInterval;
    }

    public void setRegisterInterval(int registerInterval) {
        mRegisterInterval = registerInterval;
    }

    public boolean isEchoCancellation() {
        return mEchoCancellation;
    }

    public void setEchoCancellation(boolean echoCancellation) {
        mEchoCancellation = echoCancellation;
    }

    /** An account can register once it has a domain and a user. */
    public boolean isDefined() {
        return mDomain != null && mDomain.trim().length() > 0 && mUserid != null && mUserid.trim().length() > 0;
    }
}
