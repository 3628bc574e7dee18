/*
 * Shows a dialog with a three-column grid of selectable tab types taken from AppConfig, sliding
 * move_layout in when shown and away when dismissed. The constructor inflates the layout, wires
 * the grid and the click handlers, and then sizes the window to the screen width. The two close
 * buttons each post an EventBus event carrying the adapter's selectedTypes and then dismiss:
 * type_dimss uses code 22 and bank_view uses code 13.
 */
package com.dormefen.videoclip.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.adapter.TypeSelectAdapter;
import com.dormefen.videoclip.decoration.LeftOffsetDecoration;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.TabTypeEntity;
import com.dormefen.videoclip.util.AppConfig;
import com.dormefen.videoclip.util.EventBusUtils;

import java.util.List;

public class UpLoadTypeDialog extends Dialog {
    private View view;
    private Context mContext;
    RecyclerView mTypeRecyclerView;
    TranslateAnimation mTranslateAnim;
    LinearLayout mMoveLayout;
    TranslateAnimation mDimissTranlateAnim;
    private View mBankView;

    public UpLoadTypeDialog(Context mContext) {
        super(mContext, R.style.dialog_translucent);
        this.mContext = mContext;
        view = LayoutInflater.from(this.mContext).inflate(R.layout.dialog_upload_type, null);
        // mBankView must be found before iniView runs, because iniView attaches its click
        // listener.
        mBankView = view.findViewById(R.id.bank_view);
        setContentView(view);
        // Runs after setContentView because iniView looks up type_dimss through the dialog's own
        // findViewById, which only finds views once the content is set.
        iniView(view);
        setView();

        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Stops any dismiss slide still attached, so the show slide starts from its own
                // first frame.
                mMoveLayout.clearAnimation();
                // The animation is built once and reused on every later show.
                if (null == mTranslateAnim) {
                    // Slides move_layout up from one full height of itself below its place;
                    // fill-after holds it at its place when the slide ends.
                    mTranslateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f);
                    mTranslateAnim.setDuration(250l);
                    mTranslateAnim.setFillAfter(true);
                }
                mMoveLayout.startAnimation(mTranslateAnim);


            }
        });
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mMoveLayout.clearAnimation();
                if (null == mDimissTranlateAnim) {
                    // Slides move_layout from its place upward by its own height, again built once
                    // and reused.
                    mDimissTranlateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, -1.0f);
                    mDimissTranlateAnim.setDuration(250l);
                    mDimissTranlateAnim.setFillAfter(true);
                }

                mMoveLayout.startAnimation(mDimissTranlateAnim);
            }
        });
    }

    private void iniView(View view) {
        mTypeRecyclerView = (RecyclerView) view.findViewById(R.id.type_recycler);
        // Three items per row.
        mTypeRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mTypeRecyclerView.addItemDecoration(new LeftOffsetDecoration(getContext()));
        mTypeRecyclerView.setAdapter(new TypeSelectAdapter(getContext(), getTypeList()));
        mMoveLayout = (LinearLayout) view.findViewById(R.id.move_layout);
        findViewById(R.id.type_dimss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the current selection under code 22 and only then dismisses.
                EventBusUtils.post(EventEntry.getInstance(22, ((TypeSelectAdapter) mTypeRecyclerView.getAdapter()).selectedTypes));
                dismiss();
            }
        });
        mBankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping bank_view also closes the dialog, but posts code 13 instead of 22, with
                // the same selection.
                EventBusUtils.post(EventEntry.getInstance(13, ((TypeSelectAdapter) mTypeRecyclerView.getAdapter()).selectedTypes));
                dismiss();
            }
        });
    }

    private List<TabTypeEntity> getTypeList() {
        return AppConfig.getTabTypes();
    }

    private void setView() {
        Window dialogWindow = getWindow();
        LayoutParams p = dialogWindow.getAttributes();
        // Writes the full screen width in pixels into the window's layout attributes.
        p.width = mContext.getResources().getDisplayMetrics().widthPixels;
        // The back key and touches outside also dismiss, which runs the dismiss slide but posts no
        // event.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
