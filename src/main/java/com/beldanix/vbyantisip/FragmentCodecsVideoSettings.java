/*
 * Shows the stored video codec order as a drag-and-drop list and writes each new order back to the
 * default shared preferences under key_videocodec_list. onCreateView reads the separator-joined
 * string and passes each entry to the running AmsipTask. Entries that get -6 go to a hidden list;
 * the rest form the reorderable list. Every drop rebuilds the string from both lists and saves it,
 * and onDestroyView then calls the service's account and codec setup methods.
 */
package com.beldanix.vbyantisip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.draganddrop.DragListener;
import com.beldanix.draganddrop.DragNDropAdapter;
import com.beldanix.draganddrop.DragNDropListView;
import com.beldanix.draganddrop.DropListener;

import java.util.ArrayList;

public class FragmentCodecsVideoSettings extends PreferenceFragment
{
	/**
	 * Entries the codec query did not reject, in stored order; this list is handed to the adapter
	 * and forms the first part of the saved string.
	 */
	private ArrayList<String> content;
	/**
	 * Entries the query answered with -6; they are never shown, but each save appends them after
	 * the reorderable ones so they stay in the preference.
	 */
	private ArrayList<String> content_unsupported;

	private DragNDropAdapter adapter_draganddrop_list;
	private DragNDropListView lv_draganddrop_list;

	private SharedPreferences mConfiguration;

	public FragmentCodecsVideoSettings() {

	}

	/* Listener to apply the changes on the real user view. */
	private final DropListener mDropListener = new DropListener() {
		// The saved order is read from content after the adapter has handled the move. Unsupported
		// entries always go last, and the size check avoids a trailing separator. Example: content
		// VP8, H264 and unsupported XVP9 save as those three names joined in that order.
		public void onDrop(int from, int to) {
			adapter_draganddrop_list.onDrop(from, to);
			lv_draganddrop_list.invalidateViews();

			SharedPreferences.Editor editor = mConfiguration.edit();

			String codecs = TextUtils.join("‚‗‚",
					content.toArray(new String[content.size()]));
			if (content_unsupported.size() > 0) {
				codecs = codecs + "‚‗‚"
						+ TextUtils.join("‚‗‚",
								content_unsupported.toArray(new String[content_unsupported.size()]));
			}
			editor.putString("key_videocodec_list", codecs);
			editor.apply();
			AmsipLog.i("key_videocodec_list", "NEW video codec list: " + codecs);
		}
	};
	
	/**
	 * Hides the dragged row and its handle image and tints it while it moves; onStopDrag undoes
	 * all three.
	 */
	private final DragListener mDragListener = new DragListener() {

		int backgroundColor = 0xFFE0E0E0;
		int defaultBackgroundColor;
		
		public void onDrag(int x, int y, ListView listView) {
		}

		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			// Remembered so onStopDrag can restore it; it stays 0 if onStopDrag ever runs without
			// a preceding onStartDrag.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
			ImageView iv = (ImageView)itemView.findViewById(R.id.dragndrop_imageview);
			if (iv!=null) iv.setVisibility(View.INVISIBLE);
		}

		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = (ImageView)itemView.findViewById(R.id.dragndrop_imageview);
			if (iv!=null) iv.setVisibility(View.VISIBLE);
		}
	};
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.dragndroplistview, container, false);
		String TAG = "key_videocodec_list";

		mConfiguration = PreferenceManager
				.getDefaultSharedPreferences(getActivity()
						.getApplicationContext());

		// Used when the preference was never written: seven codec names joined with the same
		// separator the drop listener writes.
		String codecs = mConfiguration.getString(
				"key_videocodec_list", 
											 "VP8/90000‚‗‚"
											+"VP9/90000‚‗‚"
											+"H264/90000‚‗‚"
											+"H263-1998/90000‚‗‚"
											+"MP4V-ES/90000‚‗‚"
											+"H263/90000‚‗‚"
											+"XVP9/90000"
		);
		
		AmsipServiceBase amsipService = AmsipServiceBase.getService();
		// Without the service or its task the view is returned with no adapter or listeners, so
		// the list stays empty and content is never created.
		if (amsipService == null) {
			AmsipLog.e(TAG, "no AmsipService");
			return view;
		}

		AmsipTask amsipTask = amsipService.getAmsipTask();

		if (amsipTask == null) {
			AmsipLog.e(TAG, "no AmsipTask");
			return view;
		}

		int res=0;
		String[] entries = TextUtils.split(codecs,"‚‗‚");
		
		content = new ArrayList<String>(entries.length);
		content_unsupported = new ArrayList<String>(entries.length);
		for (int i=0; i<entries.length;i++) {
			// Each stored name is passed to the task. Only a result of -6 marks it unsupported;
			// any other value keeps it in the shown list. Both lists keep the stored order.
			res = amsipTask.amvideocodecinfomodify(4,1, entries[i],0,0,0);
			if (res ==-6) {
				AmsipLog.i(TAG, "codecs = (skip) "+i+" "+entries[i]);
				content_unsupported.add(entries[i]);
			}
			else {
				content.add(entries[i]);
				AmsipLog.i(TAG, "codecs = "+i+" "+entries[i]);
			}
		}
		
		AmsipLog.i(TAG, "video codec list: " + codecs);
		AmsipLog.i(TAG, "content.size: " + content.size());
		AmsipLog.i(TAG, "content_unsupported.size: " + content_unsupported.size());
		
		lv_draganddrop_list = (DragNDropListView)view.findViewById(R.id.lv_draganddrop_list);
		adapter_draganddrop_list = new DragNDropAdapter(getActivity(), R.layout.dragitem, R.id.dragndrop_textview,R.id.dragndrop_checkbox, content);
		lv_draganddrop_list.setAdapter(adapter_draganddrop_list);
		lv_draganddrop_list.setDropListener(mDropListener);
		lv_draganddrop_list.setDragListener(mDragListener);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		//save the codec list in amsip
		String TAG = "key_videocodec_list";

		AmsipServiceBase amsipService = AmsipServiceBase.getService();
		if (amsipService == null) {
			AmsipLog.e(TAG, "onDestroyView // no AmsipService");
			return;
		}
		// Runs on every view teardown, after any drops have already saved their order; it returns
		// early when no service is running.
		amsipService.getAccount().OnloadPreferenceAudioCodecs(amsipService);
		amsipService.setupVideoCodecs();
	}
}
