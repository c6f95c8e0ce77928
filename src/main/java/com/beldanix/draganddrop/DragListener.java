/*
 * Callbacks fired while a list row is dragged: at start, on each move, and at stop.
 */
package com.beldanix.draganddrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onDrag(int x, int y, ListView listView);
	void onStartDrag(View itemView);
	void onStopDrag(View itemView);
}
