/*
 * Draws a rotating volume dial from three resource bitmaps, scaled uniformly so the volume image's
 * width fills the view's width. setAngle stores a rotation in degrees and invalidates the view, so
 * onDraw redraws at the new angle. onSizeChanged records the view size used for that scale.
 * Porter-Duff modes combine a fixed mask with two rotated images.
 */
package au.com.evrevio.lehrastudioultimate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class VolumeMeter extends View {
    /**
     * Field initializers run after super(context, attrs), so getResources() is already usable
     * here.
     */
    private Bitmap mVolumeImage = BitmapFactory.decodeResource(getResources(), R.drawable.volume);
    private Bitmap mPlaybarImage = BitmapFactory.decodeResource(getResources(), R.drawable.playbar_empty);
    private Bitmap mMask = BitmapFactory.decodeResource(getResources(), R.drawable.volumemask);
    private int mPosX = 0;
    private int mPosY = 0;

    private final Paint maskPaint;
    private final Paint imagePaint;

    private float angle = 0f;

    private float imageWidth = 0f;
    /**
     * Defaults until onSizeChanged, so a draw before layout scales by 1/imageWidth.
     */
    private float viewWidth = 1f;
    private float viewHeight = 1f;

    public VolumeMeter(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Paint for drawing the bitmap mask
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // Paint for drawing the image
        imagePaint = new Paint();
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        // imageWidth serves as both axes of the rotation pivot, so the pivot is the image centre
        // only for a square image.
        imageWidth = mVolumeImage.getWidth();
    }

    public void setAngle(float angle){
        // Degrees, as Matrix.setRotate expects.
        this.angle = angle;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // E.g. view width 300 and image width 600 give scale 0.5 on both axes; viewHeight plays no
        // part in drawing.
        float widthScale = viewWidth / imageWidth;
        canvas.scale(widthScale, widthScale);

        Matrix rotateMatrix = new Matrix();
        // The pivot is in image coordinates because the canvas scale applies to this matrix as
        // well.
        rotateMatrix.setRotate(angle, imageWidth/2f, imageWidth/2f);

        // DST_OUT clears existing canvas pixels where the mask is opaque; later DST_OVER draws go
        // beneath what is already there, so mVolumeImage ends up under mPlaybarImage.
        canvas.drawBitmap(mMask, mPosX, mPosY, maskPaint );

        canvas.drawBitmap(mPlaybarImage, rotateMatrix, imagePaint);
        canvas.drawBitmap(mVolumeImage, rotateMatrix, imagePaint);

        // Undoes the scale so drawing outside this method is unaffected.
        canvas.restore();
    }
}
