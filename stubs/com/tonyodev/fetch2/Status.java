// Stand-in for Fetch's Status (com.tonyodev.fetch2), which no registry serves: a download's state.
package com.tonyodev.fetch2;

public enum Status {
    NONE, ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED
}
