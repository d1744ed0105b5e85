/*
 * Plain holder for the channel-name, age-range, sex and hey-mode filter settings.
 */
package com.evrevio.model;

public class Filter {
    public String mChannelName;
    public int mMinAge;
    public int mMaxAge;
    public int mSexMode;
    public int mHeyMode;
}
