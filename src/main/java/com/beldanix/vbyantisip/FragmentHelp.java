/*
 * Shows a help screen with one image button that opens a chooser of apps able to compose an email
 * with a preset recipient, subject and body. onCreateView inflates the layout, keeps the button in
 * a field and registers the fragment itself as its click listener, so onClick tells clicks apart
 * by comparing the clicked view with that field.
 */
package com.beldanix.vbyantisip;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class FragmentHelp extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView; onClick reacts only to clicks on this exact view instance.
     */
    private ImageButton mButton_email;

    @Override
    public void onClick(final View v) {

        if (v == mButton_email) {

            try {
                // ACTION_SENDTO with a mailto URI limits the matching apps to those that handle
                // email addresses.
                final Intent email = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "support@mail.example", null));
                email.putExtra(Intent.EXTRA_SUBJECT,
                        "Question about Voip By Beldanix");
                email.putExtra(
                        Intent.EXTRA_TEXT,
                        "**Please, provide as much details as you can**\n\n"
                                + "Hello Alex\n\n");
                startActivity(Intent.createChooser(email,
                        "Choose an Email client :"));

            } catch (Exception e) {
                // A failure while building or starting the chooser, such as no app able to handle
                // it, ends here as a long toast instead of a crash.
                Toast.makeText(this.getActivity().getApplicationContext(),
                        R.string.error_noemailclient, Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        final View v = inflater
                .inflate(R.layout.help_layout, container, false);
        mButton_email = (ImageButton) v.findViewById(R.id.imageButton_email);

        final IconicsDrawable email_icon = new IconicsDrawable(this.getActivity().getApplicationContext())
                .icon(GoogleMaterial.Icon.gmd_email).color(Color.DKGRAY)
                .sizeDp(48);

        mButton_email.setImageDrawable(email_icon);

        mButton_email.setOnClickListener(this);
        return v;
    }

}
