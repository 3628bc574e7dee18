/*
 * Sets up a pull-to-refresh layout whose header is a PtrVideoHeader made in every constructor. The
 * same instance is set as the header view and registered as a UI handler, so it both shows during
 * the pull and receives the refresh callbacks.
 */
package com.dormefen.videoclip.view;

import in.srain.cube.views.ptr.PtrFrameLayout;

import android.content.Context;
import android.util.AttributeSet;

public class PtrVideoFrameLayout extends PtrFrameLayout {

    private PtrVideoHeader mPtrVideoHeader;

    public PtrVideoFrameLayout(Context context) {
        super(context);
        initViews();
    }

    public PtrVideoFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PtrVideoFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        mPtrVideoHeader = new PtrVideoHeader(getContext());
        setHeaderView(mPtrVideoHeader);
        addPtrUIHandler(mPtrVideoHeader);
    }


    /**
     * Both getters return the one header created in initViews.
     */
    public PtrVideoHeader getHeader() {
        return mPtrVideoHeader;
    }


    public PtrVideoHeader getPtrVideoHeader() {
        return mPtrVideoHeader;
    }
}
