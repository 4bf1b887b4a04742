// Stand-in for Fetch's Error (com.tonyodev.fetch2), which no registry serves: why a download failed.
package com.tonyodev.fetch2;

public enum Error {
    /** The server answered with a non-2xx HTTP status. */
    REQUEST_NOT_SUCCESSFUL,
    /** Connecting, reading or writing the file failed. */
    UNKNOWN_IO_ERROR
}
