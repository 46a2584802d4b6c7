/*
 * Stand-in for the part of the Android platform that Robolectric lacks: ParcelFileDescriptor.dup
 * of a socket, and a close that closes the kernel descriptor. Both go through android.system.Os,
 * as on the platform, which ShadowKernelOs does for real.
 */
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

@Implements(ParcelFileDescriptor.class)
public class ShadowKernelParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
        try {
            FileDescriptor fd = new FileDescriptor();
            ShadowKernelOs.setInt(fd, Os.fcntlInt(orig, OsConstants.F_DUPFD_CLOEXEC, 0));
            return new ParcelFileDescriptor(fd);
        } catch (ErrnoException e) {
            throw e.rethrowAsIOException();
        }
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        // Closed first: the platform's close path hands a copy of fd to a no-op close and
        // invalidates fd itself
        FileDescriptor fd = getFileDescriptor();
        if (fd.valid()) {
            try {
                Os.close(fd);
            } catch (ErrnoException e) {
                throw e.rethrowAsIOException();
            }
        }
        super.close();
    }
}
