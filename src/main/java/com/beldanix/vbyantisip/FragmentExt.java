/*
 * Base fragment whose mVisible flag is true only between onResume and onPause; subclasses check it
 * to ignore input while the fragment is not in the foreground.
 */
package com.beldanix.vbyantisip;

import androidx.fragment.app.Fragment;

import com.beldanix.amsip.AmsipLog;

public abstract class FragmentExt extends Fragment {

    private static final String mTag = "FragmentExt";

    /**
     * True while the fragment is resumed, false once it has been paused.
     */
    public boolean mVisible = false;

    @Override
    public void onPause() {
        AmsipLog.i("FragmentExt", "lifecycle // onPause");
        mVisible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        AmsipLog.i("FragmentExt", "lifecycle // onResume");
        super.onResume();
        mVisible = true;
    }

}
