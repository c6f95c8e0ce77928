/*
 * Dial screen with a target text field, a twelve-key on-screen pad, and buttons for an audio call,
 * a video call and delete. Pad keys go through onPressed to keyPressed, which feeds synthetic
 * key-down events into the text field; long presses give '+' on zero and clear the field on
 * delete. onCreateView inflates the layout and builds the pad, and onActivityCreated wires
 * listeners and icons once the view exists. onResume and onPause carry the typed text through the
 * static mContactNumber, so it survives the view being rebuilt. Call paths ignore input unless
 * mVisible from FragmentExt is true, and need a running AmsipServiceBase and non-empty text.
 */
package com.beldanix.vbyantisip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.utils.EmailUtils;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FragmentDialpad extends FragmentExt implements View.OnClickListener, View.OnLongClickListener,
										DialpadKeyButton.OnPressedListener
{
	public static final String ARG_TARGETURI = "targeturi";
	/**
	 * Static, so text saved in onPause or passed as ARG_TARGETURI is shared by every instance of
	 * this fragment and restored in onResume.
	 */
	private static String mContactNumber = null;
	private EditText mEditText_target;
	private Button mButton_call;
	private Button mButton_call_video;
	private Button mButton_delete;
	private TableLayout mTL_dialpad;

	/**
	 * IME_NULL and IME_ACTION_GO (a hardware Enter gives either, on its key-down and again on its
	 * key-up, which is consumed) both hide the keyboard and start an audio call.
	 * Empty text or a missing service still consumes the event without calling. Other actions
	 * return false so default handling runs.
	 */
	private boolean handleEditorAction(TextView textview, int actionId, KeyEvent keyevent)
	{
		if(!mVisible) { return false;} // only parse this while the fragment is visible
		if ((actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO)
				&& keyevent != null && keyevent.getAction() != KeyEvent.ACTION_DOWN) {
			return true; // Enter's key-up: the call was placed on its key-down
		}
		// Both branches below do the same work: hide the keyboard, then dial the text as an audio
		// call unless it is empty or no service is running.
		if (actionId == EditorInfo.IME_NULL){
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText_target.getWindowToken(), 0);

			if (mEditText_target.getText().length() == 0) {
				return true;
			}

			AmsipServiceBase amsipService = AmsipServiceBase.getService();
			if (amsipService == null) {
				return true;
			}

			amsipService.initiateOutgoingCall(mEditText_target.getText().toString(), false);
			return true;
		}
		else if (actionId == EditorInfo.IME_ACTION_GO){
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText_target.getWindowToken(), 0);

			if (mEditText_target.getText().length() == 0) {
				return true;
			}

			AmsipServiceBase amsipService = AmsipServiceBase.getService();
			if (amsipService == null) {
				return true;
			}

			amsipService.initiateOutgoingCall(mEditText_target.getText().toString(), false);
			return true;
		}
		else return false;
	}

	/**
	 * Clears the field when its text equals the hint string resource, so the user starts from
	 * empty; an empty field is left as is.
	 */
	private void onTargetClicked(View view)
	{
		if(!mVisible) { return;} // only parse this while the fragment is visible
		if (mEditText_target.getText().length() == 0) {
			return;
		}

		String number = mEditText_target.getText().toString();

		if (number.compareTo(getString(R.string.dialerKeyboardHintText)) == 0) {
			mEditText_target.setText("");
		}
	}
	
	/**
	 * Touching the field hides the on-screen pad. Returning false lets the EditText still handle
	 * the touch itself, such as placing the cursor.
	 */
	private boolean onTargetTouched(View view, MotionEvent event)
	{
		if(!mVisible) { return false;} // only parse this while the fragment is visible
		view.requestFocusFromTouch();
		mTL_dialpad.setVisibility(View.GONE);
		return false;
	}
	
	/**
	 * Sends the key through the EditText's own onKeyDown so it inserts or deletes at the cursor as
	 * a hardware key would; only a key-down event is sent.
	 */
	private void keyPressed(int keyCode) {
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		mEditText_target.onKeyDown(keyCode, event);
		// If the cursor is at the end of the text we hide it.
		final int length = mEditText_target.length();
		// Example: text "12" with the caret at 2 hides the cursor, and a caret at 1 keeps it
		// shown. Nothing here turns the cursor back on.
		if (length == mEditText_target.getSelectionStart() && length == mEditText_target.getSelectionEnd()) {
			mEditText_target.setCursorVisible(false);
		}
	}
	
	/**
	 * The four arrays are parallel, with index i of each describing the same key. They must keep
	 * the order and twelve-entry length of buttonIds, or keys get the wrong labels or the loop
	 * runs past a shorter array.
	 */
	private void setupKeypad(View fragmentView){
		final int[] buttonIds = new int[] {
				R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
				R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, 
				R.id.star, R.id.pound};
		final int[] keyIds = new int[] {
				R.string.dialpad_0_number, R.string.dialpad_1_number,
				R.string.dialpad_2_number, R.string.dialpad_3_number,
				R.string.dialpad_4_number, R.string.dialpad_5_number,
				R.string.dialpad_6_number, R.string.dialpad_7_number,
				R.string.dialpad_8_number, R.string.dialpad_9_number,
				R.string.dialpad_star_number, R.string.dialpad_pound_number};
		final int[] letterIds = new int[] {
				R.string.dialpad_0_letters, R.string.dialpad_1_letters,
				R.string.dialpad_2_letters, R.string.dialpad_3_letters,
				R.string.dialpad_4_letters, R.string.dialpad_5_letters,
				R.string.dialpad_6_letters, R.string.dialpad_7_letters,
				R.string.dialpad_8_letters, R.string.dialpad_9_letters,
				R.string.dialpad_star_letters, R.string.dialpad_pound_letters};
		final String[] descs = new String[] {
			"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#"};
		DialpadKeyButton dialpadKey;
		TextView numberView;
		TextView lettersView;
		Resources res = getResources();
		for (int i = 0; i < buttonIds.length; i++) {
			dialpadKey = (DialpadKeyButton) fragmentView.findViewById(buttonIds[i]);

			// fill the parent
			dialpadKey.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

			dialpadKey.setClickable(true);
			dialpadKey.setOnPressedListener(this);

			numberView = (TextView) dialpadKey.findViewById(R.id.dialpad_key_number);
			lettersView = (TextView) dialpadKey.findViewById(R.id.dialpad_key_letters);

			numberView.setText(res.getString(keyIds[i]));
			dialpadKey.setContentDescription(descs[i]);

			// A key layout without a letters view is skipped rather than failing.
			if (lettersView != null) {
				lettersView.setText(res.getString(letterIds[i]));
			}
		}
		// Only zero gets a long-click listener, for the '+' handled in onLongClick.
		View zero = fragmentView.findViewById(R.id.zero);
		zero.setOnLongClickListener(this);

	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AmsipLog.i("FragmentDialpad", "lifecycle // onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		// Listeners are attached here rather than in onCreateView. Nothing is wired when there is
		// no view or onCreateView did not find the text field.
		View activityView = getView();
		if (activityView == null) {
			return;
		}

		if(mEditText_target == null) {
			return;
		}
		mEditText_target.setOnEditorActionListener((textview, actionId, keyevent) ->
			handleEditorAction(textview, actionId, keyevent));
		mEditText_target.setOnClickListener(view ->
			onTargetClicked(view));
		mEditText_target.setOnTouchListener((view, motionEvent) ->
			onTargetTouched(view, motionEvent));
		mButton_call = (Button)activityView.findViewById(R.id.Button_call);

		// Each button background is replaced by a 48dp icon drawable with 8dp padding; the delete
		// icon has no background colour.
		IconicsDrawable icond = new IconicsDrawable(getActivity().getApplicationContext())
				.icon(GoogleMaterial.Icon.gmd_dialer_sip)
				.color(Color.WHITE)
				.backgroundColorRes(R.color.actionbar_background_color)
				.paddingDp(8)
				.sizeDp(48);
		mButton_call.setBackground(icond);
		mButton_call.setOnClickListener(this);

		mButton_call_video = (Button)activityView.findViewById(R.id.Button_call_video);
		IconicsDrawable idv = new IconicsDrawable(getActivity().getApplicationContext())
				.icon(GoogleMaterial.Icon.gmd_videocam)
				.color(Color.WHITE)
				.backgroundColorRes(R.color.actionbar_background_color)
				.paddingDp(8)
				.sizeDp(48);
		mButton_call_video.setBackground(idv);
		mButton_call_video.setOnClickListener(this);

		mButton_delete = (Button)activityView.findViewById(R.id.deleteButton);
		IconicsDrawable icon = new IconicsDrawable(getActivity().getApplicationContext())
				.icon(GoogleMaterial.Icon.gmd_backspace)
				.color(Color.DKGRAY)
				.paddingDp(8)
				.sizeDp(48);
		mButton_delete.setBackground(icon);
		mButton_delete.setOnClickListener(this);
		// Delete also takes a long click, which onLongClick turns into clearing the whole field.
		mButton_delete.setOnLongClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		if(!mVisible) { return;} // only parse this while the fragment is visible
		// Both call buttons need non-empty text and a running service before they hide the
		// keyboard and dial. Only the audio button checks for the test prefix below.
		if (view == mButton_call) {
			if (mEditText_target.getText().length() == 0) {
				return;
			}
	
			AmsipServiceBase amsipService = AmsipServiceBase.getService();
			if (amsipService == null) {
				return;
			}
			
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText_target.getWindowToken(), 0);

			// Text starting with XX-TESTEMAIL places no call. Instead it emails every file in the
			// app's tests folder whose path contains MS_RGB24, shared through the FileProvider
			// authority. Subdirectories are skipped, and nothing is sent if the folder cannot be
			// listed.
			if (mEditText_target.getText().toString().startsWith("XX-TESTEMAIL")) {
				// The subject date carries an AM/PM marker instead of a time of day.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-a", Locale.getDefault());
				sdf.setTimeZone(TimeZone.getDefault());
				String sDate = sdf.format(new Date());
				String subject = "Softphone TEST FILES (" + sDate + ")";

				ArrayList<Uri> uris = new ArrayList<Uri>();
				StringBuilder sb = new StringBuilder();
				sb.append("Dear user,\n\n");
				sb.append("Please find attached the test files for amsip\n");
				sb.append("Date: " + sDate + "\n");
				Context context = getActivity();

				String tests_path = context.getFilesDir() + "/tests";
				File folder = new File(tests_path);
				File[] filelist = folder.listFiles();
				if (filelist == null) {
					return;
				}
				for (File file : filelist) {
					if (file.isDirectory()) {
					}
					else if (file.toString().contains("MS_RGB24")) {
						Uri sharedFileUri = FileProvider.getUriForFile(context,
								"com.beldanix.vbyantisip.vbfileprovider", file);
						AmsipLog.d("FragmentDialpad", "sharedFileUri.toString(): " + sharedFileUri.toString());
						uris.add(sharedFileUri);
						sb.append("File: " + file.getName() + "\n");
					}
				}
				sb.append("\n");
				sb.append("We wish you good flights,\n");
				sb.append(getString(R.string.app_name) + "\n");

				EmailUtils.sendEmail(context, "testfiles@mail.example", subject, sb.toString(), uris);
			}
			else {
				amsipService.initiateOutgoingCall(mEditText_target.getText().toString(), false);
			}
		}
		else if (view == mButton_call_video) {
			if (mEditText_target.getText().length() == 0) {
				return;
			}

			AmsipServiceBase amsipService = AmsipServiceBase.getService();
			if (amsipService == null) {
				return;
			}

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText_target.getWindowToken(), 0);
			amsipService.initiateOutgoingVideoCall(mEditText_target.getText().toString(), false);
		}
		else if (view == mButton_delete) {
			keyPressed(KeyEvent.KEYCODE_DEL);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AmsipLog.i("FragmentDialpad", "lifecycle // onCreate");
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu to be called, which adds the show-dialpad item.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_dialpad, menu);
		MenuItem showdialpad_menuitem = menu.findItem(R.id.menu_showdialpad);
		showdialpad_menuitem.setIcon(
			new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_dialpad)
			.color(Color.BLACK)
			.actionBar());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AmsipLog.i("FragmentDialpad", "lifecycle // onCreateView");
		View v = inflater.inflate(R.layout.keypad_layout, container, false);

		mEditText_target = (EditText)v.findViewById(R.id.EditText_target);
		if (mEditText_target == null) {
			AmsipLog.i("FragmentDialpad", "lifecycle // onCreateView: PROBLEM?");
		}

		// An ARG_TARGETURI argument replaces the remembered text; without one, the previous value
		// of mContactNumber stays.
		Bundle config = getArguments();
		String target_uri = null;
		if (config != null) {
			target_uri = config.getString(ARG_TARGETURI);
		}
		if (target_uri != null) {
			mContactNumber = target_uri;
		}

		setupKeypad(v);

		mTL_dialpad = (TableLayout)v.findViewById(R.id.dialpad);
		// The pad starts hidden, and the menu item toggles it.
		mTL_dialpad.setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onDestroy() {
		AmsipLog.i("FragmentDialpad", "lifecycle // onDestroy");
		// need to hide keyboard?
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText_target.getWindowToken(), 0);
		
		super.onDestroy();
	}

	@Override
	public boolean onLongClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.zero:
				// onPressed has already typed '0' when the press began, so the character before
				// the caret is removed and '+' is typed instead. Example: "12" with the caret at 2
				// becomes "120", then "12", then "12+". At position 0 nothing is removed and '+'
				// is simply inserted.
				int pos = mEditText_target.getSelectionStart();
				if (pos > 0) {
					// replace the digit typed by the press with a '+'
					mEditText_target.setSelection(pos);
					mEditText_target.getText().delete(pos -1, pos);
				}
				keyPressed(KeyEvent.KEYCODE_PLUS);
				return true;
			case R.id.deleteButton: {
				mEditText_target.getText().clear();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_showdialpad) {
			// Toggles between the on-screen pad and the soft keyboard so only one is shown, and
			// the title switches to match.
			if (mTL_dialpad.getVisibility() == View.GONE) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditText_target.getWindowToken(), 0);

				mTL_dialpad.setVisibility(View.VISIBLE);

				item.setTitle(getText(R.string.onscreenShowDialpadText_selected));
			} else {
				mTL_dialpad.setVisibility(View.GONE);

				mEditText_target.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditText_target, InputMethodManager.SHOW_IMPLICIT);

				item.setTitle(getText(R.string.onscreenShowDialpadText_unselected));
			}
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		AmsipLog.i("FragmentDialpad", "lifecycle // onPause");
		if(mEditText_target != null) {
			// Saved before super.onPause, which clears mVisible; onResume writes it back into the
			// field.
			mContactNumber = mEditText_target.getText().toString();
		}
		super.onPause();
	}
	
	@Override
	public void onPressed(View view, boolean pressed) {
		// Keys act only on press-down and the release is ignored, so one tap types one character.
		if (!pressed) {
			return;
		}
		switch (view.getId()) {
			case R.id.one: {
				keyPressed(KeyEvent.KEYCODE_1);
				break;
			}
			case R.id.two: {
				keyPressed(KeyEvent.KEYCODE_2);
				break;
			}
			case R.id.three: {
				keyPressed(KeyEvent.KEYCODE_3);
				break;
			}
			case R.id.four: {
				keyPressed(KeyEvent.KEYCODE_4);
				break;
			}
			case R.id.five: {
				keyPressed(KeyEvent.KEYCODE_5);
				break;
			}
			case R.id.six: {
				keyPressed(KeyEvent.KEYCODE_6);
				break;
			}
			case R.id.seven: {
				keyPressed(KeyEvent.KEYCODE_7);
				break;
			}
			case R.id.eight: {
				keyPressed(KeyEvent.KEYCODE_8);
				break;
			}
			case R.id.nine: {
				keyPressed(KeyEvent.KEYCODE_9);
				break;
			}
			case R.id.zero: {
				keyPressed(KeyEvent.KEYCODE_0);
				break;
			}
			case R.id.pound: {
				keyPressed(KeyEvent.KEYCODE_POUND);
				break;
			}
			case R.id.star: {
				keyPressed(KeyEvent.KEYCODE_STAR);
				break;
			}
			default: {
				AmsipLog.i("FragmentDialpad", "Unexpected onTouch(ACTION_DOWN) event from: " + view);
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		AmsipLog.i("FragmentDialpad", "lifecycle // onResume");
		super.onResume();
		
		// A null or empty saved value leaves the field unchanged.
		if(mContactNumber != null && mContactNumber.length()>0)
			mEditText_target.setText(mContactNumber);

		AmsipServiceBase amsipService = AmsipServiceBase.getService();
		if(amsipService == null) {
			return;
		}
		// When the account enables video for outgoing calls the audio-only button is hidden; the
		// video button's visibility is not touched here.
		if(amsipService.getAccount().key_video_enableinoutgoingcalls) {
			mButton_call.setVisibility(View.GONE);
		}
		else {
			mButton_call.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Reports every hover event as handled, so none falls through to the default LinearLayout
	 * hover handling.
	 */
	public static class HoverIgnoringLinearLayout extends LinearLayout {
		public HoverIgnoringLinearLayout(Context context) {
			super(context);
		}

		public HoverIgnoringLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public HoverIgnoringLinearLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public boolean onHoverEvent(MotionEvent event) {
			return true;
		}
	}

	/**
	 * Exposes vertical translation as a fraction of the layout's own height through a matching
	 * getYFraction/setYFraction pair.
	 */
	public static class DialpadSlidingLinearLayout extends LinearLayout {
		public DialpadSlidingLinearLayout(Context context) {
			super(context);
		}

		public DialpadSlidingLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public DialpadSlidingLinearLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@NeededForReflection
		public float getYFraction() {
			final int height = getHeight();
			// A zero height would divide by zero, so 0 is returned instead. Example: height 200
			// and translationY 50 give 0.25.
			if (height == 0) return 0;
			return getTranslationY() / height;
		}

		@NeededForReflection
		public void setYFraction(float yFraction) {
			// Inverse of getYFraction: 0.25 on a 200-pixel height moves the layout 50 pixels down,
			// and before layout, with height 0, it stays in place.
			setTranslationY(yFraction * getHeight());
		}
	}
}
