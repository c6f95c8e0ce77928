/*
 * Binds one Contact to a RecyclerView row that shows its name, first phone number and a round
 * avatar, and turns taps into SIP calls. bind must run before any action, because it sets
 * mBoundContact and collapses the row. A tap on the row toggles an action panel, inflated from a
 * ViewStub on first use, that lists numbers by phone type. The call icon, the panel entries and
 * the video context item all go through initiateOutgoingCall. That method strips separators and
 * applies at most one prefix rewrite from the active account before handing the number to the
 * service.
 */
package com.beldanix.phonecontacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.amsip.AmsipAccount;
import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.utils.ClipboardUtils;
import com.beldanix.vbyantisip.ActivityMain;
import com.beldanix.vbyantisip.GlideApp;
import com.beldanix.vbyantisip.R;
import com.beldanix.widgets.ColorGenerator;
import com.beldanix.widgets.TextDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactViewHolder extends RecyclerView.ViewHolder implements
    MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener {

    /**
     * Set by bind and null until then, which the call paths check.
     */
    private Contact mBoundContact;

    private final TextView mLabel;

    private final TextView mSipaddress;

    private final ImageView mQuickContactBadge;

    /**
     * Null until the panel is first expanded, then reused.
     */
    private View actionsView;

    /**
     * Whether the action panel is shown; bind resets it to false for each contact.
     */
    private boolean mIsExpanded;

    /**
     * The row view passed to the constructor, used to find the action stub.
     */
    private final View itemView;

    public ContactViewHolder(View v) {
        super(v);
        itemView = v;

        v.setOnClickListener(v1 -> toggleExpanded(v1));

        mQuickContactBadge = v.findViewById(R.id.rounded_iv_profile);
        mLabel = v.findViewById(R.id.tv_displayname);
        mSipaddress = v.findViewById(R.id.tv_sipaddress);

        final ImageView makeCallView = v.findViewById(R.id.iv_contactmakecall);

        final Drawable makeSipCallDrawable = new IconicsDrawable(makeCallView.getContext())
                .icon(GoogleMaterial.Icon.gmd_dialer_sip)
                .color(Color.DKGRAY)
                .sizeDp(18);

        makeCallView.setImageDrawable(makeSipCallDrawable);

        makeCallView.setOnClickListener(v1 -> callFirstNumber(v1));

        v.setOnCreateContextMenuListener(this);
    }

    private void toggleExpanded(View view) {
        if (mIsExpanded) {
            mIsExpanded = false;
            showAction(mIsExpanded);
        } else {
            mIsExpanded = true;
            showAction(mIsExpanded);
        }
    }

    /**
     * listPhoneNumbers is a SparseArray ordered by key, so valueAt(0) is the number with the
     * lowest phone-type constant present.
     */
    private void callFirstNumber(View view) {
        if (mBoundContact == null)
            return;

        String phoneNumber = null;
        if (mBoundContact.listPhoneNumbers.size() > 0) {
            phoneNumber = mBoundContact.listPhoneNumbers.valueAt(0);
        }
        if (phoneNumber == null)
            return;

        initiateOutgoingCall(phoneNumber, false);
    }

    private void callNumber(final String phoneNumber, final View view) {
        if (mBoundContact == null)
            return;

        initiateOutgoingCall(phoneNumber, false);
    }

    private void initiateOutgoingCall(String phoneNumber, final boolean isVideoCall) {
        final AmsipServiceBase service = AmsipServiceBase.getService();
        if (service == null)
            return;

        // Spaces, dashes and similar separators are dropped before the prefix rules look at the
        // start of the number.
        phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
        if (phoneNumber == null || phoneNumber.isEmpty())
            return;

        // only the first matching rewrite rule of the account is applied
        boolean updatedPhoneNumber = false;
        // Rules are tried in the order +, 00, 0, then a catch-all, and the flag stops later rules
        // once one has run. For example, with replace_plus set to "00", "+33123" becomes
        // "0033123", which the 00 rule would otherwise rewrite again.
        String destination = phoneNumber;

        final AmsipAccount activeAccount = service.getAccount();

        if (activeAccount != null
                && activeAccount.key_phonenumber_replace_plus != null
                && destination.startsWith("+")) {
            // replaceAll treats $ and \ in the replacement as group references and escapes. If a
            // malformed replacement throws, the number stays as it was, but the flag is already
            // set, so no later rule runs.
            try {
                final String replacementText = activeAccount.key_phonenumber_replace_plus;
                final Pattern pattern = Pattern.compile("^\\+");
                final Matcher matcher = pattern.matcher(destination);

                updatedPhoneNumber = true;
                destination = matcher.replaceAll(replacementText);
            } catch (final Exception e) {
                // keep the number unchanged
            }
        }

        if (updatedPhoneNumber == false
                && activeAccount != null
                && activeAccount.key_phonenumber_replace_00 != null
                && destination.startsWith("00")) {
            try {
                final String replacementText = activeAccount.key_phonenumber_replace_00;
                final Pattern pattern = Pattern.compile("^00");
                final Matcher matcher = pattern.matcher(destination);

                updatedPhoneNumber = true;
                destination = matcher.replaceAll(replacementText);
            } catch (final Exception e) {
                // keep the number unchanged
            }
        }

        // A number starting with 00 with no 00 rule set reaches this rule. For example, with only
        // replace_0 set to "+33", "0044" becomes "+33044".
        if (updatedPhoneNumber == false
                && activeAccount != null
                && activeAccount.key_phonenumber_replace_0 != null
                && destination.startsWith("0")) {
            try {
                final String replacementText = activeAccount.key_phonenumber_replace_0;
                final Pattern pattern = Pattern.compile("^0");
                final Matcher matcher = pattern.matcher(destination);

                updatedPhoneNumber = true;
                destination = matcher.replaceAll(replacementText);
            } catch (final Exception e) {
                // keep the number unchanged
            }
        }

        // The catch-all prefixes any number that no earlier rule rewrote, including one starting
        // with + or 0 whose own rule is unset.
        if (updatedPhoneNumber == false
                && activeAccount != null
                && activeAccount.key_phonenumber_replace_other != null) {
            try {
                final String replacementPrefix = activeAccount.key_phonenumber_replace_other;
                destination = replacementPrefix + destination;
            } catch (final Exception e) {
                // keep the number unchanged
            }
        }

        // An empty result falls back to the stripped number. For example, "0" with an empty
        // replace_0 stays "0".
        if (destination != null && !destination.isEmpty())
            phoneNumber = destination;

        if (phoneNumber == null || phoneNumber.isEmpty())
            return;

        // The video flag picks the service entry point.
        if (isVideoCall == false)
            service.initiateOutgoingCall(phoneNumber, false);
        else
            service.initiateOutgoingVideoCall(phoneNumber, false);
    }

    /**
     * Needs a bound contact and a non-null actionsView. The entry is shown only if the contact has
     * a number of exactly this type, labelled with the platform's name for the type, and a tap on
     * it calls that number.
     */
    private void setupActionEntry(final int elementBaseId, final int elementTextId,
            final int elementTypeId, final int phoneNumberType) {
        final View entryView = actionsView.findViewById(elementBaseId);

        final String phoneNumber = mBoundContact.listPhoneNumbers.get(phoneNumberType);

        if (phoneNumber != null) {
            entryView.setVisibility(View.VISIBLE);
            ((TextView) actionsView.findViewById(elementTextId)).setText(phoneNumber);
            ((TextView) actionsView.findViewById(elementTypeId)).setText(
                    ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(
                            phoneNumberType));
            entryView.setOnClickListener(v -> callNumber(phoneNumber, v));
        } else {
            entryView.setVisibility(View.GONE);
        }
    }

    /**
     * The panel is refilled on every expansion because the holder is recycled and must reflect the
     * contact bound now.
     */
    private void showAction(final boolean show) {
        if (show) {
            final ViewStub stub = itemView.findViewById(R.id.call_log_entry_actions_stub);
            // After the first inflate the stub is no longer in the layout, so this lookup returns
            // null and the existing actionsView is kept.
            if (stub != null) {
                actionsView = stub.inflate();
            }

            // Eleven types get an entry each; a number of any other type is never listed in the
            // panel.
            setupActionEntry(R.id.call_action_mobile, R.id.call_action_text_mobile, R.id.call_type_or_location_text_mobile, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            setupActionEntry(R.id.call_action_home, R.id.call_action_text_home, R.id.call_type_or_location_text_home, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            setupActionEntry(R.id.call_action_work, R.id.call_action_text_work, R.id.call_type_or_location_text_work, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            setupActionEntry(R.id.call_action_work_mobile, R.id.call_action_text_work_mobile, R.id.call_type_or_location_text_work_mobile, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
            setupActionEntry(R.id.call_action_car, R.id.call_action_text_car, R.id.call_type_or_location_text_car, ContactsContract.CommonDataKinds.Phone.TYPE_CAR);
            setupActionEntry(R.id.call_action_custom, R.id.call_action_text_custom, R.id.call_type_or_location_text_custom, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
            setupActionEntry(R.id.call_action_other, R.id.call_action_text_other, R.id.call_type_or_location_text_other, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
            setupActionEntry(R.id.call_action_callback, R.id.call_action_text_callback, R.id.call_type_or_location_text_callback, ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK);
            setupActionEntry(R.id.call_action_isdn, R.id.call_action_text_isdn, R.id.call_type_or_location_text_isdn, ContactsContract.CommonDataKinds.Phone.TYPE_ISDN);
            setupActionEntry(R.id.call_action_main, R.id.call_action_text_main, R.id.call_type_or_location_text_main, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
            setupActionEntry(R.id.call_action_company_main, R.id.call_action_text_company_main, R.id.call_type_or_location_text_company_main, ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN);

            actionsView.setVisibility(View.VISIBLE);
        } else {
            if (actionsView != null)
                actionsView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces all shown data, so a recycled holder keeps nothing from its previous contact except
     * the inflated panel.
     */
    public void bind(final Contact contact) {
        mBoundContact = contact;
        
        mLabel.setText(contact.name);

        String phoneNumber = null;
        if (mBoundContact.listPhoneNumbers.size() > 0) {
            phoneNumber = mBoundContact.listPhoneNumbers.valueAt(0);
        }
        
        if (phoneNumber != null) {
            mSipaddress.setText(phoneNumber);
        } else {
            mSipaddress.setText(null);
        }

        String name = contact.name;
        ColorGenerator generator = ColorGenerator.MATERIAL;

        // An empty name would make subSequence(0, 1) throw, so "?" becomes the avatar letter.
        if (name == null || name.length() == 0)
            name = "?";

        TextDrawable drawable = TextDrawable.builder()
            .beginConfig()
            .toUpperCase()
            .width(40).height(40)  
            .endConfig()
            .buildRound(name.subSequence(0, 1).toString(), generator.getColor(name));

        // Glide shows the letter avatar while loading and, as the fallback, when profilePic is
        // null; the image is cropped to a 40 by 40 circle.
        GlideApp.with(mQuickContactBadge.getContext()).load(contact.profilePic) 
            .fallback(drawable)
            .override(40, 40)
            .transform(new CircleCrop())
            .placeholder(drawable)
            .into(mQuickContactBadge);

       // Each newly bound contact starts collapsed, which hides a panel left open for the previous
       // contact.
       mIsExpanded = false;
       showAction(mIsExpanded);
    }

    /**
     * No menu is shown for a contact without a name; each item added routes back to
     * onMenuItemClick.
     */
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        if (mBoundContact == null || mBoundContact.name == null ||  mBoundContact.name.isEmpty())
            return;

        menu.setHeaderTitle(mBoundContact.name);
        menu.add(0,R.id.context_menu_copy_to_clipboard, 0, R.string.action_copy_number_text).setOnMenuItemClickListener(this);
        menu.add(0,R.id.context_menu_edit_before_call, 0, R.string.action_edit_number_before_call).setOnMenuItemClickListener(this);
        menu.add(0,R.id.context_menu_call_video, 0, R.string.description_make_video_call).setOnMenuItemClickListener(this);
    }

    /**
     * Unknown item ids return false so other handlers may take them. Copy and edit require both
     * the service and its task, while video requires only the service.
     */
    public boolean onMenuItemClick(final MenuItem item) {
        if (item.getItemId() == R.id.context_menu_copy_to_clipboard) {
            final AmsipServiceBase service = AmsipServiceBase.getService();
            if (service == null)
                return (false);

            if (service.getAmsipTask() == null)
                return (false);

            String phoneNumber = null;
            if (mBoundContact.listPhoneNumbers.size() > 0) {
                phoneNumber = mBoundContact.listPhoneNumbers.valueAt(0);
            }

            if (phoneNumber != null) {
                // Copied without separators, in the same form that is used for calling.
                phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
                ClipboardUtils.copyText(mSipaddress.getContext(), null,  phoneNumber);
            }

            // Reported as handled even when the contact has no number.
            return (true);
        } else if (item.getItemId() == R.id.context_menu_edit_before_call) {
            final AmsipServiceBase service = AmsipServiceBase.getService();
            if (service == null)
                return (false);

            if (service.getAmsipTask() == null)
                return (false);

            String phoneNumber = null;
            if (mBoundContact.listPhoneNumbers.size() > 0) {
                phoneNumber = mBoundContact.listPhoneNumbers.valueAt(0);
            }
     
            if (phoneNumber == null)
                return (true);

            final Context context = mSipaddress.getContext();
            if (context == null)
                return (true);

            final Intent intent = new Intent(context, ActivityMain.class);
            // The extra carries the unmodified first number; no prefix rules are applied on this
            // path.
            intent.putExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber2", phoneNumber);
            // With SINGLE_TOP and CLEAR_TOP, an existing ActivityMain is brought to the front and
            // receives the intent instead of a new instance being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return (true);
       } else if (item.getItemId() == R.id.context_menu_call_video) {
            final AmsipServiceBase service = AmsipServiceBase.getService();
            if (service == null)
                return (false);

            String phoneNumber = null;
            if (mBoundContact.listPhoneNumbers.size() > 0) {
                phoneNumber = mBoundContact.listPhoneNumbers.valueAt(0);
            }

            if (phoneNumber == null)
                return (true);

            initiateOutgoingCall(phoneNumber, true);
            return (true);
        } else {
            return (false);
        }
    }
}
