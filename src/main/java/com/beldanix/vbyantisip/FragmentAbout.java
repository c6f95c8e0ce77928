/*
 * Shows a fixed about screen, inflated from a layout, with no state or logic of its own.
 */
package com.beldanix.vbyantisip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * About screen: the application name and its version.
 */
public class FragmentAbout extends Fragment {

    /**
     * Android recreates fragments through this public no-argument constructor.
     */
    public FragmentAbout() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.about_layout, container, false);
    }
}
