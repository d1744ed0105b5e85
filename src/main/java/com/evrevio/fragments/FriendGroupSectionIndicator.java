/*
 * Acts as a fast-scroller section indicator typed on FriendGroup. All three constructors pass
 * straight to SectionTitleIndicator. Each setSection call sets the group's name as the title text
 * and resets the indicator text colour from resources.
 */
package com.evrevio.fragments;

import android.content.Context;
import android.util.AttributeSet;

import com.evrevio.R;
import com.evrevio.model.FriendGroup;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class FriendGroupSectionIndicator extends SectionTitleIndicator<FriendGroup> {

    public FriendGroupSectionIndicator(Context context) {
        super(context);
    }

    public FriendGroupSectionIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FriendGroupSectionIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSection(FriendGroup friendGroup) {
        // Concatenating with "" turns whatever getName returns into the String that setTitleText
        // receives.
        setTitleText("" + friendGroup.getName());
        setIndicatorTextColor(getResources().getColor(R.color.background_floating_material_dark));
    }
}
