/*
 * Drives a Bluetooth printer service from one background consumer thread. Public calls such as
 * search, connect, printText and printImage wrap a QSMessage and add it to a concurrent queue. The
 * thread started by run polls that queue and hands each message to handleMessage, which calls the
 * service. Connection state comes back through ServiceHandler, which updates the stored MAC
 * address and notifies the device state listener; search and print results go to their own
 * listeners. run must come first, because the queue is created there and postMessage drops
 * commands while not running; stop ends the loop, which then disconnects.
 */
package ru.brisavia.qsprinter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.bluetoothprinter.BlueToothService;

import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QSPrinter {
    private static final String TAG = "QSPrinter";
    /**
     * Shared by caller threads, which add, and the consumer thread, which polls; run replaces it
     * with a new empty queue.
     */
    private ConcurrentLinkedQueue<QSMessage> mMessages;
    /**
     * Set when a connect is issued and reset to "" when ServiceHandler reports a lost or failed
     * connection; it stays null until the first connect.
     */
    private volatile String mCurrentMacAddress;
    /**
     * Read by postMessage, the consumer loop and the wait in searchForDevice, so clearing it stops
     * all three.
     */
    private AtomicBoolean mRunning;
    private Context mContext;
    private Thread mConsumerThread;

    /**
     * Passed to the service so its state messages reach ServiceHandler; Android's no-argument
     * Handler binds to the creating thread's Looper, so the constructor must run on a thread that
     * has one.
     */
    private final ServiceHandler mHandler;

    private QSPrinterSearchListener mSearchListener;
    private QSPrintDeviceStateListener mPrintDeviceStateListener;
    private QSPrintStateChanged mPrintStateChangedListener;

    public QSPrinter(Context context) {
        Log.i(TAG, "QSPrinter Constructor");
        mRunning = new AtomicBoolean(false);
        mContext = context;
        mHandler = new ServiceHandler();
    }
    /* Регистрация обработчиков сообщений поиска */
    public void setSearchListener(QSPrinterSearchListener listener) {
        Log.i(TAG, "setSearchListener");
        mSearchListener = listener;
    }
    /* Регистрация обработчиков сообщений работы с устройством */
    public void setPrintDeviceStateListener(QSPrintDeviceStateListener listener) {
        Log.i(TAG, "setPrintDeviceStateListener");
        mPrintDeviceStateListener = listener;
    }
    /* Регистрация обработчиков сообщений печати */
    public void setPrintStateListener(QSPrintStateChanged listener){
        Log.i(TAG,"setPrintStateListener");
        mPrintStateChangedListener = listener;
    }
    /* Запустить потребителя */
    public void run() {
        // A second run while already running returns early, so at most one consumer thread is
        // started per start/stop cycle.
        if (mRunning.get()) {
            Log.d(TAG,"mRunning false");
            return;
        }
        Log.i(TAG,"run");

        mRunning.set(true);
        mMessages = new ConcurrentLinkedQueue<QSMessage>();
        
        mConsumerThread = new Thread(mConsumerRunnable);
        mConsumerThread.start();
    }
    /* Остановить потребителя */
    public void stop() {
        Log.i(TAG,"stop");
        if (mRunning.get()) {
            // Only clears the flag; the consumer notices on its next loop check, after the current
            // message or within about 100 ms when idle, and then disconnects.
            mRunning.set(false);
        }
    }
    //------------------------------------------------------------------------------------
    public void search(){
        Log.i(TAG,"search");

        QSMessage message = new QSMessage();
        message.Type = QSMessageType.SearchForDevice;

        postMessage(message);
    }

    public void connect(String macAddress) {
        Log.i(TAG,"connect to mac = " + macAddress);

        QSMessage message = new QSMessage();
        message.Type = QSMessageType.Connect;
        message.Data = macAddress;

        postMessage(message);
    }

    public void disconnect() {
        Log.i(TAG,"disconnect");
        // Pending connects and prints that the consumer has not yet taken are discarded, so the
        // disconnect does not wait behind them.
        mMessages.clear();//чистим очередь

        /* Команда может попасть в самый конец очереди. %)) */
        QSMessage message = new QSMessage();
        message.Type = QSMessageType.Disconnect;

        postMessage(message);
    }

    public void printText(String text) {
        Log.i(TAG,"printText");

        QSMessage message = new QSMessage();
        message.Type = QSMessageType.PrintText;
        message.Data = text;

        postMessage(message);
    }

    public void printImage(Bitmap bitmap) {
        Log.i(TAG,"printImage");

        QSMessage message = new QSMessage();
        message.Type = QSMessageType.PrintImage;
        message.Data = bitmap;

        postMessage(message);
    }

    //------------------------------------------------------------------------------------
    private void postMessage(QSMessage message) {
        // Commands posted before run or after stop are dropped with only a log line.
        if (!mRunning.get()) {
            Log.e(TAG, "return in post message");
            return;
        }
        mMessages.add(message);
    }
    //------------------------------------------------------------------------------------
    private void searchForDevice(BlueToothService service) {
        Log.i(TAG, "searchForDevice");

        // Open device
        if (!service.IsOpen()) {
            Log.d(TAG,"searchForDevice: service.OpenDevice");
            service.OpenDevice();
        }

        /* ATTENTION Waiting for device open */
        while (!service.IsOpen() && mRunning.get()) {
        	try {
        		Log.d(TAG,"searchForDevice: thread sleep");
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }

        // Probe for Device
        if (service.GetScanState() == 0) {
            Log.e(TAG,"searcgForDevice return");
            return;
        }

        // ШАГ 1. Получаем перечень подключенных устройств

        Set<BluetoothDevice> devices = service.GetBondedDevice();
        // Bonded devices are reported first; returning false here ends the search before scanning
        // starts, and neither onStart nor onStop is called.
        if (mSearchListener != null) {
            for (BluetoothDevice dev : devices) {
                if (mSearchListener != null) {
                    boolean processNext = mSearchListener.onNewDevice(dev.getName(), dev.getAddress());
                    if (!processNext) {
                        return;
                    }
                }
            }
        }

        // ШАГ 2. Вычисляем устройства через bluetooth

        service.ScanDevice();

        // Newly found devices arrive through this callback once ScanDevice has been requested.
        service.setOnReceive(new BlueToothService.OnReceiveDataHandleEvent() {
            @Override
            public void OnReceive(BluetoothDevice device) {
                // null означает окончание сканирования
                if (device == null) {
                    service.StopScan();
                    if (mSearchListener != null) {
                        Log.d(TAG,"mSearchListener.onStop();");
                        mSearchListener.onStop();
                    }
                } else {
                    String deviceName = device.getName();
                    String macAddress = device.getAddress();
                    if (mSearchListener != null) {
                        boolean shouldProceed = mSearchListener.onNewDevice(deviceName, macAddress);
                        // A false answer stops the scan and reports onStop, the same way the end
                        // of the scan does.
                        if (!shouldProceed) {
                            service.StopScan();
                            if (mSearchListener != null) {
                                mSearchListener.onStop();
                            }
                        }
                    }
                }
            }
        });

        // onStart is sent only after the bonded devices were reported and the scan was requested.
        if (mSearchListener != null) {
            mSearchListener.onStart();
        }
    }

    private void connectTo(String macAddress, BlueToothService service) {
        Log.i(TAG,"connect to start");
        
        service.ConnectToDevice(macAddress);
        // The address is stored as soon as the request is made, before any result, so
        // getMacAddress can return it while the connection is still pending or failing.
        setMacAddress(macAddress);
        
        if (mPrintDeviceStateListener != null) {
            // onConnected, onConnectionFailed or onConnectionLost follow later from
            // ServiceHandler.
            mPrintDeviceStateListener.onBeginConnection();
        }
    }

    private void disconnectFrom(BlueToothService service) {
        Log.i(TAG, "disconnectFrom");

        service.DisConnected();

        try {
            Log.d(TAG,"Thread.sleep(200);");
			// A fixed 200 ms pause blocks the consumer thread, so the next queued command runs
			// only after it.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        Log.d(TAG,"Thread.sleep(200); finished");
    }

    private void printTextOn(String text, BlueToothService service ) {
        // 3 is the code ServiceHandler logs as STATE_CONNECTED; otherwise nothing is written and
        // onPrintFailed is sent. onPrintSuccess means only that the calls returned.
        if (service.HasDevice() && (service.getState() == 3)) {
            // A fixed three-byte sequence is written ahead of every text.
            service.write(new byte[]{0x1B, 0x38, 02});
            service.PrintCharacters(text);

            if (mPrintStateChangedListener != null) {
                mPrintStateChangedListener.onPrintSuccess();
            }
        } else {
            if (mPrintStateChangedListener != null) {
                mPrintStateChangedListener.onPrintFailed();
            }
        }
    }

    private void printImageOn(Bitmap bitmap, BlueToothService service) {
        Log.i(TAG, "printImageOn(Bitmap bitmap, BlueToothService service)");

        // Same connection check as printTextOn, without the byte prefix.
        if (service.HasDevice() && (service.getState() == 3)) {
            service.PrintImage(bitmap);


            if (mPrintStateChangedListener != null) {
                mPrintStateChangedListener.onPrintSuccess();
            }
        } else {
            if (mPrintStateChangedListener != null) {
                mPrintStateChangedListener.onPrintFailed();
            }
        }
    }
    
    private Runnable mConsumerRunnable = new Runnable() {
    	// Created on the consumer thread at each start and used only from that thread.
    	private BlueToothService mService;
        
		@Override
		public void run() {
			// The service gets mHandler so its state messages reach ServiceHandler.
			mService = new BlueToothService(mContext, mHandler);
			//открываем устройство
	        if (!mService.IsOpen()) {
	            mService.OpenDevice();
	        }
	        
	        while (mRunning.get()) {
	            // Idle polling: the queue is checked every 100 ms.
	            if (mMessages.isEmpty()) {
	                try {
	                    Thread.sleep(100);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	                continue;
	                //ждем заполнения очереди
	            }
	            Log.d(TAG,  "mMessages size = " + Integer.toString(mMessages.size()));

	            // The single consumer takes messages in the order they were added.
	            QSMessage message = mMessages.poll();
	            handleMessage(message, mService);

	        }
	        
	        // Runs once the loop ends after stop, so the service is disconnected when the consumer
	        // exits.
	        disconnectFrom(mService);
		}
    };
    
    private void handleMessage(QSMessage message, BlueToothService service) {
        // Data must match the type: a String for Connect and PrintText, a Bitmap for PrintImage;
        // the other types ignore it.
        switch (message.Type) {
            case SearchForDevice:
                searchForDevice(service);
                break;
            case Connect:
                connectTo((String)message.Data, service);
                break;
            case Disconnect:
                disconnectFrom(service);
                break;
            case PrintText:
                printTextOn((String)message.Data, service);
                break;
            case PrintImage:
            	printImageOn((Bitmap)message.Data, service);
                break;
            case Unknown:
                break;
            default:
                break;
        }
    }
    
    //Хендлер для обратных вызовов из сервиса
  	private class ServiceHandler extends Handler {
  		public ServiceHandler() { }

  		@Override
  		public void handleMessage(Message msg) {
  			super.handleMessage(msg);
  			// Only what == 1 is handled, with the state code in arg1; other messages and codes
  			// only reach the base class.
  			switch (msg.what) {
                case 1: {
                    switch (msg.arg1) {
                        case 0:
                            Log.e(TAG, "Service Handler : msg = STATE_NONE");
                            break;
                        case 1:
                            Log.e(TAG, "Service Handler : msg = STATE_LISTEN");
                            break;
                        case 2:
                            Log.e(TAG, "Service Handler : msg = STATE_CONNECTING");
                            break;
                        case 3:
                            Log.e(TAG, "Service Handler : msg = STATE_CONNECTED");

                            if (mPrintDeviceStateListener != null) {
                                // Both code 3 and code 6 report onConnected.
                                mPrintDeviceStateListener.onConnected();
                            }
                            break;
                        case 4:
                            Log.e(TAG, "Service Handler : msg = LOSE_CONNECT");
                            // A lost connection clears the address but queues no disconnect.
                            setMacAddress("");

                            if (mPrintDeviceStateListener != null) {
                                mPrintDeviceStateListener.onConnectionLost();
                            }
                            break;
                        case 5:
                            Log.e(TAG, "Service Handler : msg = FAILED_CONNECT");
                            setMacAddress("");

                            if (mPrintDeviceStateListener != null) {
                                mPrintDeviceStateListener.onConnectionFailed();
                            }
                            // After a failed connect, the address is cleared, the listener is
                            // told, and a Disconnect is queued, which also drops any pending
                            // commands.
                            disconnect();
                            break;
                        case 6:
                            Log.e(TAG, "Service Handler : msg = SUCCESS_CONNECT");

                            if (mPrintDeviceStateListener != null) {
                                mPrintDeviceStateListener.onConnected();
                            }
                            break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Called from the consumer thread in connectTo and from the handler thread, hence the lock.
     */
    private synchronized void setMacAddress(String macAddress) {
    	mCurrentMacAddress = macAddress;
    }
    
    /**
     * Returns null before any connect, "" after a lost or failed connection, else the last
     * requested address.
     */
    public synchronized String getMacAddress() {
    	return mCurrentMacAddress;
    }
    
}
