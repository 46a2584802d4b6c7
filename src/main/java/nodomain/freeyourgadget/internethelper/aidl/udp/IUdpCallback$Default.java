/*
 * Do-nothing IUdpCallback: onClosed ignores its reason, and asBinder returns null, so no binder
 * backs it.
 */
package nodomain.freeyourgadget.internethelper.aidl.udp;

import android.os.IBinder;

public class IUdpCallback$Default implements IUdpCallback {

    @Override
    public void onClosed(String reason) {
        // No-op default implementation
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
