/*
 * Shows one remote image full-screen, taken from the "image_url" extra, and closes when that extra
 * is missing or empty. The screen size is added to the URL as a query suffix. Non-GIF images are
 * loaded as a bitmap sized to the screen into a zoomable PhotoView, whose zoom limits depend on
 * the scale that fits the image. GIFs skip the crop overlay and zoom view and are loaded by Glide
 * straight into a plain ImageView. The toolbar's up button just finishes the activity.
 */
package com.evrevio.activity;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evrevio.R;
import com.evrevio.managers.EvrevioUtils;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayViewFullHeight;
import io.togoto.imagezoomcrop.photoview.IGetImageBounds;
import io.togoto.imagezoomcrop.photoview.PhotoView;

public class ImageZoomActivity extends AppCompatActivity {
    /**
     * Screen size in pixels, set by getDimensions and used as the bitmap target size. They stay
     * zero until getDimensions runs.
     */
    private int myWidth;
    private int myHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_msg_zoom);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null){
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("image_url")){
            String url = extras.getString("image_url", "");
            if(TextUtils.isEmpty(url)){
                finish();
            }else {
                // getDimensions runs here, before the SimpleTarget below is built, so myWidth and
                // myHeight already hold the screen size. For example, a 1080x1920 screen adds
                // "&res=1080x1920" to the URL.
                GlideUrl glideUrl = EvrevioUtils.getInstance().buildImageUrl(url.concat(getDimensions()));
                final PhotoView photoView = (PhotoView) findViewById(R.id.image_lodaded);
                final ImageView imageView = (ImageView) findViewById(R.id.img_view_gif);
                final CropOverlayViewFullHeight mCropOverlayView = (CropOverlayViewFullHeight) findViewById(R.id.crop_overlay);
                // The choice between views depends only on the URL ending in ".gif". Everything
                // else takes the bitmap zoom path.
                if(!url.endsWith(".gif")) {
                    // PhotoView asks the crop overlay for its bounds, which ties its panning
                    // limits to the overlay area.
                    photoView.setImageBoundsListener(new IGetImageBounds() {
                        @Override
                        public Rect getImageBounds() {
                            return mCropOverlayView.getImageBounds();
                        }
                    });

                    Glide.with(this)
                            .load(glideUrl)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(new SimpleTarget<Bitmap>(myWidth,myHeight) {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {

                                    Drawable drawable = new BitmapDrawable(ImageZoomActivity.this.getResources(),bitmap);
                                    // Zoom levels are multiples of the fit scale. For example, a
                                    // fit scale of 0.5 gives a medium scale of 1.0 and a maximum
                                    // of 1.5. The view starts at the fit scale.
                                    float minScale = photoView.setMinimumScaleToFit(drawable);
                                    photoView.setMaximumScale(3f * minScale);
                                    photoView.setMediumScale(2f * minScale);
                                    photoView.setScale(minScale);

                                    photoView.setImageBitmap(bitmap);
                                }

                            });
                }else{
                    // The overlay and the zoom view are hidden so only the ImageView shows the
                    // GIF. Glide then loads it into that ImageView without asBitmap.
                    mCropOverlayView.setVisibility(View.GONE);
                    photoView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    Glide.with(this)
                            .load(glideUrl)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(imageView);
                }
            }
        }else{
            finish();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Stores the screen size and returns it as a "res" query parameter for the image URL.
     */
    private String getDimensions() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        myWidth = dm.widthPixels;

        myHeight = dm.heightPixels;

        return "&res=" + myWidth + "x" + myHeight;
    }
}
