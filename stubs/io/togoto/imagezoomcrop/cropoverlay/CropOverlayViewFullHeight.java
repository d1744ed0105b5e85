// Stand-in for AndroidImageZoomCrop's CropOverlayViewFullHeight: a plain view whose crop area is
// its full size.
package io.togoto.imagezoomcrop.cropoverlay;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CropOverlayViewFullHeight extends View {

    public CropOverlayViewFullHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Rect getImageBounds() {
        return new Rect(0, 0, getWidth(), getHeight());
    }
}
