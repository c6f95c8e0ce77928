/*
 * Shows the contacts that carry a SIP address in a searchable list, loading ContactsContract.Data
 * rows through loader 0 of this fragment's LoaderManager. On API 23 and up, each load first checks
 * READ_CONTACTS; when it is missing the activity asks for it, and a granted result in
 * onRequestPermissionsResult starts the load. onQueryTextChange stores the search text in
 * mCurFilter and reloads, and onCreateLoader turns it into a LIKE match on the display name
 * alongside the SIP address MIME type test. onLoadFinished puts each delivered cursor into a new
 * ContactsAdapter on the list built in onCreateView.
 */
package com.beldanix.vbyantisip;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.beldanix.amsip.AmsipLog;
import com.beldanix.sipcontacts.ContactsAdapter;
import com.beldanix.widgets.EmptyRecyclerView;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class FragmentSipContacts extends Fragment
        implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<Cursor> {

	private EmptyRecyclerView mContactListView;
	private String mCurFilter = null;
	/**
	 * Request code sent with the READ_CONTACTS request and matched in onRequestPermissionsResult;
	 * it differs from the phone contacts fragment's 3212 so the two results can be told apart.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CONTACT = 3211;
	/**
	 * Becomes true once initLoader has been called for loader 0, and later reloads go through restartLoader. Stays
	 * false while READ_CONTACTS is not granted.
	 */
	private boolean initloader_done = false;

	/**
	 * Set in onCreateOptionsMenu and null before the menu exists, which is why onPause checks it.
	 */
	public SearchView searchView;

	public FragmentSipContacts() {

	}

	// These are the Contacts rows that we will retrieve.
	private static final String[] PROJECTION = new String[] { BaseColumns._ID, ContactsContract.Contacts.LOOKUP_KEY,
			ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Data.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
			ContactsContract.CommonDataKinds.SipAddress.PHOTO_ID,
			ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID,
			ContactsContract.CommonDataKinds.SipAddress.PHOTO_URI, ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS };

	// This is the select criteria
	private static final String SELECTION = ContactsContract.Data.MIMETYPE + " = ?";
	/**
	 * Bound to the single "?" in SELECTION, so the unfiltered query returns only SIP address data
	 * rows; it is used only when no filter is set.
	 */
	private static final String[] mSelectionArgs = { ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int res = getActivity().checkSelfPermission("android.permission.READ_CONTACTS");
			if (res != PackageManager.PERMISSION_GRANTED) {
				getActivity().requestPermissions(new String[] { android.Manifest.permission.READ_CONTACTS },
						MY_PERMISSIONS_REQUEST_CONTACT);
			} else {
				// initLoader does not re-query an existing loader 0, so after the first call
				// restartLoader is used to run a fresh query with the current mCurFilter.
				if (!initloader_done) {
					LoaderManager.getInstance(this).initLoader(0, null, this);
					initloader_done = true;
				} else
					LoaderManager.getInstance(this).restartLoader(0, null, this);
			}
		} else {
			// Below API 23 the permission comes with installation, so the load starts at once.
			LoaderManager.getInstance(this).initLoader(0, null, this);
			initloader_done = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called at all.
		setHasOptionsMenu(true);
	}

	@Override
	public @NonNull Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String select;
		// Stays null in the filtered case because that selection writes its values directly into
		// the SQL.
		String[] arg = null;
		Uri cursorUri;
		// Both branches query Data.CONTENT_URI; only the selection and its arguments differ.
		if (mCurFilter != null) {
			// SIP address rows whose display name contains the filter
			cursorUri = ContactsContract.Data.CONTENT_URI;
			// The MIME type is written inline here, and the filter is wrapped in % wildcards and
			// quoted by sqlEscapeString, which doubles single quotes; for example "O'Neil" becomes
			// '%O''Neil%' and matches any name containing it. A % or _ typed by the user still
			// acts as a LIKE wildcard.
			select = "(" + ContactsContract.CommonDataKinds.SipAddress.MIMETYPE + " = 'vnd"
					+ ".android.cursor.item/sip_address') AND (" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE "
					+ DatabaseUtils.sqlEscapeString("%" + mCurFilter + "%") + ")";
		} else {
			cursorUri = ContactsContract.Data.CONTENT_URI;
			select = SELECTION;
			arg = mSelectionArgs;
		}
		// Sorting on upper(DISPLAY_NAME) orders names without regard to case.
		return new CursorLoaderGraceful(getActivity(), cursorUri, PROJECTION, select, arg,
				"upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC");
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_help, menu);
		MenuItem help = menu.findItem(R.id.menu_showhelp);
		IconicsDrawable icon = new IconicsDrawable(getActivity(), GoogleMaterial.Icon.gmd_help_outline).color(Color.BLACK).actionBar();
		help.setIcon(icon);
		// Get the SearchView and use this fragment as its query listener
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		// From here every change of the search text reaches onQueryTextChange.
		searchView.setOnQueryTextListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.contacts_list, container, false);
		mContactListView = (EmptyRecyclerView) view.findViewById(R.id.rv_contact_list);
		mContactListView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mContactListView.setItemAnimator(new DefaultItemAnimator());
		ImageView iv = (ImageView) view.findViewById(R.id.emptyListViewSipContactsImage);
		IconicsDrawable icon = new IconicsDrawable(getActivity().getApplicationContext()).icon(GoogleMaterial.Icon.gmd_person)
				.color(Color.LTGRAY).sizeDp(90);
		iv.setImageDrawable(icon);
		// The placeholder view with the grey person icon is handed to the list as its empty view.
		mContactListView.setEmptyView(view.findViewById(R.id.emptySipContacts));
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_showhelp:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			IconicsDrawable icon = new IconicsDrawable(getActivity().getApplicationContext()).icon(GoogleMaterial.Icon.gmd_help)
					.color(Color.DKGRAY).sizeDp(48);
			alertDialog.setIcon(icon);
			alertDialog.setTitle(getString(R.string.tab_sip_contacts));
			alertDialog.setMessage(R.string.fill_sip_contacts_info);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(R.string.ok, null);
			alertDialog.show();
			break;
		default:
			// False signals that the item was not handled here, leaving it to other handlers.
			return false;
		}
		return true;
	}

	@Override
	public void onPause() {
		// Takes focus away from the search field before the fragment pauses.
		if (searchView != null)
			searchView.clearFocus();
		super.onPause();
	}

	@Override
	public boolean onQueryTextChange(String newText) {

		// Empty text becomes null, so clearing the box brings back the unfiltered query.
		String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
		// No reload when the box stays empty, for example when "" is reported again.
		if (mCurFilter == null && newFilter == null) {
			return true;
		}
		// An unchanged filter keeps the current cursor and skips the query.
		if (mCurFilter != null && mCurFilter.equals(newFilter)) {
			return true;
		}
		// Must be set before the reload, as onCreateLoader builds its selection from it.
		mCurFilter = newFilter;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Exceptions from the permission check or loader calls are logged and swallowed, while
			// mCurFilter keeps its new value.
			try {
				int res = getActivity().checkSelfPermission("android.permission.READ_CONTACTS");
				if (res != PackageManager.PERMISSION_GRANTED) {
					getActivity().requestPermissions(new String[] { android.Manifest.permission.READ_CONTACTS },
							MY_PERMISSIONS_REQUEST_CONTACT);
				} else {
					if (!initloader_done) {
						getLoaderManager().initLoader(0, null, this);
						initloader_done = true;
					} else
						getLoaderManager().restartLoader(0, null, this);
				}
			} catch (Exception e) {
				AmsipLog.d("FragmentPhoneC", "not able to read sip contact: " + e);
			}
		} else {
			// Below API 23, onActivityCreated has already called initLoader, so only restartLoader is needed here.
			getLoaderManager().restartLoader(0, null, this);
		}
		// False lets the SearchView carry on with its default handling of the change.
		return false;

	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submitting adds nothing, because the list already refilters on every keystroke.
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Other request codes are ignored; a denied or cancelled request leaves the list unloaded.
		if (requestCode == MY_PERMISSIONS_REQUEST_CONTACT) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted, load the contacts.
				if (!initloader_done) {
					LoaderManager.getInstance(this).initLoader(0, null, this);
					initloader_done = true;
				} else
					LoaderManager.getInstance(this).restartLoader(0, null, this);
			}
		}
	}

	/*
	 * Callback that's invoked when the loader has finished its query.
	 */
	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

		// genuine error ?
		if (data == null) {
			// A null cursor clears the adapter so the previous list does not stay visible.
			mContactListView.setAdapter(null);
			return;
		}

		// A new adapter is built from the cursor on every finished load.
		mContactListView.setAdapter(new ContactsAdapter(data));
		// Assumes the loader is the CursorLoaderGraceful made in onCreateLoader; a stored error is
		// only logged, and the list still shows the cursor's rows.
		CursorLoaderGraceful clg = (CursorLoaderGraceful) loader;
		if (clg.error != null) {
			AmsipLog.d("FragmentSipC", "CursorLoader failure: " + clg.error.getMessage());
		}
	}

	/*
	 * Invoked when the CursorLoader is being reset. For example, this is
	 * called if the data in the provider changes and the Cursor becomes stale.
	 */
	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
	}
}
