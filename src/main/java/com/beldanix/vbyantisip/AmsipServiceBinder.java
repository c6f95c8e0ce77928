/*
 * A binder that hands the service instance to clients in the same process; AmsipApplication casts
 * it to reach the service.
 */
package com.beldanix.vbyantisip;

import android.os.Binder;

import com.beldanix.amsip.AmsipServiceBase;

public class AmsipServiceBinder extends Binder {
	private AmsipServiceBase service;

	public AmsipServiceBinder(AmsipServiceBase service) {
		this.service = service;
	}

	public AmsipServiceBase getService() {
		return this.service;
	}
}
