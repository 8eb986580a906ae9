/*
 * Callback told whether a queued text or image print ran.
 */
package ru.brisavia.qsprinter;

public interface QSPrintStateChanged {
    public void onPrintSuccess();
    public void onPrintFailed();
}
