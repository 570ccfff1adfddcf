package com.brivovik.network.helper;

import android.util.Log;

import com.brivovik.network.ViMoNetApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log of the app: every line goes to logcat and into a buffer that is written to the log file
 * (getLogFilePath) when it grows or when writeLogIntoFile is called.
 */
public class Logger {

    private static final String TAG = "Vimo";
    private static final String LOG_FILE_NAME = "vimo_log.txt";
    private static final int BUFFER_LIMIT = 16 * 1024;
    private static final long FILE_LIMIT = 1024 * 1024;

    private static final Logger logger = new Logger();

    private final StringBuilder buffer = new StringBuilder();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    public static Logger getLogger() {
        return logger;
    }

    /**
     * @param owner the object (or class) whose method runs
     */
    public static void method(Object owner, String msg) {
        String name = owner instanceof Class ? ((Class<?>) owner).getSimpleName()
                : owner == null ? "null" : owner.getClass().getSimpleName();
        Log.d(TAG, name + " :: " + msg);
        logger.add("M", name + " :: " + msg);
    }

    public static void message(String msg) {
        Log.i(TAG, msg);
        logger.add("I", msg);
    }

    public static void error(Object data) {
        String msg = data instanceof Throwable ? Log.getStackTraceString((Throwable) data) : String.valueOf(data);
        Log.e(TAG, msg);
        logger.add("E", msg);
    }

    public static void data(Object data) {
        Log.d(TAG, String.valueOf(data));
        logger.add("D", String.valueOf(data));
    }

    public static void sipTrace(String tag, String msg) {
        Log.v(tag, msg);
        logger.add("S", tag + " :: " + msg);
    }

    /**
     * @return the path of the log file in the app's files folder, "" while the app is not up
     */
    public static String getLogFilePath() {
        if (ViMoNetApplication.getApplication() == null) {
            return "";
        }
        return new File(ViMoNetApplication.getApplication().getFilesDir(), LOG_FILE_NAME).getAbsolutePath();
    }

    private synchronized void add(String level, String msg) {
        buffer.append(timeFormat.format(new Date())).append(' ').append(level).append(' ').append(msg).append('\n');
        if (buffer.length() > BUFFER_LIMIT) {
            writeLogIntoFile(false);
        }
    }

    /**
     * Appends the buffered lines to the log file. A file past 1 MB is started afresh.
     *
     * @param force write even when the buffer is still small
     */
    public synchronized void writeLogIntoFile(boolean force) {
        if (!force && buffer.length() <= BUFFER_LIMIT) {
            return;
        }
        String path = getLogFilePath();
        if (path.isEmpty()) {
            // no file before the app is up: keep the buffer from growing without end
            if (buffer.length() > BUFFER_LIMIT) {
                buffer.setLength(0);
            }
            return;
        }
        File file = new File(path);
        try (FileWriter writer = new FileWriter(file, file.length() < FILE_LIMIT)) {
            writer.write(buffer.toString());
            buffer.setLength(0);
        } catch (IOException e) {
            Log.e(TAG, "Logger :: writeLogIntoFile :: " + e.getMessage());
        }
    }
}
