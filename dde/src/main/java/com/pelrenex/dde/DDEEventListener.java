/*
 * Callbacks for item changes, disconnects and completed asynchronous transactions.
 */
package com.pelrenex.dde;

public interface DDEEventListener {
    public void onItemChanged(ItemChangedEvent e);
    public void onDisconnect(DDEEvent e);
    public void onAsyncCompleted(AsyncCompletedEvent e);
}
