/*
 * Plain mutable holder for one layout region's fields, written and read through AmsipLayout by
 * list index.
 */
package com.beldanix.amsip;

public class AmsipLayoutRegion {
	public long ssrc;
	public int crop_mode;
	public int border_width;
	public int border_R;
	public int border_G;
	public int border_B;
	public double x;
	public double y;
	public double w_max;
	public double h_max;
	
	public static final int SENDRECV    = 0;
	public static final int SENDONLY    = 1;
	public static final int RECVONLY    = 2;
	public static final int INACTIVE    = 3;

}
