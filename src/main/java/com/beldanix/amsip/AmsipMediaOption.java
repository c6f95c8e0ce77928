/*
 * Mutable record of one media entry: its type, remote and local direction, remote and local source
 * identifiers, and an extra attribute string.
 */
package com.beldanix.amsip;

public class AmsipMediaOption {
	public long media_type;
	public long remote_sendrecv;
	public long local_sendrecv;
	public long remote_ssrc;
	public long local_ssrc;
	public String local_extra_media_attribute;

	public static final int SENDRECV    = 0;
	public static final int SENDONLY    = 1;
	public static final int RECVONLY    = 2;
	public static final int INACTIVE    = 3;
}
