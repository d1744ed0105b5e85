/*
 * Animates the settings screen's four collapsible sections (notification, privacidad, cuenta,
 * searchpref) by growing or shrinking each section's parent view height and rotating its header
 * arrow. expandColapseSection toggles one section: it first toggles every other section whose flag
 * says expanded, by calling itself for that section and rotating its arrow. It then measures the
 * section's content, flips the section's flag and runs a linear ValueAnimator that writes the
 * height into the layout params on each frame. rotateArrow reads the same flags, so it must run
 * after expandColapseSection for a section to pick the right direction. Original heights and arrow
 * angles persist in fields across calls, and all views are read from the SettingsActivity given to
 * the constructor.
 */
package com.evrevio.presenters;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.evrevio.R;
import com.evrevio.activity.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingSectionAnimatorPresenter {
  // region --> Instance Global Vars
  // --> Refers to activity
  private SettingsActivity mSettingsAct = null;
  // --> Section control & animating vars
  private int mNotifOriginalHeight = 0;
  /**
   * Collapsed heights of each section's parent, read lazily from getHeight() on first use; 0 means
   * not read yet, so a parent that is not laid out yet (height 0) is read again on the next call.
   */
  private int mPrivacidaOriginalHeight = 0;
  private int mCuentaOriginalHeight = 0;
  private int mSearchPrefOriginalHeight = 0;
  /**
   * Expanded flags are flipped in expandColapseSection before its animator starts, and rotateArrow
   * reads them to choose the spin direction.
   */
  private boolean mIsNotifExpanded = false;
  /**
   * Public because the event presenter writes false here when the blocked-user recycler height is
   * 0, so the section stays marked collapsed.
   */
  public boolean mIsPrivacidadExpanded = false;
  private boolean mIsCuentaExpanded = false;
  private boolean mIsSearchPrefExpanded = false;
  /**
   * Current arrow angle per section in degrees; rotateArrow keeps it at 0 or 180 by adding 180 and
   * taking the result mod 360.
   */
  int mNotifRotationAngle = 0;
  int mPrivacidadRotationAngle = 0;
  int mCuentaRotationAngle = 0;
  int mSearchPrefRotationAngle = 0;
  // --> Animation durations
  public final int DURATION_LONG = 500;
  /**
   * Durations are in milliseconds and are passed as milsDuration or used directly by rotateArrow
   * and reduceUserBlock.
   */
  public final int DURATION_SORT = 250;
  // --> Blocked user list
  List<String> mUserBlockList = new ArrayList<>();
  //endregion

  //region --> Constructor
  public SettingSectionAnimatorPresenter(SettingsActivity settingsActivity) {
    // --> Initializing objects
    mSettingsAct = settingsActivity;
  }
  //endregion
  //region --> Instance Methods


  /***
   * Expand colapse section when header item is clicked
   * @param viewIdAux
   */
  public void expandColapseSection(int viewIdAux, int milsDuration) {
    ValueAnimator animator;          // Animator var
    // Only the four header ids are handled; any other id falls through the switch and nothing
    // animates.
    switch (viewIdAux) {
      case R.id.act_settings_notification_header:
        // --> Colapses all section before if it is expanded
        if (mIsSearchPrefExpanded) {
          // Each open section is collapsed by calling this method again with its header id: its
          // flag is true, so the nested call takes the collapse branch. The arrow is rotated after
          // that call, so it sees the flag already set to false.
          mSettingsAct.prepareSearchPrefItems();
          expandColapseSection(R.id.act_settings_searchpref_header, DURATION_LONG);
          rotateArrow(R.id.act_settings_searchpref_button);
        }
        if (mIsCuentaExpanded) {
          mSettingsAct.prepareCuentaItems();
          expandColapseSection(R.id.act_settings_cuenta_header, DURATION_LONG);
          rotateArrow(R.id.act_settings_cuenta_button);
        }
        if (mIsPrivacidadExpanded) {
          mSettingsAct.preparePrivacidadItems();
          expandColapseSection(R.id.act_settings_privacidad_header, DURATION_SORT);
          rotateArrow(R.id.act_settings_privacidad_button);
        }
        // --> Initialize & setup animation
        // --> Expand the layout
        mSettingsAct.mNotificationItems.measure(0, 0);       //Calculate the requeride height
        // measure(0, 0) passes an UNSPECIFIED spec, so the content reports its natural height.
        // Only the inner main view's measured height is used as the amount to add to the parent.
        int heightExpand = mSettingsAct.mNotificationItems.findViewById(R.id.sets_notifications_main).getMeasuredHeight();
        // --> Calculate original height for notification item list
        if(mNotifOriginalHeight==0){mNotifOriginalHeight = mSettingsAct.mNotificationParent.getHeight();}
        // Worked example: with an original height of 120 and content of 300, expanding animates
        // 120 to 420 and collapsing animates 420 back to 120.
        if (!mIsNotifExpanded) {
          mIsNotifExpanded = true;
          // --> Crete ValueAnimator
          animator = ValueAnimator.ofInt(mNotifOriginalHeight, mNotifOriginalHeight + heightExpand);
        } else {
          mIsNotifExpanded = false;
          animator = ValueAnimator.ofInt(mNotifOriginalHeight + heightExpand, mNotifOriginalHeight);
        }
        // --> Estable animator vars
        animator.setDuration(milsDuration);
        // A linear interpolator makes the height change at a constant rate over the whole
        // duration.
        animator.setInterpolator(new LinearInterpolator());
        // --> Add the listener
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            Integer value = (Integer) animation.getAnimatedValue();
            // Runs once per animation frame, writing the current animated int straight into the
            // parent's layout params height.
            mSettingsAct.mNotificationParent.getLayoutParams().height = value.intValue(); // Change header height
            // Changing the params alone does not resize the view on screen; requestLayout makes
            // the new height take effect in the next layout pass.
            mSettingsAct.mNotificationParent.requestLayout();
          }
        });
        // --> Start the animator
        animator.start();
        break;

      case R.id.act_settings_privacidad_header:
        // --> Colapses all section before if it is expanded
        if (mIsNotifExpanded) {
          mSettingsAct.prepareNotificationItems();
          expandColapseSection(R.id.act_settings_notification_header, DURATION_LONG);
          rotateArrow(R.id.act_settings_notification_button);
        }
        if (mIsSearchPrefExpanded) {
          mSettingsAct.prepareSearchPrefItems();
          expandColapseSection(R.id.act_settings_searchpref_header, DURATION_LONG);
          rotateArrow(R.id.act_settings_searchpref_button);
        }
        if (mIsCuentaExpanded) {
          mSettingsAct.prepareCuentaItems();
          expandColapseSection(R.id.act_settings_cuenta_header, DURATION_SORT);
          rotateArrow(R.id.act_settings_cuenta_button);
        }
        // --> Initialize & setup animation
        mSettingsAct.mPrivacidadItems.measure(0, 0);       //Calculate the requeride height
        // The recycler is measured too, but its height is read from the event presenter's
        // mUserRecyclerTotalHeight rather than from this measure.
        mSettingsAct.mUserBlockRecycler.measure(0, 0);     // Calculate the recycler height;
        // Expansion covers the main privacidad view plus the blocked-user recycler, e.g. 200 + 150
        // = 350 pixels added to the original height.
        int heightExpandPriv = mSettingsAct.mPrivacidadItems.findViewById(R.id.item_settings_privacidad_main).getMeasuredHeight() + mSettingsAct.mSettingEventPresenter.mUserRecyclerTotalHeight;
        if(mPrivacidaOriginalHeight==0){mPrivacidaOriginalHeight = mSettingsAct.mPrivacidadParent.getHeight();}
        if (!mIsPrivacidadExpanded) {
          mIsPrivacidadExpanded = true;            // Change expanded state
          // --> Crete ValueAnimator
          animator = ValueAnimator.ofInt(mPrivacidaOriginalHeight, mPrivacidaOriginalHeight + heightExpandPriv);
        } else {
          // Collapse path. The duration set below doubles milsDuration when mUserBlockList holds
          // three or more entries, e.g. 250 becomes 500; otherwise milsDuration is used as is.
          mIsPrivacidadExpanded = false;    // Change expanded state
          animator = ValueAnimator.ofInt(mPrivacidaOriginalHeight + heightExpandPriv, mPrivacidaOriginalHeight);
        }
        // --> Duration
        animator.setDuration(mUserBlockList.size() >= 3 ? (milsDuration << 1) : milsDuration);
        // --> Adding listener
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            Integer value = (Integer) animation.getAnimatedValue();                            //height value
            mSettingsAct.mPrivacidadParent.getLayoutParams().height = value.intValue();      // Change main header height
            // Unlike the other sections, both the parent and the items view get the same animated
            // height, so the items container grows along with its parent.
            mSettingsAct.mPrivacidadItems.getLayoutParams().height = value.intValue();       // Change childs layout height
            mSettingsAct.mPrivacidadParent.requestLayout();                                    // Request all layout to resize
            mSettingsAct.mPrivacidadItems.requestLayout();                                     // Request all layout to resize
          }
        });
        animator.start();
        break;
      // The cuenta section collapses any open notification, searchpref or privacidad section in
      // the same way before it animates itself.
      case R.id.act_settings_cuenta_header:
        // --> Colapses all section before if it is expanded
        if (mIsNotifExpanded) {
          mSettingsAct.prepareNotificationItems();
          expandColapseSection(R.id.act_settings_notification_header, DURATION_LONG);
          rotateArrow(R.id.act_settings_notification_button);
        }
        if (mIsSearchPrefExpanded) {
          mSettingsAct.prepareSearchPrefItems();
          expandColapseSection(R.id.act_settings_searchpref_header, DURATION_SORT);
          rotateArrow(R.id.act_settings_searchpref_button);
        }
        if (mIsPrivacidadExpanded) {
          mSettingsAct.preparePrivacidadItems();
          expandColapseSection(R.id.act_settings_privacidad_header, DURATION_SORT);
          rotateArrow(R.id.act_settings_privacidad_button);
        }
        // --> Load cuenta settings
        mSettingsAct.prepareCuentaItems();
        // --> Initialize & setup animation
        mSettingsAct.mCuentaItems.measure(0, 0);       //Calculate the required height
        // prepareCuentaItems runs just above, so the content is filled before it is measured here;
        // the notification case instead relies on its caller to prepare the items.
        int heightExpandCuenta = mSettingsAct.mCuentaItems.findViewById(R.id.item_settings_cuenta_main).getMeasuredHeight();
        // The original height is read only once; later toggles reuse it, so the collapsed height
        // stays fixed even if the parent's height changes afterwards.
        if (mCuentaOriginalHeight == 0) {
          mCuentaOriginalHeight = mSettingsAct.mCuentaParent.getHeight();              // Get original height
        }
        if (!mIsCuentaExpanded) {          //when layout is collapsed
          mIsCuentaExpanded = true;        // Change expanded state
          animator = ValueAnimator.ofInt(mCuentaOriginalHeight, mCuentaOriginalHeight + heightExpandCuenta);
        } else {
          mIsCuentaExpanded = false;        // Change expanded state
          animator = ValueAnimator.ofInt(mCuentaOriginalHeight + heightExpandCuenta, mCuentaOriginalHeight);
        }
        // --> Set listener
        animator.setDuration(milsDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            Integer value = (Integer) animation.getAnimatedValue();                       //height value
            mSettingsAct.mCuentaParent.getLayoutParams().height = value.intValue();   // Change main header height
            mSettingsAct.mCuentaParent.requestLayout();                             // Request all layout to resize
          }
        });
        animator.start();
        break;
      // The searchpref section collapses the other open sections, loads its own items and then
      // animates with the same lazy original-height and flag logic as the cuenta section.
      case R.id.act_settings_searchpref_header:
        // --> Colapses all section before if it is expanded
        if (mIsNotifExpanded) {
          mSettingsAct.prepareNotificationItems();
          expandColapseSection(R.id.act_settings_notification_header, DURATION_LONG);
          rotateArrow(R.id.act_settings_notification_button);
        }
        if (mIsPrivacidadExpanded) {
          mSettingsAct.preparePrivacidadItems();
          expandColapseSection(R.id.act_settings_privacidad_header, DURATION_SORT);
          rotateArrow(R.id.act_settings_privacidad_button);
        }
        if (mIsCuentaExpanded) {
          mSettingsAct.prepareCuentaItems();
          expandColapseSection(R.id.act_settings_cuenta_header, DURATION_SORT);
          rotateArrow(R.id.act_settings_cuenta_button);
        }
        // --> Load search pref settings
        mSettingsAct.prepareSearchPrefItems();
        // --> Initialize & setup animation
        mSettingsAct.mSearchPrefItems.measure(0, 0);       //Calculate the requeride height
        // The amount added is the natural height of the searchpref main view, taken from the
        // measure call above.
        int heightExpandSearchPref = mSettingsAct.mSearchPrefItems.findViewById(R.id.item_settings_searchpref_main).getMeasuredHeight();
        if (mSearchPrefOriginalHeight == 0) {
          mSearchPrefOriginalHeight = mSettingsAct.mSearchPrefParent.getHeight();
        }
        if (!mIsSearchPrefExpanded) {          //when layout is collapsed
          mIsSearchPrefExpanded = true;        // Change expanded state
          animator = ValueAnimator.ofInt(mSearchPrefOriginalHeight, mSearchPrefOriginalHeight + heightExpandSearchPref);
        } else {
          mIsSearchPrefExpanded = false;        // Change expanded state
          animator = ValueAnimator.ofInt(mSearchPrefOriginalHeight + heightExpandSearchPref, mSearchPrefOriginalHeight);
        }
        animator.setDuration(milsDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            Integer value = (Integer) animation.getAnimatedValue();                       //height value
            mSettingsAct.mSearchPrefParent.getLayoutParams().height = value.intValue();   // Change main header height
            mSettingsAct.mSearchPrefParent.requestLayout();                             // Request all layout to resize
          }
        });
        animator.start();
        break;
    }
  }

  /***
   * Reduce user block list manually
   */
  public void reduceUserBlock() {
    // Re-measures the privacidad views, as the expand path does, before the recycler height is
    // read.
    mSettingsAct.mPrivacidadItems.measure(0, 0);       //Calculate the requeride height
    mSettingsAct.mUserBlockRecycler.measure(0, 0);     // Calculate the recycler height;
    // Only the recycler height is used here, not the main privacidad view height that
    // expandColapseSection also adds.
    int heightExpandPriv = mSettingsAct.mSettingEventPresenter.mUserRecyclerTotalHeight;
    // --> Fix main parent original height;
    if(mPrivacidaOriginalHeight==0){mPrivacidaOriginalHeight = mSettingsAct.mPrivacidadParent.getHeight();}
    // Start and end are the same value, so each frame writes original plus recycler height to both
    // views, e.g. 120 + 150 = 270. The expanded flag is not changed.
    ValueAnimator animator = ValueAnimator.ofInt(mPrivacidaOriginalHeight + heightExpandPriv, mPrivacidaOriginalHeight + heightExpandPriv);
    // Uses DURATION_LONG (500) when mUserBlockList holds three or more entries, and DURATION_SORT
    // (250) otherwise.
    animator.setDuration(mUserBlockList.size() >= 3 ? DURATION_LONG : DURATION_SORT);
    // --> Adding listener
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();                           //height value
        mSettingsAct.mPrivacidadParent.getLayoutParams().height = value.intValue();      // Change main header height
        mSettingsAct.mPrivacidadItems.getLayoutParams().height = value.intValue();       // Change childs layout height
        mSettingsAct.mPrivacidadParent.requestLayout();                                    // Request all layout to resize
        mSettingsAct.mPrivacidadItems.requestLayout();                                     // Request all layout to resize
      }
    });
    animator.start();
  }

  /***
   * Rotate arrow to the correct direction when the setction is expanded/colapsed
   * @param viewIdAux
   */
  public void rotateArrow(int viewIdAux) {
    ObjectAnimator anim;
    // 180 spins the arrow forward. It is switched to -180 when the section's flag is already true,
    // which is the case right after an expand.
    int rotationReverse = 180;
    switch (viewIdAux) {
      case R.id.act_settings_notification_button:
        // --> Setup rotation
        if (mIsNotifExpanded) {
          rotationReverse = -180;
        }
        // Worked example: on expand the flag is true and the angle is 0, so the arrow animates
        // from 0 to -180 and the angle becomes 180. On the next collapse the flag is false, so it
        // animates from 180 to 360 and the angle becomes 0 again.
        anim = ObjectAnimator.ofFloat(mSettingsAct.mNotificationItems.findViewById(viewIdAux), "rotation", mNotifRotationAngle, mNotifRotationAngle + rotationReverse);
        anim.setDuration(DURATION_LONG);
        anim.start();
        // Keeping the stored angle within 0 to 359 means the start value of the next rotation
        // matches where the arrow is drawn, because 360 and 0 look the same.
        mNotifRotationAngle += 180;
        mNotifRotationAngle %= 360;
        break;
      case R.id.act_settings_privacidad_button:
        // --> Setup rotation
        if (mIsPrivacidadExpanded) {
          rotationReverse = -180;
        }
        // The arrow view is looked up by its id inside the section's items view, so that view must
        // contain the button id or findViewById returns null.
        anim = ObjectAnimator.ofFloat(mSettingsAct.mPrivacidadItems.findViewById(viewIdAux), "rotation", mPrivacidadRotationAngle, mPrivacidadRotationAngle + rotationReverse);
        anim.setDuration(DURATION_LONG);
        anim.start();
        mPrivacidadRotationAngle += 180;
        mPrivacidadRotationAngle %= 360;
        break;
      case R.id.act_settings_cuenta_button:
        // --> Setup rotation
        if (mIsCuentaExpanded) {
          rotationReverse = -180;
        }
        // Same direction rule as the other arrows: a flag of true gives -180 and false gives 180,
        // starting from the stored cuenta angle.
        anim = ObjectAnimator.ofFloat(mSettingsAct.mCuentaItems.findViewById(viewIdAux), "rotation", mCuentaRotationAngle, mCuentaRotationAngle + rotationReverse);
        anim.setDuration(DURATION_LONG);
        anim.start();
        mCuentaRotationAngle += 180;
        mCuentaRotationAngle %= 360;
        break;
      case R.id.act_settings_searchpref_button:
        // --> Setup rotation
        if (mIsSearchPrefExpanded) {
          rotationReverse = -180;
        }
        // Arrow animations always use DURATION_LONG, whatever duration the section's height
        // animator was given.
        anim = ObjectAnimator.ofFloat(mSettingsAct.mSearchPrefItems.findViewById(viewIdAux), "rotation", mSearchPrefRotationAngle, mSearchPrefRotationAngle + rotationReverse);
        anim.setDuration(DURATION_LONG);
        anim.start();
        mSearchPrefRotationAngle += 180;
        mSearchPrefRotationAngle %= 360;
        break;
    }
  }
  //endregion
}
