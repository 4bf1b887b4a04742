// Stand-in for Fetch's NetworkType (com.tonyodev.fetch2), which no registry serves.
// Only ALL (download on any network) is needed, so no network restriction is applied.
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL
}
