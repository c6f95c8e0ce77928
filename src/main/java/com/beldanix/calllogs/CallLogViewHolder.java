/*
 * Displays one call-log row and handles its actions. The constructor looks up the row's views,
 * gives the dial button a SIP-dialer icon and registers the holder as the row's context-menu
 * listener. bind stores the item, which placeCall and the menu handlers read later. It fills the
 * text, icon and weight, then asks the running SIP service to split the address into username and
 * domain, so a matching contact can supply a display name and photo. The context-menu actions copy
 * a normalized address, reopen the main activity with an editable address, or start a video call;
 * each returns early when the service or its task is absent.
 */
package com.beldanix.calllogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import com.beldanix.amsip.AmsipServiceBase;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.ContactInfo;
import com.beldanix.utils.ClipboardUtils;
import com.beldanix.vbyantisip.ActivityMain;
import com.beldanix.vbyantisip.ContactAccessor;
import com.beldanix.vbyantisip.GlideApp;
import com.beldanix.vbyantisip.R;
import com.beldanix.widgets.ColorGenerator;
import com.beldanix.widgets.TextDrawable;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * The same instance both builds the context menu and receives clicks on its items, so every action
 * works on whichever row was bound last.
 */
public class CallLogViewHolder extends RecyclerView.ViewHolder implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener {

    /**
     * Public so the adapter can show or hide the day-group label; bind itself never touches it.
     */
    public final TextView mDayGroupHeader;
    private final ImageView mQuickContactBadge;
    private final TextView mAor;
    private final TextView mCallLocationDateDurationError;
    private final ImageView mCallTypeIcon;

    /**
     * Last item passed to bind; it stays null until the first bind, which is why placeCall checks
     * it.
     */
    private CallLogItem mBoundCallLogItem;

    public CallLogViewHolder(View v) {
        super(v);

        mDayGroupHeader = (TextView) v.findViewById(R.id.call_log_day_group_label);
        mQuickContactBadge = (ImageView) v.findViewById(R.id.quick_contact_photo);
        mAor = (TextView) v.findViewById(R.id.name);
        mCallLocationDateDurationError = (TextView) v.findViewById(R.id.call_location_and_date);
        mCallTypeIcon = (ImageView) v.findViewById(R.id.call_type_icon);

        // The dial button is wired once per holder rather than once per bind; its click reads
        // whichever item is bound when it fires.
        ImageView makecall = (ImageView) v.findViewById(R.id.calllog_makecall);
        makecall.setImageDrawable(
                new IconicsDrawable(makecall.getContext())
                        .icon(GoogleMaterial.Icon.gmd_dialer_sip)
                        .color(Color.DKGRAY)
                        .sizeDp(18));

        makecall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeCall(v);
            }
        });

        // A long press on the row then calls onCreateContextMenu on this holder.
        v.setOnCreateContextMenuListener(this);
    }

    /**
     * Starts an audio call to the bound address; it does nothing before the first bind or when no
     * service instance exists.
     */
    private void placeCall(View v) {
        if(mBoundCallLogItem != null) {
            AmsipServiceBase amsipService = AmsipServiceBase.getService();
            if (amsipService == null)
                return;
            amsipService.initiateOutgoingCall(mBoundCallLogItem.aor, false);
        }
    }

    /**
     * Called by the adapter for each position. Text, icon and weight are set first, so they show
     * even when the service is unavailable and the method returns before the contact lookup.
     */
    public void bind(CallLogItem callLogItem) {
        mBoundCallLogItem = callLogItem;

        mAor.setText(callLogItem.aor);
        mCallLocationDateDurationError.setText(callLogItem.detailsinfo);

        mCallTypeIcon.setImageDrawable(mBoundCallLogItem.res_call_type_icon);

        mCallTypeIcon.setContentDescription(callLogItem.accessibility);

        // Both branches set a typeface because a recycled holder keeps the previous row's style;
        // the adapter marks its first N positions bold.
        if ( callLogItem.bold_display ) {
            mAor.setTypeface(null, Typeface.BOLD);
            mCallLocationDateDurationError.setTypeface(null, Typeface.BOLD);
        } else {
            mAor.setTypeface(null, Typeface.NORMAL);
            mCallLocationDateDurationError.setTypeface(null, Typeface.NORMAL);
        }

        AmsipServiceBase amsipService = AmsipServiceBase.getService();
        if (amsipService == null)
            return;
        AmsipTask amsipTask=  amsipService.getAmsipTask();
        if (amsipTask == null)
            return;

        String extractedusername = amsipTask.amurigetusername( callLogItem.aor );
        String extracteddomain = amsipTask.amurigetdomain( callLogItem.aor );

        ContactAccessor contactAccessor = new ContactAccessor();
        ContactInfo ci = null;
        // A username made only of digits, '#', '*' and '+' is looked up as a phone number without
        // the domain, e.g. 12345 from 12345@host is searched as 12345. Any other username that has
        // a domain is looked up by user@domain, and everything else falls back to the raw address
        // treated as a number.
        if ( extractedusername != null && extractedusername.matches("[0-9#*+]+") && extractedusername.length() > 0 ) {
            //phone number. do not include domain
            ci = contactAccessor.loadContactFromNumber(mQuickContactBadge.getContext().getContentResolver(), extractedusername);
        } else if ( extractedusername != null && extractedusername.length() > 0 && extracteddomain != null && extracteddomain.length() > 0 ) {
            ci = contactAccessor.loadContactFromSipUri(mQuickContactBadge.getContext().getContentResolver(), extractedusername + "@" + extracteddomain);
        } else {
            ci = contactAccessor.loadContactFromNumber(mQuickContactBadge.getContext().getContentResolver(), callLogItem.aor);
        }

        final ColorGenerator generator = ColorGenerator.MATERIAL;

        // A contact name, when found, replaces the raw address shown in the name line.
        String label = ci.getDisplayName();
        if ( label != null && label.length() > 0 )
            mAor.setText(label);

        // without a display name, the avatar letter comes from the username
        if(label == null || label.length() == 0)
            label = extractedusername;
        // '?' is the last fallback, so subSequence(0, 1) below always has a first character.
        if(label == null || label.length() == 0)
            label = "?";

        // 40x40 round letter tile: the first character upper-cased, with its color taken from the
        // whole label by the generator.
        TextDrawable avatar = TextDrawable.builder().beginConfig().toUpperCase().width(40).height(40).endConfig()
                .buildRound(label.subSequence(0, 1).toString().toUpperCase(), generator.getColor(label));

        // Glide draws the contact photo circle-cropped at 40x40; the letter tile shows while it
        // loads (placeholder) and when the photo URI is null (fallback).
        GlideApp.with(mQuickContactBadge.getContext())
                .load(ci.getContactPhotoUri())
                .fallback( avatar )
                .override(40, 40)
                .transform( new CircleCrop() )
                .placeholder(avatar)
                .into(mQuickContactBadge);

    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu is built for an unbound row or an empty address, so a long press then shows
        // nothing.
        if ( mBoundCallLogItem == null || mBoundCallLogItem.aor == null || mBoundCallLogItem.aor.isEmpty())
            return;

        // The address is wrapped as left-to-right so it reads correctly in right-to-left locales.
        contextMenu.setHeaderTitle(BidiFormatter.getInstance().unicodeWrap(mBoundCallLogItem.aor, TextDirectionHeuristicsCompat.LTR));

        // Each item sends its click back to onMenuItemClick on this holder, which dispatches by
        // item id.
        contextMenu.add(Menu.NONE, R.id.context_menu_copy_to_clipboard, Menu.NONE, R.string.action_copy_number_text).setOnMenuItemClickListener(this);
        contextMenu.add(Menu.NONE, R.id.context_menu_edit_before_call, Menu.NONE, R.string.action_edit_number_before_call).setOnMenuItemClickListener(this);

        contextMenu.add(Menu.NONE, R.id.context_menu_call_video, Menu.NONE, R.string.description_make_video_call).setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns true when the click was handled; it returns false when the service or its task
        // is missing, or when the id matches none of the three items.
        int id = menuItem.getItemId();

        if (id == R.id.context_menu_copy_to_clipboard) {
            AmsipServiceBase amsipService = AmsipServiceBase.getService();
            if (amsipService == null)
                return false;
            AmsipTask amsipTask=  amsipService.getAmsipTask();
            if (amsipTask == null)
                return false;

            String extractedusername = amsipTask.amurigetusername( mBoundCallLogItem.aor );
            String extracteddomain = amsipTask.amurigetdomain( mBoundCallLogItem.aor );

            // The raw aor is copied when no username or domain can be extracted. Otherwise it is
            // rebuilt as "sip:user@domain" from the parsed parts.
            String saveaor = mBoundCallLogItem.aor;
            if ( extractedusername != null && extracteddomain != null ) {
                saveaor = "sip:" + extractedusername + "@" + extracteddomain;
            }

            ClipboardUtils.copyText( mAor.getContext(), null, saveaor);

            return true;
        } else if (id == R.id.context_menu_edit_before_call) {
            AmsipServiceBase amsipService = AmsipServiceBase.getService();
            if (amsipService == null)
                return false;
            AmsipTask amsipTask=  amsipService.getAmsipTask();
            if (amsipTask == null)
                return false;

            String number = mBoundCallLogItem.aor;

            // A bare user@host with no scheme, no leading quote and no closing angle bracket gets
            // a sip: prefix before parsing, e.g. user@host becomes sip:user@host.
            if (!number.startsWith("sip:")
                    && !number.startsWith("sips:")
                    && !number.startsWith("tel:")
                    && !number.startsWith("\"")
                    && !number.endsWith(">")
                    && number.contains("@"))
                number = String.format("sip:%s", number);

            String modifiednumber=  number;

            String extractedusername = amsipTask.amurigetusername( number );
            String extracteddomain = amsipTask.amurigetdomain( number );

            // When parsing fails, the stored address is passed on without the sip: prefix added
            // above.
            if ( extractedusername != null && extracteddomain != null ) {
                modifiednumber = "sip:" + extractedusername + "@" + extracteddomain;
            } else {
                modifiednumber = mBoundCallLogItem.aor;
            }

            Context context = mAor.getContext();
            if (context != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a running ActivityMain and delivers the number
                // through onNewIntent instead of stacking a new copy.
                Intent intentvbyantisip = new Intent(context, ActivityMain.class);
                intentvbyantisip.putExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber2", modifiednumber);
                intentvbyantisip.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP );
                context.startActivity(intentvbyantisip);
            }

            return true;
        } else if (id == R.id.context_menu_call_video) {
            AmsipServiceBase amsipService = AmsipServiceBase.getService();
            if (amsipService == null)
                return false;
            // The stored address is used as is, without the parsing that the other two items
            // apply.
            amsipService.initiateOutgoingVideoCall(mBoundCallLogItem.aor, false);

            return true;
        }

        return false;
    }
}
