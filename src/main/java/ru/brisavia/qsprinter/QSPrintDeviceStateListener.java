package ru.brisavia.qsprinter;

/**
 * onBeginConnection fires on the consumer thread; the other callbacks come through QSPrinter's
 * service handler.
 */
public interface QSPrintDeviceStateListener {
    //нужен для того, чтобы понять, что принтер начал пытаться подключиться
    public void onBeginConnection();
    public void onConnected();
    public void onDisconnected();
    public void onConnectionFailed();
    public void onConnectionLost();
}
