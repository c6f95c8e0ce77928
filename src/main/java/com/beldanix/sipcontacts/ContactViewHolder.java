/*
 * Shows one SIP contact row and turns taps into calls. The call button places an audio call, and a
 * long-press context menu offers copy, edit-before-call and video call. bind stores the contact in
 * mBoundContact, and the click handlers read it later, so they always act on the contact that was
 * bound last. Before use, addresses are rewritten into a quoted-name, angle-bracket form or
 * reduced to sip:user@domain, then handed to the running service from
 * AmsipServiceBase.getService().
 */
package com.beldanix.sipcontacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.utils.ClipboardUtils;
import com.beldanix.vbyantisip.ActivityMain;
import com.beldanix.vbyantisip.GlideApp;
import com.beldanix.vbyantisip.R;
import com.beldanix.widgets.ColorGenerator;
import com.beldanix.widgets.TextDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

public class ContactViewHolder extends RecyclerView.ViewHolder implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener {
    private Contact mBoundContact;
    private final TextView mLabel;
    private final TextView mSipaddress;
    private final ImageView mQuickContactBadge;

    public ContactViewHolder(View view) {
        super(view);
        mQuickContactBadge = (ImageView)view.findViewById(R.id.rounded_iv_profile);
        mLabel = (TextView) view.findViewById(R.id.tv_displayname);
        mSipaddress = (TextView) view.findViewById(R.id.tv_sipaddress);

        ImageView callButton = view.findViewById(R.id.iv_contactmakecall);
        IconicsDrawable callDrawable = new IconicsDrawable(callButton.getContext()).icon(GoogleMaterial.Icon.gmd_dialer_sip).color(Color.DKGRAY).sizeDp(18);
        callButton.setImageDrawable(callDrawable);
        callButton.setOnClickListener(view1 -> callContact(view1));
        // The whole row opens the context menu on long press; onCreateContextMenu decides whether
        // any items are added.
        view.setOnCreateContextMenuListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false reports the item as unhandled, which is what happens when the service or
        // its task is not available.
        if (item.getItemId() == R.id.context_menu_copy_to_clipboard) {
            AmsipServiceBase service = AmsipServiceBase.getService();
            if (null == service) {
                return false;
            }
            AmsipTask task = service.getAmsipTask();
            if (null == task) {
                return false;
            }
            // ClipboardUtils ignores empty text, so a contact without an address copies nothing.
            ClipboardUtils.copyText(mSipaddress.getContext(), null, mBoundContact.sipaddress);

            return true;
        } else if (item.getItemId() == R.id.context_menu_edit_before_call) {
            AmsipServiceBase service = AmsipServiceBase.getService();
            if (null == service) {
                return false;
            }
            AmsipTask task = service.getAmsipTask();
            if (null == task) {
                return false;
            }
            String sipAddress = mBoundContact.sipaddress;
            // An address with no scheme, leading quote or closing bracket gets "sip:" added only
            // if it holds "@". For example, "bob@host" becomes "sip:bob@host", while a bare "1234"
            // is left as it is.
            if (!sipAddress.startsWith("sip:") && !sipAddress.startsWith("sips:") && !sipAddress.startsWith("tel:") && !sipAddress.startsWith("\"") && !sipAddress.endsWith(">")) {
                if (sipAddress.contains("@")) {
                    sipAddress = String.format("sip:%s", sipAddress);
                }
            }
            // When the task returns both a user part and a domain, the address is rebuilt as
            // sip:user@domain. Otherwise the contact's original address is used unchanged.
            String username = task.amurigetusername(sipAddress);
            String domain = task.amurigetdomain(sipAddress);
            if (null != username && null != domain) {
                sipAddress = "sip:" + username + "@" + domain;
            } else {
                sipAddress = mBoundContact.sipaddress;
            }

            Context context = mSipaddress.getContext();
            if (null != context) {
                Intent intent = new Intent(context, ActivityMain.class);
                intent.putExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber2", sipAddress);
                // CLEAR_TOP with SINGLE_TOP reuses an existing ActivityMain on top of the task
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
            return true;
        } else if (item.getItemId() == R.id.context_menu_call_video) {
            // Only the service is checked here; initiateOutgoingCall fetches it again and formats
            // the address itself.
            AmsipServiceBase service = AmsipServiceBase.getService();
            if (null == service) {
                return false;
            }
            initiateOutgoingCall(mBoundContact.sipaddress, true);
            return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // Unbound or nameless rows get no menu at all, so the menu handlers only run with a bound
        // contact.
        if (null == mBoundContact || null == mBoundContact.name || mBoundContact.name.isEmpty()) {
            return;
        }
        menu.setHeaderTitle(mBoundContact.name);
        menu.add(0, R.id.context_menu_copy_to_clipboard, 0, R.string.action_copy_number_text)
                .setOnMenuItemClickListener(this);
        menu.add(0, R.id.context_menu_edit_before_call, 0, R.string.action_edit_number_before_call)
                .setOnMenuItemClickListener(this);

        menu.add(0, R.id.context_menu_call_video, 0, R.string.description_make_video_call)
                .setOnMenuItemClickListener(this);
    }

    /**
     * Taps that arrive before the first bind, or on a row without an address, are ignored.
     */
    private void callContact(View view) {
        if (null != mBoundContact && null != mBoundContact.sipaddress) {
            initiateOutgoingCall(mBoundContact.sipaddress, false);
        }
    }

    private void initiateOutgoingCall(String sipAddress, boolean isvideocall) {
        AmsipServiceBase service = AmsipServiceBase.getService();
        if (null == service) {
            return;
        }
        // Addresses that already carry a quote or end with ">" are passed on unchanged. A bare
        // scheme URI is wrapped, so "sip:bob@host" with the name Bob becomes "\"Bob\"
        // <sip:bob@host>". Anything else also gets a sip: scheme, so "bob@host" with no name
        // becomes "<sip:bob@host>".
        if (sipAddress.startsWith("sip:") || sipAddress.startsWith("sips:") || sipAddress.startsWith("tel:") || sipAddress.startsWith("\"") || sipAddress.endsWith(">")) {
            if (sipAddress.startsWith("sip:") || sipAddress.startsWith("sips:") || sipAddress.startsWith("tel:")) {
                if (null != mBoundContact.name && mBoundContact.name.length() != 0) {
                    sipAddress = String.format("\"%s\" <%s>", mBoundContact.name, sipAddress);
                } else {
                    sipAddress = String.format("<%s>", sipAddress);
                }
            }
        } else {
            if (null != mBoundContact.name && mBoundContact.name.length() != 0) {
                sipAddress = String.format("\"%s\" <sip:%s>", mBoundContact.name, sipAddress);
            } else {
                sipAddress = String.format("<sip:%s>", sipAddress);
            }
        }
        if (!isvideocall) {
            service.initiateOutgoingCall(sipAddress, false);
        } else {
            service.initiateOutgoingVideoCall(sipAddress, false);
        }
    }

    public void bind(Contact contact) {
        mBoundContact = contact;
        mLabel.setText(contact.name);
        mSipaddress.setText(contact.sipaddress);

        String text = contact.name;
        // Falling back to "?" guarantees that subSequence(0, 1) has one character for the letter
        // avatar.
        if (null == text || 0 == text.length()) {
            text = "?";
        }
        ColorGenerator generator = ColorGenerator.MATERIAL;
        int color = generator.getColor(text); // the color is the same for this key
        TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .toUpperCase()
                .width(40)
                .height(40)
                .endConfig()
                .buildRound(text.subSequence(0, 1).toString(), color);

        // Glide shows the letter drawable while loading, and also when profilePic is null because
        // fallback is used for a null model. The loaded photo is scaled to 40x40 and cut to a
        // circle.
        GlideApp.with(mQuickContactBadge.getContext())
                .load(contact.profilePic)
                .fallback(drawable)
                .override(40, 40)
                .transform(new CircleCrop())
                .placeholder(drawable)
                .into(mQuickContactBadge);
    }
}
