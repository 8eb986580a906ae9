package ru.brisavia.qsprinter;

/**
 * Called on the consumer thread for bonded devices and from the scan callback for devices found by
 * the scan.
 */
public interface QSPrinterSearchListener {
    //нужен для того, чтобы возвращать поиск нового устройства. Если вернется false, то останавливаем поиск
    public boolean onNewDevice(String deviceName, String macAddress);

    //нужен чтобы понять, что началось сканирование
    public void onStart();

    //нужен чтобы понять, что окончилось сканирование
    public void onStop();
}
