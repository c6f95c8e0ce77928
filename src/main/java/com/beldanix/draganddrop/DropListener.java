/*
 * Receives the adapter positions that a dragged row moved from and to.
 */
package com.beldanix.draganddrop;

public interface DropListener {
	void onDrop(int from, int to);
}
