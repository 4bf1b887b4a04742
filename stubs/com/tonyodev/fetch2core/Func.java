// Stand-in for Fetch's Func (com.tonyodev.fetch2core), which no registry serves: a one-value callback.
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
