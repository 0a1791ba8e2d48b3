// Stand-in for the android-helpers library (com.danimahardhika): permission request codes.
package com.danimahardhika.android.helpers.permission;

public class PermissionCode {

    public static final int STORAGE = 1;

    private PermissionCode() {
    }
}
