/*
 * Extracts a vibrant color from a bitmap with the support Palette library and returns it as a
 * decimal integer string through a PaletteColor callback. Each request stores the callback in a
 * field and computes the color on the calling thread. It then recycles the bitmap and calls the
 * callback, so the caller gives up the bitmap with the request. The purple_medium resource color
 * is the default passed to getVibrantColor.
 */
package com.evrevio.interactors;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.evrevio.R;

public class PaletteColorInteractor{

    /**
     * Callback of the latest request, overwritten by every request and called before that request
     * returns.
     */
    private PaletteColor mPaletteColor = null;
    private String mPalleteColor = null;
    private Context mContext = null;

    public PaletteColorInteractor(Context context){
        mContext = context;
    }

    public void requestPalleteColor(PaletteColor resultColor, Bitmap bitmapAux) {
        mPaletteColor = null;
        mPaletteColor = resultColor;

        getPalleteColor(bitmapAux);
    }

    public void requestPalleteColorPosition(PaletteColor paletteColor, Bitmap bitmapAux, int position) {
        mPaletteColor = null;
        mPaletteColor = paletteColor;

        getPalleteColorPosition(bitmapAux, position);
    }

    private void getPalleteColor(Bitmap bitmapAux) {
        try {
            // The default color is stored as a string and parsed back on the next line; if the
            // Palette call throws IllegalArgumentException, this default string is what reaches
            // the callback.
            mPalleteColor = String.valueOf(mContext.getResources().getColor(R.color.purple_medium));
            mPalleteColor = String.valueOf(Palette.from(bitmapAux).generate().getVibrantColor(Integer.valueOf(mPalleteColor)));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Recycled whether or not the color was found, so the bitmap must not be drawn or reused
        // after a request.
        bitmapAux.recycle();

        mPaletteColor.gotColorsPalette(mPalleteColor);
    }

    private void getPalleteColorPosition(Bitmap bitmapAux, int position) {
        try {
            mPalleteColor = String.valueOf(mContext.getResources().getColor(R.color.purple_medium));
            mPalleteColor = String.valueOf(Palette.from(bitmapAux).generate().getVibrantColor(Integer.valueOf(mPalleteColor)));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        bitmapAux.recycle();

        mPaletteColor.gotColorsPalettePosition(mPalleteColor, position);
    }

    /**
     * Receiver of results; the string is an ARGB int in decimal, e.g. opaque black 0xFF000000
     * arrives as "-16777216".
     */
    public static abstract class PaletteColor{
        public abstract void gotColorsPalette(String mPalleteColorAux);
        public abstract void gotColorsPalettePosition(String mPalleteColorAux, int position);
    }
}
