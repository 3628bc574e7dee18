/*
 * Starts an activity and, for transition type 1 only, swaps the default window animation for a
 * right-side slide.
 */
package com.dormefen.videoclip.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dormefen.videoclip.R;

public class BaseFragment extends Fragment {
    public void startActivityWithTransition(Context context, Intent intent, int type) {
        startActivity(intent);
        switch (type) {
            case 1:
                ((Activity) context).overridePendingTransition(R.anim.slide_right_side_in, R.anim.slide_left_out);
                return;
            default:
                return;
        }
    }
}
