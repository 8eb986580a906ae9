package ru.brisavia.couirier.helper;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.brisavia.couirier.CouirierApplication;

/**
 * Writes the app's log lines to logcat and to log.txt in the app's external files folder, so a
 * courier's phone keeps a trace of what happened.
 */
public class LogSDHelper {

    private static final String LOG_FILE = "log.txt";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static synchronized void writeLog(String tag, String message) {
        Log.i(tag, message);
        File dir = CouirierApplication.getAppContext().getExternalFilesDir(null);
        if (dir == null) {
            return;
        }
        try {
            FileWriter writer = new FileWriter(new File(dir, LOG_FILE), true);
            writer.write(String.format("%s %s: %s\n", DATE_FORMAT.format(new Date()), tag, message));
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
