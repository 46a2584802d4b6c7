/*
 * Interface the UDP service calls to tell a client that its connection closed, and why.
 */
package nodomain.freeyourgadget.internethelper.aidl.udp;

import android.os.IInterface;
import android.os.RemoteException;

public interface IUdpCallback extends IInterface {
    String DESCRIPTOR = "nodomain.freeyourgadget.internethelper.aidl.udp.IUdpCallback";
    void onClosed(String reason) throws RemoteException;
}
