package com.calvifen.common.aufcommon.deeplink;

import android.support.annotation.NonNull;

/**
 * Implemented by screens that handle a deep link received in their intent.
 */
public interface DeeplinkListener {
    void onDeeplinkReceive(@NonNull String deeplink);
}
