/*
 * Checks IUdpCallback$Stub.asInterface both ways. A binder that is the stub itself comes back
 * unchanged. A plain Binder that only forwards transactions gets a proxy, whose onClosed call
 * crosses a Parcel into the stub's onTransact and lands in the recorded reasons.
 */
package nodomain.freeyourgadget.internethelper.aidl.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IUdpCallbackTest {
    private final List<String> reasons = new ArrayList<>();
    private final IUdpCallback$Stub stub = new IUdpCallback$Stub() {
        @Override
        public void onClosed(String reason) {
            reasons.add(reason);
        }
    };

    @Test
    public void localBinderIsTheCallbackItself() {
        assertSame(stub, IUdpCallback$Stub.asInterface(stub));
    }

    @Test
    public void remoteCallbackIsCalledThroughTransact() throws Exception {
        // A binder of another process has no local interface and only forwards transactions
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.onTransact(code, data, reply, flags);
            }
        };
        IUdpCallback proxy = IUdpCallback$Stub.asInterface(remote);
        // asInterface builds this proxy because queryLocalInterface gives null for a Binder with
        // no attached interface.
        assertTrue(proxy instanceof IUdpCallbackStubProxy);
        proxy.onClosed("Network 1 was lost");
        assertEquals(List.of("Network 1 was lost"), reasons);
        Parcel reply = Parcel.obtain();
        // The descriptor query is sent with no interface token, yet the reply still holds the
        // descriptor.
        remote.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0);
        assertEquals(IUdpCallback.DESCRIPTOR, reply.readString());
    }
}
