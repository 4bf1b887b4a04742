// Stand-in for Fetch's Priority (com.tonyodev.fetch2), which no registry serves: higher runs first.
package com.tonyodev.fetch2;

public enum Priority {
    LOW, NORMAL, HIGH
}
