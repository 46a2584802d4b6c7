/*
 * Stand-in for the part of the Android platform that Robolectric lacks: android.system.Os calls
 * on kernel descriptors, which Robolectric leaves as silent no-ops. They are done here for real
 * through JNA, and failures throw ErrnoException with the kernel's errno.
 */
import android.system.ErrnoException;
import android.system.Os;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

@Implements(Os.class)
public class ShadowKernelOs {

    public interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        int socketpair(int domain, int type, int protocol, int[] sv) throws LastErrorException;

        long read(int fd, ByteBuffer buffer, long count) throws LastErrorException;

        long write(int fd, ByteBuffer buffer, long count) throws LastErrorException;

        int shutdown(int fd, int how) throws LastErrorException;

        int close(int fd) throws LastErrorException;

        int fcntl(int fd, int cmd, int arg) throws LastErrorException;
    }

    // Under Robolectric java.io.FileDescriptor is the JDK's, whose descriptor number is private
    static int getInt(FileDescriptor fd) {
        return ReflectionHelpers.getField(fd, "fd");
    }

    static void setInt(FileDescriptor fd, int value) {
        ReflectionHelpers.setField(fd, "fd", value);
    }

    private static ErrnoException errno(String functionName, LastErrorException e) {
        return new ErrnoException(functionName, e.getErrorCode());
    }

    @Implementation
    protected static void socketpair(int domain, int type, int protocol, FileDescriptor fd1, FileDescriptor fd2)
            throws ErrnoException {
        int[] sv = new int[2];
        try {
            LibC.INSTANCE.socketpair(domain, type, protocol, sv);
        } catch (LastErrorException e) {
            throw errno("socketpair", e);
        }
        setInt(fd1, sv[0]);
        setInt(fd2, sv[1]);
    }

    @Implementation
    protected static int read(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        try {
            return (int) LibC.INSTANCE.read(getInt(fd), ByteBuffer.wrap(bytes, byteOffset, byteCount).slice(), byteCount);
        } catch (LastErrorException e) {
            throw errno("read", e);
        }
    }

    @Implementation
    protected static int write(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount) throws ErrnoException {
        try {
            return (int) LibC.INSTANCE.write(getInt(fd), ByteBuffer.wrap(bytes, byteOffset, byteCount).slice(), byteCount);
        } catch (LastErrorException e) {
            throw errno("write", e);
        }
    }

    @Implementation
    protected static void shutdown(FileDescriptor fd, int how) throws ErrnoException {
        try {
            LibC.INSTANCE.shutdown(getInt(fd), how);
        } catch (LastErrorException e) {
            throw errno("shutdown", e);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws ErrnoException {
        // As on the platform, the FileDescriptor is invalidated before the kernel's close
        int number = getInt(fd);
        setInt(fd, -1);
        try {
            LibC.INSTANCE.close(number);
        } catch (LastErrorException e) {
            throw errno("close", e);
        }
    }

    @Implementation
    protected static int fcntlInt(FileDescriptor fd, int cmd, int arg) throws ErrnoException {
        try {
            return LibC.INSTANCE.fcntl(getInt(fd), cmd, arg);
        } catch (LastErrorException e) {
            throw errno("fcntl", e);
        }
    }

    // Robolectric's own ShadowOs shadows these two; this shadow replaces it, so they go back to it
    @Implementation
    protected static long sysconf(int name) {
        // Unlike Android, where Os.sysconf and Os.lseek are real system calls, these two return
        // whatever Robolectric's ShadowOs gives rather than the kernel's answer.
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf", ClassParameter.from(int.class, name));
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "lseek", ClassParameter.from(FileDescriptor.class, fd),
                ClassParameter.from(long.class, offset), ClassParameter.from(int.class, whence));
    }
}
