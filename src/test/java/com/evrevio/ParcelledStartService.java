package com.evrevio;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Does what Android does on startService and Robolectric leaves out: the service gets a copy of the
 * intent as it was when it was started (Android parcels it), not the caller's objects, which the
 * caller may change afterwards (ConversationChannelEventPresenter.sendMessage does).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ParcelledStartService extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        Parcel parcel = Parcel.obtain();
        service.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return super.startService(copy);
    }
}
