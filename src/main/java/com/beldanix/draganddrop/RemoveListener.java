/*
 * Receives the position of a list entry that should be removed.
 */
package com.beldanix.draganddrop;

public interface RemoveListener {
	void onRemove(int which);
}
