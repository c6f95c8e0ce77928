/*
 * Stores media entries in a list indexed by position. AmsipMediaOptionSet updates or appends an
 * entry, and the getters read one field back by index. When the index is past the end they return
 * 0, or null for the attribute string.
 */
package com.beldanix.amsip;

import java.util.ArrayList;
import java.util.List;

public class AmsipMediaOptionArray {

	public List<AmsipMediaOption>  mAmsipMediaOptions = new ArrayList<AmsipMediaOption>();
	
	/**
	 * Indices must be used in order without gaps. With one entry stored, index 0 updates in place,
	 * index 1 appends, and index 3 makes ArrayList.add throw IndexOutOfBoundsException.
	 * local_extra_media_attribute is left as it was.
	 */
	public int AmsipMediaOptionSet(int index, long media_type, long remote_sendrecv, long local_sendrecv, long remote_ssrc, long local_ssrc){
		AmsipMediaOption amsipMediaOption = null;
		if(this.mAmsipMediaOptions.size() <= index){
			amsipMediaOption = new AmsipMediaOption();
		}else{
			amsipMediaOption = this.mAmsipMediaOptions.get(index);
		}
		amsipMediaOption.media_type = media_type;
		amsipMediaOption.remote_sendrecv = remote_sendrecv;
		amsipMediaOption.local_sendrecv = local_sendrecv;
		amsipMediaOption.remote_ssrc = remote_ssrc;
		amsipMediaOption.local_ssrc = local_ssrc;

		if(this.mAmsipMediaOptions.size() <= index){
			this.mAmsipMediaOptions.add(index, amsipMediaOption);
		}
		
		return 0;
	}

	public long AmsipMediaOptionGetMediaType(int index) {
		if(this.mAmsipMediaOptions.size() <= index){return 0;}
		AmsipMediaOption amsipMediaOption = this.mAmsipMediaOptions.get(index);
		return amsipMediaOption.media_type;
	}

	public long AmsipMediaOptionGetRemoteSendRecv(int index) {
		if(this.mAmsipMediaOptions.size() <= index){return 0;}
		AmsipMediaOption amsipMediaOption = this.mAmsipMediaOptions.get(index);
		return amsipMediaOption.remote_sendrecv;
	}
	
	public long AmsipMediaOptionGetLocalSendRecv(int index) {
		if(this.mAmsipMediaOptions.size() <= index){return 0;}
		AmsipMediaOption amsipMediaOption = this.mAmsipMediaOptions.get(index);
		return amsipMediaOption.local_sendrecv;
	}
	
	/**
	 * For entries created through AmsipMediaOptionSet this stays null unless the field is assigned
	 * directly.
	 */
	public String AmsipMediaOptionGetLocalExtraMediaAttribute(int index) {
		if(this.mAmsipMediaOptions.size() <= index){return null;}
		AmsipMediaOption amsipMediaOption = this.mAmsipMediaOptions.get(index);
		return amsipMediaOption.local_extra_media_attribute;
	}
}
