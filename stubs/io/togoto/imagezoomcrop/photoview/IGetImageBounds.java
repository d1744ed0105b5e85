// Stand-in for AndroidImageZoomCrop's IGetImageBounds: gives PhotoView the area the image must fit.
package io.togoto.imagezoomcrop.photoview;

import android.graphics.Rect;

public interface IGetImageBounds {
    Rect getImageBounds();
}
