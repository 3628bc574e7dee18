/*
 * Lets the user pan and zoom a local image inside a crop frame, then saves the cropped part. The
 * image path arrives through the intent built by createIntent. initContent loads the image, sets
 * the zoom range from its fit scale and ties the photo view's crop bounds to the overlay.
 * Confirming runs the crop and save through TaskRunner, posts the saved path as event 5 and closes
 * the screen. A failed crop leaves the screen open and shows a retry toast.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.net.AsyncCallback;
import com.dormefen.videoclip.net.TaskRunner;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.ImageUtils;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.util.crop.CropOverlayView;
import com.dormefen.videoclip.util.crop.IGetImageBounds;
import com.dormefen.videoclip.util.crop.PhotoView;

public class CropActivity extends BaseActivity {

    /**
     * Supplies the frame rectangle that the photo view crops against.
     */
    CropOverlayView cropOverlay;
    PhotoView photoView;
    private String imageUrl;
    private ImageView backView;
    private TextView titleText;
    private TextView confirmText;

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    private void parseIntent() {
        // Null when the activity was started without the url extra.
        imageUrl = getIntent().getStringExtra("url");
    }

    /**
     * The doInBackground step crops, saves and recycles the bitmap, then returns the saved path. A
     * null result and an error both show the same retry toast.
     */
    final void cropImage() {
        TaskRunner.execute(new AsyncCallback() {
            @Override
            public Object doInBackground(Object... params) {
                Bitmap bitmap = photoView.getCroppedImage();
                String path = ImageUtils.saveBitmapToCamera(bitmap);
                // Recycled once saved, because only the file path is returned.
                bitmap.recycle();
                return path;
            }

            @Override
            public void onError(Exception e) {
                ToastUtil.showToast(CropActivity.this, "裁剪失败,请重试");
            }

            @Override
            public void onPostExecute(Object result) {
                if (result != null) {
                    EventBusUtils.post(EventEntry.getInstance(5,
                            result));
                    // Closes only when a path came back, so on failure the user stays on the
                    // screen to retry.
                    finish();
                } else {
                    ToastUtil.showToast(CropActivity.this, "裁剪失败,请重试");
                }
            }

            @Override
            public void onPreExecute() {

            }
        }, "");

    }

    @Override
    public void setListeners() {
        // This id is also the base class's back button. setBaseListeners runs after this method,
        // so its listener, which hides the keyboard and finishes, replaces this one.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImage();
            }
        });
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        // Set first because the lookups below and the base class's bindViews both need the layout.
        setContentView(R.layout.activity_crop);
        parseIntent();

        backView = (ImageView) findViewById(R.id.id_title_back);

        cropOverlay = (CropOverlayView) findViewById(R.id.crop_overlay);
        photoView = (PhotoView) findViewById(R.id.iv_photo);

        titleText = (TextView) findViewById(R.id.id_title_text);
        titleText.setText("图片截取");
        confirmText = (TextView) findViewById(R.id.id_title_fun_txt);
        confirmText.setText("完成");
        confirmText.setVisibility(View.VISIBLE);

        // The photo view asks the overlay for its bounds each time it needs them, so the crop
        // follows the frame's current rectangle.
        photoView.setImageBoundsListener(new IGetImageBounds() {
            @Override
            public Rect getImageBounds() {
                return cropOverlay.getImageBounds();
            }
        });

        // The bitmap is loaded directly within onCreate.
        loadImage(imageUrl);
    }

    public void loadImage(String url) {
        Uri uri = ImageUtils.fileToUri(url);
        Bitmap bitmap = ImageUtils.loadBitmapFromUri(getContentResolver(), uri);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        // The zoom limits are multiples of the fit scale. A fit scale of 0.5 gives a medium of 1.0
        // and a maximum of 1.5, and the image starts fitted.
        float scale = photoView.setMinimumScaleToFit(drawable);
        photoView.setMaximumScale(3 * scale);
        photoView.setMediumScale(2 * scale);
        photoView.setScale(scale);
        photoView.setImageDrawable(drawable);

    }
}
