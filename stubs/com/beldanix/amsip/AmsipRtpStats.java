/*
 * Stand-in for the outside SIP/media SDK (not available): RTP statistics of one media stream,
 * computed by RtpSession from the packets that actually arrived.
 */
package com.beldanix.amsip;

public class AmsipRtpStats {
    /** bits per second */
    public float upload_rate;
    /** bits per second */
    public float download_rate;
    /** lost share of the expected packets, in percent */
    public float cur_packet_loss_fraction;
    /** seconds */
    public float rtt;
    public float jitter_ms;
    public int incoming_received;
}
