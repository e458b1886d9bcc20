package com.dorderel.channelcore.framework;

import android.app.Activity;

/**
 * A payment channel that Unity drives.
 */
public interface ChannelPayPCI {

    void onUiCreate(Activity activity);

    void Pay(Activity activity, String jsonData);

    String preOrderGetData(String jsonData);
}
