// Stand-in for Fetch's DownloadBlock (com.tonyodev.fetch2core), which no registry serves.
// Downloads here are fetched in one piece, so no blocks are ever reported.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
