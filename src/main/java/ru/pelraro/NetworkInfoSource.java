package ru.pelraro;

import android.net.NetworkInfo;
import android.support.annotation.Nullable;

/**
 * Where a connection class manager reads the current network from.
 */
public interface NetworkInfoSource {

    @Nullable
    NetworkInfo getInfo();
}
