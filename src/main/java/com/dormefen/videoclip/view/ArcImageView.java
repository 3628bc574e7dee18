/*
 * Round image view with two looks: in mode 0 it draws a plus drawable; otherwise it draws a
 * progress ring with a circular thumbnail and a percentage in the middle. setModel picks the mode,
 * resets the progress and starts loading the thumbnail from a URL in the background. update sets
 * the progress in degrees and redraws. onSizeChanged fixes the centre and the arc bounds, and
 * onDraw layers the pieces in order: grey disc, red arc, thumbnail, then text.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.net.AsyncCallback;
import com.dormefen.videoclip.net.TaskRunner;
import com.dormefen.videoclip.util.CircleCropTransformation;

import java.util.concurrent.ExecutionException;

public class ArcImageView extends ImageView {
    /**
     * Circular thumbnail, set only after a successful load in loadPic; while it is null,
     * drawBitmap draws nothing.
     */
    Bitmap mBitmap;
    float mBitmapWidth = 0;
    private int centerPoint;
    private float mInRadus;//背景的半径

    private float mMarginTop;//背景margin 的上边界
    private float mOutRadus;//进度条 圆环的半径
    private float mViewHigh, mViewWidth;//view的高宽
    private Paint mInsidePaint, mBgPaint, mOutSidePaint, mTextPaint;//圆环的画笔 背景画笔，外边距画笔，文字画笔；
    private Drawable mBgDrawable;//加号 背景；

    private RectF oval;
    private int model = 0;//显示模式：0 为加号背景，其他为进度
    /**
     * Progress as a sweep angle in degrees; 360 is a full ring and shows 100%.
     */
    private int degree = 0;//进度条的数值

    String url;

    public ArcImageView(Context context) {
        super(context);
        initial();
    }

    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial();
    }

    public ArcImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initial();
    }


    private void drawArac(Canvas canvas) {
        canvas.save();
        // Starts at -90 degrees, which is 12 o'clock, and sweeps clockwise by degree. oval is
        // created in onSizeChanged, so this relies on layout having run first.
        canvas.drawArc(oval, -90,
                degree, false, mInsidePaint);
        canvas.restore();
    }

    private void drawBitmap(Canvas canvas) {

        if (mBitmap != null) {
            canvas.save();
            // The destination is a square of side mBitmapWidth centred on (centerPoint,
            // centerPoint), and the whole bitmap is scaled into it.
            canvas.drawBitmap(mBitmap, null, new Rect((int) (centerPoint - mBitmapWidth / 2),
                    (int) (centerPoint - mBitmapWidth / 2), (int) (centerPoint + mBitmapWidth / 2),
                    (int) (centerPoint + mBitmapWidth / 2)), null);
            canvas.restore();
        }
    }

    private void drawNormal(Canvas canvas) {
        canvas.save();
        // The drawable's bounds start at 0,0 with its intrinsic size, so the canvas is shifted by
        // mMarginTop on both axes to place it.
        canvas.translate(mMarginTop, mMarginTop);
        mBgDrawable.draw(canvas);
        canvas.restore();
    }

    private void drawProgress(Canvas canvas) {
        canvas.save();
        canvas.drawCircle(mViewWidth / 2, mViewHigh / 2, mOutRadus, mOutSidePaint);
        canvas.restore();
    }


    private void drawText(Canvas canvas) {

        Rect bounds = new Rect(0, 0, getWidth(), getWidth());
        Paint.FontMetricsInt fontMetrics = mTextPaint.getFontMetricsInt();
        // Centres the text vertically in a square of the view's width. For example, a width of 100
        // with fontMetrics top -20 and bottom 5 gives (100 - 5 + 20) / 2 = 57.
        int baseline = (bounds.bottom + bounds.top - fontMetrics.bottom - fontMetrics.top) / 2;

        // Converts the angle to a truncated percentage: degree 180 gives 50%, and degree 100 gives
        // 27.7, which prints as 27%.
        canvas.drawText(String.valueOf((int) (((float) degree / 360) * 100)) + "%", bounds.centerX(), baseline, mTextPaint);

    }

    private void initial() {

        mBgPaint = new Paint();
        mBgDrawable = getContext().getResources().getDrawable(R.drawable.home_tab_add);
        mBgDrawable.setBounds(0, 0, mBgDrawable.getIntrinsicWidth(), mBgDrawable.getIntrinsicHeight());

        mOutRadus = getContext().getResources().getDimension(R.dimen.px_48);

        mInRadus = getContext().getResources().getDimension(R.dimen.px_40);

        mMarginTop = getResources().getDimension(R.dimen.px_12);


        //背景画笔；
        mOutSidePaint = new Paint();
        mOutSidePaint.setAntiAlias(true);
        mOutSidePaint.setColor(getResources().getColor(R.color.cd2d2d2));
        mOutSidePaint.setStyle(Paint.Style.FILL);

        //外圆画笔；
        mInsidePaint = new Paint();
        mInsidePaint.setAntiAlias(true);
        mInsidePaint.setColor(Color.RED);
        mInsidePaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the arc path, whose radius equals the grey disc's radius, so
        // half the ring's width lies outside the disc.
        mInsidePaint.setStrokeWidth(getContext().getResources().getDimension(R.dimen.px_8));

        //文字画笔；
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(getResources().getDimension(R.dimen.px_22_sp));
        mTextPaint.setColor(getResources().getColor(R.color.cffffff));
        mTextPaint.setTextAlign(Paint.Align.CENTER);//文字居中显示

        // Side length of the thumbnail, used both as the Glide target size and as the drawn
        // square.
        mBitmapWidth = getContext().getResources().getDimension(R.dimen.px_79_m);

    }


    public int getModel() {
        return model;
    }

    public void loadPic() {
        TaskRunner.execute(new AsyncCallback() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public Object doInBackground(Object... params) {
                Bitmap bitmap = null;
                try {
                    // get() blocks until the load completes; a failed or interrupted load is
                    // swallowed here and yields null.
                    bitmap = Glide
                            .with(getContext())
                            .load(url)
                            .asBitmap().transform(new CircleCropTransformation(getContext())).into((int) mBitmapWidth,
                                    (int) mBitmapWidth).get();
                } catch (ExecutionException | InterruptedException e) {

                }
                return bitmap;
            }

            @Override
            public void onPostExecute(Object bitmap) {

                // A null result leaves any earlier thumbnail in place, so after setModel with a
                // new URL the old image can still show until the new one arrives.
                if (bitmap != null) {
                    mBitmap = (Bitmap) bitmap;
                    invalidate();
                }

            }

            @Override
            public void onError(Exception e) {

            }
        });
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (model == 0) {//draw 常规图片
            drawNormal(canvas);
        } else {
            drawProgress(canvas);
            drawArac(canvas);
            drawBitmap(canvas);
            drawText(canvas);
        }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grey disc is centred on the measured width and height, while the arc and thumbnail
        // use centerPoint, half the width, for both axes. They line up only when the view is
        // square.
        mViewWidth = getMeasuredWidth();
        mViewHigh = getMeasuredHeight();
        centerPoint = getWidth() / 2;


        oval = new RectF(centerPoint - mOutRadus, centerPoint - mOutRadus, centerPoint + mOutRadus, centerPoint + mOutRadus);

    }

    public void setModel(int model, String pic) {
        this.model = model;
        this.url = pic;
        // Resetting to 0 makes each new run start from an empty ring and 0%.
        degree = 0;
        loadPic();
        invalidate();
    }

    public void update(int degree) {
        this.degree = degree;
        invalidate();
    }


}
