// Stand-in for Fetch's Download (com.tonyodev.fetch2), which no registry serves:
// the state of one enqueued Request.
package com.tonyodev.fetch2;

public class Download {
    final Request request;
    volatile Status status = Status.NONE;

    Download(Request request) {
        this.request = request;
    }

    public Status getStatus() { return status; }
}
