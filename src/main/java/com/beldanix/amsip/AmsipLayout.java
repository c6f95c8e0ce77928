/*
 * Keeps an index-ordered list of layout regions, each with a source identifier, crop mode, border
 * width and colour, position and maximum size. AmsipLayoutRegionSet updates or appends a region.
 * The getters read one field back by index and return 0 past the end. The count from
 * AmsipLayoutRegionGetNREGIONS is the public nregions field, which callers assign apart from the
 * list length.
 */
package com.beldanix.amsip;

import java.util.ArrayList;
import java.util.List;

public class AmsipLayout {

	public int nregions;
	public List<AmsipLayoutRegion>  mAmsipLayoutRegions = new ArrayList<AmsipLayoutRegion>();

	/**
	 * Indices must be filled in order without gaps. With 2 regions stored, index 1 updates in
	 * place and index 2 appends a new region, making the size 3. Index 4 makes ArrayList.add throw
	 * IndexOutOfBoundsException and leaves the list unchanged. Always returns 0.
	 */
	public int AmsipLayoutRegionSet(int region,long ssrc, int crop_mode, int border_width, int border_R, int border_G, int border_B,double x, double y, double w_max, double h_max){
		AmsipLayoutRegion amsipLayoutRegion = null;
		if(this.mAmsipLayoutRegions.size() <= region){
			amsipLayoutRegion = new AmsipLayoutRegion();
		}else{
			amsipLayoutRegion = this.mAmsipLayoutRegions.get(region);
		}
		amsipLayoutRegion.ssrc = ssrc;
		amsipLayoutRegion.crop_mode = crop_mode;
		amsipLayoutRegion.border_width = border_width;
		amsipLayoutRegion.border_R = border_R;
		amsipLayoutRegion.border_G = border_G;
		amsipLayoutRegion.border_B = border_B;
		amsipLayoutRegion.x = x;
		amsipLayoutRegion.y = y;
		amsipLayoutRegion.w_max = w_max;
		amsipLayoutRegion.h_max = h_max;

		// The new object is inserted only after every field is set, and an existing one needs no
		// insert.
		if(this.mAmsipLayoutRegions.size() <= region){
			this.mAmsipLayoutRegions.add(region, amsipLayoutRegion);
		}
		
		return 0;
	}
	
	public int AmsipLayoutRegionGetNREGIONS(){
		return nregions;
	}

	
	public long AmsipLayoutRegionGetSSRC(int region) {
		// An out-of-range index yields 0 here and in each getter below, so 0 cannot tell a missing
		// region from a stored one.
		if(this.mAmsipLayoutRegions.size() <= region){return 0;}
		AmsipLayoutRegion amsipLayoutRegion = this.mAmsipLayoutRegions.get(region);
		return amsipLayoutRegion.ssrc;
	};
	
	public int AmsipLayoutRegionGetCROPMODE(int region) {
		if(this.mAmsipLayoutRegions.size() <= region){return 0;}
		AmsipLayoutRegion amsipLayoutRegion = this.mAmsipLayoutRegions.get(region);
		return amsipLayoutRegion.crop_mode;
	};

	public double AmsipLayoutRegionGetHMAX (int region) {
		if(this.mAmsipLayoutRegions.size() <= region){return 0;}
		AmsipLayoutRegion amsipLayoutRegion = this.mAmsipLayoutRegions.get(region);
		return amsipLayoutRegion.h_max;
	};

	public double AmsipLayoutRegionGetWMAX(int region) {
		if(this.mAmsipLayoutRegions.size() <= region){return 0;}
		AmsipLayoutRegion amsipLayoutRegion = this.mAmsipLayoutRegions.get(region);
		return amsipLayoutRegion.w_max;
	};

	public double AmsipLayoutRegionGetX(int region) {
		if(this.mAmsipLayoutRegions.size() <= region){return 0;}
		AmsipLayoutRegion amsipLayoutRegion = this.mAmsipLayoutRegions.get(region);
		return amsipLayoutRegion.x;
	};

	public double AmsipLayoutRegionGetY(int region) {
		if(this.mAmsipLayoutRegions.size() <= region){return 0;}
		AmsipLayoutRegion amsipLayoutRegion = this.mAmsipLayoutRegions.get(region);
		return amsipLayoutRegion.y;
	};
}
