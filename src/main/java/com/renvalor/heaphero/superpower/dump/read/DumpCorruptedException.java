/*
 * Unchecked exception for invalid heap dump content, with a package-private NonFatal subtype that
 * catch blocks can tell apart by type.
 */
package com.renvalor.heaphero.superpower.dump.read;

public class DumpCorruptedException extends RuntimeException {
    public DumpCorruptedException(String msg) {
        super(msg);
    }

    public DumpCorruptedException(Throwable cause) {
        super(cause);
    }

    static class NonFatal extends DumpCorruptedException {
        NonFatal(String msg) {
            super(msg);
        }
    }
}
