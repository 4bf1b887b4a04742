// Stand-in for Fetch's Priority (com.tonyodev.fetch2), which no registry serves: how urgent a download is.
package com.tonyodev.fetch2;

public enum Priority {
    LOW, NORMAL, HIGH
}
