// Stand-in for the Facebook SDK's CallbackManager: the stand-in login answers its callback at once,
// with no login screen, so no activity result is ever Facebook's.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Returns whether the result was Facebook's; it never is here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
