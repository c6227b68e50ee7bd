/*
 * Abstract pair of callbacks that subclasses implement for connection and disconnection.
 */
package com.lordanex.wokkalokkanew;

public abstract class ConnectionStatusListener {

    public abstract void connected();
    public abstract void disconnected();
}
