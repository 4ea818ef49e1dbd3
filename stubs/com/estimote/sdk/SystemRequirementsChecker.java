// Stand-in for the Estimote SDK's SystemRequirementsChecker: the stand-in Radio needs no Bluetooth or permission, so no dialog is shown.
package com.estimote.sdk;

import android.app.Activity;

public class SystemRequirementsChecker {

    /**
     * Always true, unlike the SDK, which checks Bluetooth and permissions first.
     */
    public static boolean checkWithDefaultDialogs(Activity activity) {
        return true;
    }
}
