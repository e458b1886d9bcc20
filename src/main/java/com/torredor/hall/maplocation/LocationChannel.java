package com.torredor.hall.maplocation;

import android.app.Activity;

public class LocationChannel {
    private Activity mContext;
    /**
     * Must match the request code used when asking for permissions.
     */
    private int mRequestCode = 61;

    public void InitData(Activity act) {
        mContext = act;
    }

    public void StartLocation() {
    }

    /**
     * Grant results are not checked, so StartLocation runs whether or not access was granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == mRequestCode) {
            StartLocation();
        }
    }
}
