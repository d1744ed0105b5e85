/*
 * Shows one-time hint dialogs for the search and conversation screens and remembers, per hint,
 * whether the user asked not to see it again. Each hint has a SharedPreferences boolean key that
 * defaults to true. The check methods read that key. The prepare methods build a non-cancelable
 * dialog whose accept button goes to HintOnclick, and that click writes false for the key only
 * when the dialog's checkbox is ticked.
 */
package com.evrevio.presenters;

import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.evrevio.R;
import com.evrevio.activity.ConversationFriendActivity;
import com.evrevio.activity.SearchActivity;

public class HintPresenter {

    private AlertDialog mAlertHint;
    private final SharedPreferences mPrefs;
    /**
     * Checkbox of the most recently built dialog. The write methods read it, so a prepare method
     * must run before either of them.
     */
    CheckBox mHintCheckButton;

    public HintPresenter(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /**
     * Positions 0 to 2 map to the people, moment and channel keys. A missing key reads as true,
     * and any other position returns false.
     */
    public boolean checkShowHintSearch(int mPosition){
        boolean showHint = false;
        switch (mPosition){
            case 0:
                showHint = mPrefs.getBoolean("peopleHint",true);
                break;
            case 1:
                showHint = mPrefs.getBoolean("momentHint",true);
                break;
            case 2:
                showHint = mPrefs.getBoolean("channelHint",true);
                break;
        }
        return showHint;
    }

    /**
     * Position 0 maps to the messages key and 1 to the friends key. Any other position returns
     * false.
     */
    public boolean checkShowHintConvFriend(int mPosition){
        boolean showHint = false;
        switch (mPosition){
            case 0:
                showHint = mPrefs.getBoolean("messagesHint",true);
                break;
            case 1:
                showHint = mPrefs.getBoolean("friendHint",true);
                break;
        }
        return showHint;
    }

    /**
     * Only ever writes false, so a hint hidden once stays hidden. An unticked checkbox writes
     * nothing.
     */
    public void writeSearchShowHint(int mPosition) {
        if(mHintCheckButton.isChecked()){
            switch (mPosition){
                case 0:
                    mPrefs.edit().putBoolean("peopleHint", false).apply();
                    break;
                case 1:
                    mPrefs.edit().putBoolean("momentHint", false).apply();
                    break;
                case 2:
                    mPrefs.edit().putBoolean("channelHint", false).apply();
                    break;
            }
        }
    }

    public void writeConvFriendShowHint(int mPosition) {
        if(mHintCheckButton.isChecked()){
            switch (mPosition){
                case 0:
                    mPrefs.edit().putBoolean("messagesHint", false).apply();
                    break;
                case 1:
                    mPrefs.edit().putBoolean("friendHint", false).apply();
                    break;
            }
        }
    }

    /**
     * Does nothing when no dialog has been built or it is no longer showing.
     */
    public void cancelHintView(){
        if(mAlertHint != null && mAlertHint.isShowing() ){
            mAlertHint.cancel();
        }
    }

    /**
     * Maps each accept button id to its write method and position, then always dismisses the
     * dialog. Because the dialog is not cancelable, this button and cancelHintView are the ways it
     * closes.
     */
    public class HintOnclick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.hint_people_accept:
                    writeSearchShowHint(0);
                    break;
                case R.id.hint_publish_moment_accept:
                    writeSearchShowHint(1);
                    break;
                case R.id.hint_channel_accept:
                    writeSearchShowHint(2);
                    break;
                case R.id.hint_messages_accept:
                    writeConvFriendShowHint(0);
                    break;
                case R.id.hint_friends_accept:
                    writeConvFriendShowHint(1);
                    break;
            }

            mAlertHint.dismiss();
        }
    }

    /**
     * Builds a dialog only when none is showing, so a repeated call keeps the first dialog and its
     * checkbox. Any position outside 0 to 2 shows the moment hint.
     */
    public void prepareSearchHintView(SearchActivity mAuxAct, int mPosition) {
        if( mAlertHint == null || !mAlertHint.isShowing() ){
            AlertDialog.Builder mAlertHintBuilder = new AlertDialog.Builder(mAuxAct);
            View mHintParent;

            switch (mPosition){
                case 0:
                    mHintParent = mAuxAct.getLayoutInflater().inflate(R.layout.hint_people,null);
                    mHintParent.findViewById(R.id.hint_people_accept).setOnClickListener(new HintOnclick());
                    mHintCheckButton = (CheckBox) mHintParent.findViewById(R.id.hint_people_checkbutton);
                    break;
                case 1:
                    mHintParent = mAuxAct.getLayoutInflater().inflate(R.layout.hint_moment,null);
                    mHintParent.findViewById(R.id.hint_publish_moment_accept).setOnClickListener(new HintOnclick());
                    mHintCheckButton = (CheckBox) mHintParent.findViewById(R.id.hint_publish_moment_checkbutton);
                    break;
                case 2:
                    mHintParent = mAuxAct.getLayoutInflater().inflate(R.layout.hint_channel,null);
                    mHintParent.findViewById(R.id.hint_channel_accept).setOnClickListener(new HintOnclick());
                    mHintCheckButton = (CheckBox) mHintParent.findViewById(R.id.hint_channel_checkbutton);
                    break;
                default:
                    mHintParent = mAuxAct.getLayoutInflater().inflate(R.layout.hint_moment,null);
                    mHintParent.findViewById(R.id.hint_publish_moment_accept).setOnClickListener(new HintOnclick());
                    mHintCheckButton = (CheckBox) mHintParent.findViewById(R.id.hint_publish_moment_checkbutton);
                    break;
            }
            mAlertHintBuilder.setView(mHintParent);
            mAlertHintBuilder.setCancelable(false);
            mAlertHint = mAlertHintBuilder.show();
       }
    }

    /**
     * Position 1 shows the friends hint, and every other position shows the messages hint.
     */
    public void prepareConvFriendHintView(ConversationFriendActivity mAuxAct, int mPosition) {
        if( mAlertHint == null || !mAlertHint.isShowing() ){
            AlertDialog.Builder mAlertHintBuilder = new AlertDialog.Builder(mAuxAct);
            View mHintParent;

            switch (mPosition){
                case 1:
                    mHintParent = mAuxAct.getLayoutInflater().inflate(R.layout.hint_friends,null);
                    mHintParent.findViewById(R.id.hint_friends_accept).setOnClickListener(new HintOnclick());
                    mHintCheckButton = (CheckBox) mHintParent.findViewById(R.id.hint_friends_checkbutton);
                    break;
                default:
                    mHintParent = mAuxAct.getLayoutInflater().inflate(R.layout.hint_messages,null);
                    mHintParent.findViewById(R.id.hint_messages_accept).setOnClickListener(new HintOnclick());
                    mHintCheckButton = (CheckBox) mHintParent.findViewById(R.id.hint_messages_checkbutton);
                    break;
            }

            mAlertHintBuilder.setView(mHintParent);
            mAlertHintBuilder.setCancelable(false);
            mAlertHint = mAlertHintBuilder.show();
        }
    }
}
