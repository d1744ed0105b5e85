package com.evrevio.mediachooser;

import java.io.File;

/**
 * Receives what EasyImage.handleActivityResult makes of a chooser's answer. Only the picked image
 * must be handled; the other answers are ignored unless overridden.
 */
public abstract class DefaultCallback {

    public abstract void onImagePicked(File imageFile, EasyImage.ImageSource source);

    public void onImagePickerError(Exception e, EasyImage.ImageSource source) {
    }

    public void onCanceled(EasyImage.ImageSource source) {
    }

    /**
     * The user chose to delete the photo of this slot (the position given to openChooser).
     */
    public void onImageDeleted(int position) {
    }
}
