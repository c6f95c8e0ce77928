/*
 * Copies SIP account, media, network and voice-processing settings from the app's default
 * SharedPreferences into the fields and setters inherited from AmsipAccount. The constructor seeds
 * defaults from the preference XML resources. Each OnloadPreference override then reads one group
 * of keys through the context it is given. Numbers are stored as strings and parsed, and a fixed
 * fallback replaces any value that fails to parse. Two loaders also write back: the main one
 * stores a generated instance id, and the other-settings one clears the fast-audio flags.
 */
package com.beldanix.vbyantisip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityManager;

import com.beldanix.amsip.AmsipAccount;
import com.beldanix.amsip.AmsipLog;

import java.util.UUID;

/**
 * Every loader fetches the default SharedPreferences again, so calling one a second time picks up
 * whatever has been stored since the previous call.
 */
public class AmsipAccountXmlPreference extends AmsipAccount {
	/**
	 * Tag passed to AmsipLog for the log lines written by the main, secondary and voice loaders.
	 */
	private final String mTag = "AmsipAccount";

	public AmsipAccountXmlPreference(Context context) {
		super();
		
		// Seeds defaults from the preference XML resources in the constructor, before any loader
		// reads a key.
		PreferenceManager.setDefaultValues(context, R.xml.pref_sip_account, false);
		PreferenceManager.setDefaultValues(context, R.xml.pref_sip_optional, false);
		PreferenceManager.setDefaultValues(context, R.xml.pref_media_audio, false);
		PreferenceManager.setDefaultValues(context, R.xml.pref_media_video, false);
		PreferenceManager.setDefaultValues(context, R.xml.pref_media_advanced_audio, false);
		PreferenceManager.setDefaultValues(context, R.xml.pref_media_advanced_video, false);
		PreferenceManager.setDefaultValues(context, R.xml.pref_other_advanced_settings, false);
		PreferenceManager.setDefaultValues(context, R.xml.pref_other_settings, false);	
	}

    @Override
    public void OnloadPreferenceAudioCodecs(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		key_audiocodec_list = sharedPref.getString("key_audiocodec_list", "OPUS/48000‚‗‚G722/8000‚‗‚SPEEX/16000‚‗‚SPEEX/8000‚‗‚GSM/8000‚‗‚iLBC/8000‚‗‚SILK/16000‚‗‚SILK/8000‚‗‚iSAC/16000‚‗‚G726-40/8000‚‗‚G726-32/8000‚‗‚G726-24/8000‚‗‚G726-16/8000‚‗‚G729/8000‚‗‚AMR/8000‚‗‚AMR-WB/16000‚‗‚PCMU/8000‚‗‚PCMA/8000");
		// Each codec flag is read on its own, apart from the list string above; opus, both speex
		// rates, gsm, pcmu and pcma default to enabled.
		key_audiocodec_opus = sharedPref.getBoolean("key_audiocodec_opus", true);
		key_audiocodec_silkwb = sharedPref.getBoolean("key_audiocodec_silkwb", false);
		key_audiocodec_isac16 = sharedPref.getBoolean("key_audiocodec_isac16", false);
		key_audiocodec_speex16 = sharedPref.getBoolean("key_audiocodec_speex16", true);
		key_audiocodec_g722 = sharedPref.getBoolean("key_audiocodec_g722", false);
		key_audiocodec_silknb = sharedPref.getBoolean("key_audiocodec_silknb", false);
		key_audiocodec_speex8 = sharedPref.getBoolean("key_audiocodec_speex8", true);
		key_audiocodec_ilbc = sharedPref.getBoolean("key_audiocodec_ilbc", false);
		key_audiocodec_gsm = sharedPref.getBoolean("key_audiocodec_gsm", true);
		key_audiocodec_pcmu = sharedPref.getBoolean("key_audiocodec_pcmu", true);
		key_audiocodec_pcma = sharedPref.getBoolean("key_audiocodec_pcma", true);
		key_audiocodec_g729 = sharedPref.getBoolean("key_audiocodec_g729", false);

		try {
			// Example: a stored "120" parses but fails the range check below and becomes 101,
			// while "abc" throws and also becomes 101.
			key_telephoneevent_payload = Integer.parseInt(sharedPref.getString("key_telephoneevent_payload", "101"));
		} catch (Exception e){
			key_telephoneevent_payload = 101;
		}
		//keep the payload type within the dynamic RTP range
		if (key_telephoneevent_payload<96 || key_telephoneevent_payload>127)
			key_telephoneevent_payload = 101;
		
	}

    @Override
	public void OnloadPreferenceMain(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // Any unparsable stored level, such as "verbose", falls back to 3.
            setKey_debug_level(Integer.parseInt(sharedPref.getString("key_debug_level", "3")));
        } catch (Exception e){
            setKey_debug_level(3);
        }
		
		// A null default keeps an unset domain null; the push block below then leaves the push
		// flag exactly as stored.
		setDomain(sharedPref.getString("key_domain", null));
		
		setUserid(sharedPref.getString("key_username", null));
		setPasswd(sharedPref.getString("key_password", null));
		setIdentity(sharedPref.getString("key_identity", null));
		setOutboundProxy(sharedPref.getString("key_outboundproxy", null));

		// With no stored protocol the transport is "tcp".
		setTransport(sharedPref.getString("key_protocol", "tcp"));

		// The parsed interval is provisional: the push rules and the one-hour cap at the end of
		// this method can still replace it.
		String intervalString = sharedPref.getString("key_interval", "600");
		try {
			setRegisterInterval(Integer.parseInt(intervalString));
		} catch (Exception e){
			setRegisterInterval(600);
		}

		// Called only after domain, user, password, identity, proxy, transport and interval are
		// assigned; its return value is not used here.
		isDefined();
		
		try {
			key_samplerate = Integer.parseInt(sharedPref.getString("key_samplerate", "16000"));
		} catch (Exception e){
			key_samplerate = 16000;
		}
		
		key_ipv6 = sharedPref.getBoolean("key_ipv6", false);
		key_automaticmasquerading = sharedPref.getBoolean("key_automaticmasquerading", false);
		
		try {
			// Zero is both the default and the parse-failure value for the local SIP port.
			key_local_sip_port = Integer.parseInt(sharedPref.getString("key_local_sip_port", "0"));
		} catch (Exception e){
			key_local_sip_port = 0;
		}

		try {
			key_dscp_sip = Integer.parseInt(sharedPref.getString("key_dscp_sip", "0"));
		} catch (Exception e){
			key_dscp_sip = 0;
		}

		key_videocodec_h264_hw_encoder = sharedPref.getBoolean("key_videocodec_h264_hw_encoder", false);
		key_videocodec_h264_hw_decoder = sharedPref.getBoolean("key_videocodec_h264_hw_decoder", false);

		// Both hardware codec names fall back to the literal "default" rather than null.
		key_h264_hardware_encoder_name = sharedPref.getString("key_h264_hardware_encoder_name", "default");
		key_h264_hardware_decoder_name = sharedPref.getString("key_h264_hardware_decoder_name", "default");

        //unique instance id, generated once and stored in the shared preferences
        key_sip_instance = sharedPref.getString("key_sip_instance", null);
        // Example: on first run the key is absent, so a random UUID is generated and saved; later
        // loads read that stored id back, so it stays the same across runs, and a stored "0" is
        // treated like a missing id.
        if (key_sip_instance==null || key_sip_instance.equalsIgnoreCase("0")){
            key_sip_instance = UUID.randomUUID().toString();

            // We need an editor object to make preference changes.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("key_sip_instance", key_sip_instance);
            // apply commits to disk asynchronously, but the in-memory preferences change at once,
            // so later reads in this process see the new id.
            editor.apply();
        }

		// The three push values are cleared on every load, so values from an earlier load do not
		// survive when the domain or package check below fails.
		key_pnprovider = null;
		key_pnparam = null;
		key_pnprid = null;

		key_use_push_notification = sharedPref.getBoolean("key_use_push_notification", true);
		// Example: domain set and stored push true gives push false first, then true again only
		// when the domain, package and push-id checks all pass; with a null domain the stored flag
		// is kept unchanged.
		if (getDomain()!=null && key_use_push_notification){
			//push stays off unless the account is on the provider's own domain with a push id
			key_use_push_notification = false;
			
			String packageName = context.getPackageName();
			// Both the domain and the running package name must match before any push value is
			// read.
			if ((getDomain().equalsIgnoreCase("sip.vendor.example")
					|| getDomain().contains("vendor.example")) 
					&& packageName.equalsIgnoreCase("com.beldanix.vbyantisip")){
				//from android shared preference
				key_pnprovider = sharedPref.getString("key_pnprovider", null);
				key_pnparam = sharedPref.getString("key_pnparam", null);
				key_pnprid = sharedPref.getString("key_pnprid", null);	
				AmsipLog.i(mTag, "key_pnprovider: " + key_pnprovider);
				AmsipLog.i(mTag, "key_pnparam: " + key_pnparam);
				AmsipLog.i(mTag, "key_pnprid: " + key_pnprid);
				
				// An empty or missing push id leaves push off, and the interval then falls to the
				// cap below.
				if (key_pnprid!=null && key_pnprid.length()>0){
					key_use_push_notification = true;
					//with push, the registration can last 24 hours
					setRegisterInterval(86400);
				}				
			}
		}

		//without push, limit the registration interval to one hour
		if (!key_use_push_notification && getRegisterInterval()>3600){
			// Example: push off with a stored 7200 gives 3600; push on with 86400 stays 86400; a
			// null domain with the stored push flag true skips the cap.
			setRegisterInterval(3600);		
		}
	}

    @Override
	public void OnloadPreferenceOther(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		// Outgoing video is off unless the user stored true.
		key_video_enableinoutgoingcalls = sharedPref.getBoolean("key_video_enableinoutgoingcalls", false);

		key_audio_fastoutputsetup = sharedPref.getBoolean("key_audio_fastoutputsetup", false);
		key_audio_fastinputsetup = sharedPref.getBoolean("key_audio_fastinputsetup", false);

		//fast audio setup is turned off in the preferences when accessibility is enabled or on old devices
		AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// This writes false to the stored preferences and to the two fields read above.
		if ((am != null && am.isEnabled()) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// JELLY_BEAN_MR2 is API level 18, so devices at 18 or lower always take this branch; a
			// null AccessibilityManager counts as disabled.
			key_audio_fastoutputsetup = false;
			key_audio_fastinputsetup = false;
			// We need an editor object to make preference changes.
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("key_audio_fastoutputsetup", false);
			editor.putBoolean("key_audio_fastinputsetup", false);
			// The stored flags stay false after this, even if accessibility is turned off later,
			// until they are set to true again in storage.
			editor.apply();
		}

		// DTMF mode, video size and frame rate are kept as the stored strings; the frame rate is
		// not parsed here.
		key_dtmfmode = sharedPref.getString("key_dtmfmode", "telephone-event");
		key_video_size = sharedPref.getString("key_video_size", "default");
		key_video_fps = sharedPref.getString("key_video_fps", "15");
		key_video_disablecamera = sharedPref.getBoolean("key_video_disablecamera", false);

		try{
			// An unparsable ringer duration falls back to 40.
			key_ringer_duration = Integer.parseInt(sharedPref.getString("key_ringer_duration", "40"));
		}
		catch (Exception exc)
		{
			key_ringer_duration = 40;
		}
		
		// The four replacement strings are read as stored; only the last defaults to an empty
		// string.
		key_phonenumber_replace_plus = sharedPref.getString("key_phonenumber_replace_plus", "+");
		key_phonenumber_replace_00 = sharedPref.getString("key_phonenumber_replace_00", "00");
		key_phonenumber_replace_0 = sharedPref.getString("key_phonenumber_replace_0", "0");
		key_phonenumber_replace_other = sharedPref.getString("key_phonenumber_replace_other", "");
	}

    @Override
	public void OnloadPreferenceSecondary(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		try {
			// The two rates share one try block, so a bad download value resets an already parsed
			// upload value too: "256" and "x" give 128 and 128.
			key_videouploadrate = Integer.parseInt(sharedPref.getString("key_videouploadrate", "128"));
			key_videodownloadrate = Integer.parseInt(sharedPref.getString("key_videodownloadrate", "128"));			
		} catch (Exception e){
			AmsipLog.i(mTag, "readFromXmlPreferenceVariousOptions: bad value for upload/download video rate");
			key_videouploadrate = 128;
			key_videodownloadrate = 128;
		}

		try {
			// Same shared fallback: one bad DSCP string resets both audio and video to 56 and 40.
			key_dscp_audio = Integer.parseInt(sharedPref.getString("key_dscp_audio", "56"));
			key_dscp_video = Integer.parseInt(sharedPref.getString("key_dscp_video", "40"));
		} catch (Exception e){
			key_dscp_audio = 56;
			key_dscp_video = 40;
		}

		// Server addresses and TURN credentials default to null when they have never been stored.
		key_stunserver = sharedPref.getString("key_stunserver", null);
		key_turnserver = sharedPref.getString("key_turnserver", null);
		key_turnlogin = sharedPref.getString("key_turnlogin", null);
		key_turnpassword = sharedPref.getString("key_turnpassword", null);
		try {
			key_stunport = Integer.parseInt(sharedPref.getString("key_stunport", "3478"));
			// A bad TURN port also resets a valid STUN port, since both sit in one try block.
			key_turnport = Integer.parseInt(sharedPref.getString("key_turnport", "3478"));
		} catch (Exception e){
			key_stunport = 3478;
			key_turnport = 3478;
		}

		// The profile is stored under the key "key_encryption", not under a key matching the field
		// name, so that key must stay the same in the preference XML.
		key_rtp_profile = sharedPref.getString("key_encryption", "RTP/AVP");
			
		try {
			// An unparsable range value falls back to 40100.
			key_rtp_port_range = Integer.parseInt(sharedPref.getString("key_rtp_port_range", "40100"));
		} catch (Exception e){
			key_rtp_port_range = 40100;
		}
	
		// The three ENUM flags default to off, and the DNS server to null.
		key_enum_e164arpa = sharedPref.getBoolean("key_enum_e164arpa", false);					
		key_enum_enumererorg = sharedPref.getBoolean("key_enum_enumererorg", false);
		key_enum_enumererorg_dnsserver = sharedPref.getString("key_enum_enumererorg_dnsserver", null);
		key_enum_bypass_provider = sharedPref.getBoolean("key_enum_bypass_provider", false);
		
	}

    @Override
	public void OnloadPreferenceVideoCodecs(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		// The ordered video codec list is kept as the single string exactly as stored.
		key_videocodec_list = sharedPref.getString("key_videocodec_list", "VP8/90000‚‗‚VP9/90000‚‗‚H264/90000‚‗‚H263-1998/90000‚‗‚MP4V-ES/90000‚‗‚H263/90000‚‗‚XVP9/90000");

		// Only VP8 and H264 default to enabled.
		key_videocodec_vp8 = sharedPref.getBoolean("key_videocodec_vp8", true);
		key_videocodec_vp9 = sharedPref.getBoolean("key_videocodec_vp9", false);
		key_videocodec_h264 = sharedPref.getBoolean("key_videocodec_h264", true);
		key_videocodec_mp4v = sharedPref.getBoolean("key_videocodec_mp4v", false);
		key_videocodec_h2631998 = sharedPref.getBoolean("key_videocodec_h2631998", false);
		key_videocodec_h263 = sharedPref.getBoolean("key_videocodec_h263", false);
		key_videocodec_xvp9 = sharedPref.getBoolean("key_videocodec_xvp9", false);
	}

    @Override
	public void OnloadPreferenceVoice(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		// Echo cancellation goes through the inherited setter, while the other voice options below
		// are assigned to fields directly.
		setEchoCancellation(sharedPref.getBoolean("key_echocancellation", true));
		key_haveearpiecemode = sharedPref.getBoolean("key_haveearpiecemode", true);

		//alternative implementations...
		key_apm_alternative = sharedPref.getString("key_apm_alternative", "0");	

		// Defaults to true, like the other processing flags below.
		key_apm_in_earpiecemode = sharedPref.getBoolean("key_apm_in_earpiecemode", true);		

		key_agc = sharedPref.getBoolean("key_agc", true);			
		key_noisesuppression = sharedPref.getBoolean("key_noisesuppression", true);

		key_highpassfilter = sharedPref.getBoolean("key_highpassfilter", true);			
		key_echo_limiter = sharedPref.getBoolean("key_echo_limiter", true);			

		try {
			// Float.valueOf takes forms such as "2e-2"; text like "abc" throws and gives 0.02f.
			key_threshold = Float.valueOf(sharedPref.getString("key_threshold", "0.02"));
		} catch (Exception e){
			key_threshold = 0.02f;
		}

		try {
			key_speed = Float.valueOf(sharedPref.getString("key_speed", "0.02"));
		} catch (Exception e){
			key_speed = 0.02f;
		}			

		try {
			key_force = Float.valueOf(sharedPref.getString("key_force", "50.0"));
		} catch (Exception e){
			key_force = 50.0f;
		}	
		
		try {
			// Integer.valueOf is unboxed into the field, so a decimal string such as "300.5"
			// throws and gives 300.
			key_sustain = Integer.valueOf(sharedPref.getString("key_sustain", "300"));
		} catch (Exception e){
			key_sustain = 300;
		}

		// All four gains are preset to 1.0 and parsed in one try block, so a single bad value
		// resets them all: valid speaker-off gains followed by "loud" for speaker-on output leave
		// every gain at 1.0.
		key_outputgain_speakeroff = 1.0f;		
		key_inputgain_speakeroff = 1.0f;
		key_outputgain_speakeron = 1.0f;		
		key_inputgain_speakeron = 1.0f;
		try {				
			key_outputgain_speakeroff = Float.valueOf(sharedPref.getString("key_outputgain_speakeroff", "1.0"));
			key_inputgain_speakeroff = Float.valueOf(sharedPref.getString("key_inputgain_speakeroff", "1.0"));				
			
			key_outputgain_speakeron = Float.valueOf(sharedPref.getString("key_outputgain_speakeron", "1.0"));
			key_inputgain_speakeron = Float.valueOf(sharedPref.getString("key_inputgain_speakeron", "1.0"));		
		} catch (Exception e){
			AmsipLog.i(mTag, "readFromXmlPreferenceVoiceSettings: bad value for gain settings");
			key_outputgain_speakeroff = 1.0f;		
			key_inputgain_speakeroff = 1.0f;
			key_outputgain_speakeron = 1.0f;		
			key_inputgain_speakeron = 1.0f;
		}
	}
}
