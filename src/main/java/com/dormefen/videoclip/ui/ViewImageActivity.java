/*
 * Shows one image full screen from a path passed in the intent. initContent reads the extra, sets
 * the layout and loads the image with Glide, showing a default placeholder until it arrives; a tap
 * on the image or anywhere on the container closes the screen.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;

public class ViewImageActivity extends BaseActivity {
    private ImageView imageView;
    private RelativeLayout rootContainer;
    private String picUrl;

    /**
     * The key "picurl" must match the one read in readExtras.
     */
    public static Intent newIntent(String path, Context context) {
        Intent intent = new Intent(context, ViewImageActivity.class);
        intent.putExtra("picurl", path);
        return intent;
    }

    private void readExtras() {
        picUrl = getIntent().getStringExtra("picurl");
    }

    @Override
    public void setListeners() {
        // Both the image and the root container finish on tap, so any touch closes the viewer.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        // Read before loading so Glide gets the passed path.
        readExtras();
        setContentView(R.layout.activity_view_image);
        rootContainer = (RelativeLayout) findViewById(R.id.root_container);
        imageView = (ImageView) findViewById(R.id.img);
        // The placeholder drawable shows while the load is in progress.
        Glide.with(this)
                .load(picUrl)
                .placeholder(R.drawable.head_big_icon_default)
                .into(imageView);
    }
}
