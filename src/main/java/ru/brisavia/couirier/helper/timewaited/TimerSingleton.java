package ru.brisavia.couirier.helper.timewaited;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class TimerSingleton {

    public static final String KEY_PREFS_TIMER = "key_prefs_timer";
    public static final String KEY_PREFS_ORDER_ID = "key_prefs_order_id";

    private static final String TAG = "TimerSingleton";

    //может быть проблема синхронизации также полей классов, Timer, TimerTask
    private static TimerSingleton sINSTANCE;

    private boolean mIsTimerRunning = false;
    private SharedPreferences mSharedPreferences;
    private int mOrderId;
    private long mCurrentTimeOfTimer = 0;

    private Timer mTimer;
    private TimerTask mTimerTask;
    private OnTimerTickListener mOnTimerTickListener;
    private Handler mHandler;
    private Runnable mUpdateUIRunnable;

    private TimerSingleton() {
    }

    public static TimerSingleton getInstance() {

        if (sINSTANCE == null) {
            sINSTANCE = new TimerSingleton();
        }

        return sINSTANCE;
    }

    public void initTimer(int orderId, OnTimerTickListener onTimerTickListener, Context context) {

        //по идее по выходу из таймера, это не нужно
        releaseTimer();

        //запоминаем для какого заказа установлен таймер
        this.mOrderId = orderId;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mOnTimerTickListener = onTimerTickListener;

        //если сохраненного времени нет, то считаем с нуля
        mCurrentTimeOfTimer = 0;

        // The stored time is restored whatever order id was stored with it.
        if (mSharedPreferences.contains(KEY_PREFS_TIMER)) {
            mCurrentTimeOfTimer = mSharedPreferences.getLong(KEY_PREFS_TIMER, 0);

            if (mOnTimerTickListener != null) {
                mOnTimerTickListener.onTimerTickOneSecond(getStringFromMills(mCurrentTimeOfTimer));
            }
        }

        mTimer = new Timer();

        //handler для главного потока
        mHandler = new Handler();
        mUpdateUIRunnable = new Runnable() {
            public void run() {
                if (mOnTimerTickListener != null) {
                    mOnTimerTickListener.onTimerTickOneSecond(
                            getStringFromMills(mCurrentTimeOfTimer));
                }
            }
        };

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // A stop on the main thread waits for the tick, so a tick stores no time after it.
                synchronized (TimerSingleton.this) {
                    //интервально вызываемый фоновый таймер
                    mCurrentTimeOfTimer += 1000;

                    // Time only ever advances in steps of 1000, so this persists on every fifth
                    // tick: 5000, 10000 and so on.
                    if (mCurrentTimeOfTimer % 5000 == 0) {
                        storeTimerToSP();
                    }
                }

                Log.v(TAG, "timer tick; current time = " + Long.toString(mCurrentTimeOfTimer) + "; time in string = " + getStringFromMills(mCurrentTimeOfTimer));

                //переключаемся в главный поток для обновления UI
                mHandler.post(mUpdateUIRunnable);
            }
        };
    }

    public void setOnTimerTickListener(OnTimerTickListener onTimerTickListener) {
        mOnTimerTickListener = onTimerTickListener;
    }

    public void startTimer() {

        if (!mIsTimerRunning) {
            mIsTimerRunning = true;
            // The guard keeps the same TimerTask from being scheduled twice, which Timer rejects.
            // The first run is immediate, so one second is added right at start. After
            // releaseTimer, mTimer is null and initTimer must be called again.
            mTimer.schedule(mTimerTask, 0, 1 * 1000);
        }
    }

    //останавливаем таймер, сообщаем сброшенное время и удаляем сохраненное состояние
    public synchronized void stopTimer() {
        releaseTimer();

        // releaseTimer has already zeroed the time, so the listener receives " 00:00:00". Listener
        // and prefs are used unguarded, so initTimer must have run.
        mOnTimerTickListener.onTimerTickOneSecond(getStringFromMills(mCurrentTimeOfTimer));

        mSharedPreferences.edit().remove(KEY_PREFS_TIMER).commit();
        mSharedPreferences.edit().remove(KEY_PREFS_ORDER_ID).commit();
    }

    private void releaseTimer() {
        mIsTimerRunning = false;

        mCurrentTimeOfTimer = 0;

        mOrderId = 0;

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }

        mTimerTask = null;
        mTimer = null;
        mUpdateUIRunnable = null;
    }

    //сохраняем состояние таймера в SP и освобождаем таймер
    public void interruptTimer() {
        // Storing must come before releaseTimer, which zeroes the time and the order id.
        storeTimerToSP();
        releaseTimer();
    }

    private void storeTimerToSP() {
        mSharedPreferences.edit().putLong(KEY_PREFS_TIMER, mCurrentTimeOfTimer).commit();
        mSharedPreferences.edit().putInt(KEY_PREFS_ORDER_ID, mOrderId).commit();
    }

    public boolean isTimerRunning() {
        return mIsTimerRunning;
    }

    public int getOrderId() {
        return mOrderId;
    }

    public int getSeconds() {
        // Integer division drops partial seconds; ticks keep the value a multiple of 1000.
        return (int) (mCurrentTimeOfTimer / 1000);
    }

    //метод преобразование времени с милисекунд в строку
    private String getStringFromMills(long mills) {

        //секунды в пределах одной минуты
        long seconds = (mills / 1000) % 60;

        //минуты в пределах одного часа
        long minutes = (mills / (60 * 1000)) % 60;

        //в пределах одного дня
        long hours = (mills / (60 * 60 * 1000)) % 24;

        // Hours wrap at 24: 90061000 ms gives " 01:01:01".
        return String.format(" %02d:%02d:%02d", hours, minutes, seconds);
    }
}
