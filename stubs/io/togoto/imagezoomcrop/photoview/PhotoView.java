// Stand-in for AndroidImageZoomCrop's PhotoView: an ImageView that keeps its zoom scales; the fit
// scale fits the drawable into the bounds the listener gives (or into the view).
package io.togoto.imagezoomcrop.photoview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private IGetImageBounds boundsListener;
    private float minimumScale = 1f;
    private float mediumScale = 2f;
    private float maximumScale = 3f;
    private float scale = 1f;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBoundsListener(IGetImageBounds listener) {
        boundsListener = listener;
    }

    /** Sets and returns the minimum scale: the largest that shows the whole drawable in the bounds. */
    public float setMinimumScaleToFit(Drawable drawable) {
        Rect bounds = boundsListener != null ? boundsListener.getImageBounds()
                : new Rect(0, 0, getWidth(), getHeight());
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width > 0 && height > 0 && !bounds.isEmpty()) {
            minimumScale = Math.min((float) bounds.width() / width, (float) bounds.height() / height);
        }
        return minimumScale;
    }

    public void setMediumScale(float scale) {
        mediumScale = scale;
    }

    public void setMaximumScale(float scale) {
        maximumScale = scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
