/*
 * Sends every static logging call through one replaceable backend. By default it writes
 * timestamped lines to Android's Log under a fixed tag. After setTextChangeLis it switches to a
 * backend that keeps the last 20 lines and pushes them as one text to a listener. The dump and
 * exception helpers build a string and log it the same way.
 */
package com.galdalor.argamelobby.ble;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

public abstract class SGLog {
    private static String TAG = "SGBLE";

    public static interface OnTextChange {
        public void onTextChange(String str);
    }

    private interface LogInterface {
        void printf(String format, Object... args);

        void err(String msg);

        void msg(String msg);
    }

    /**
     * Shared by all callers; each call to setTextChangeLis replaces it, so the newest listener
     * wins and earlier buffered lines are dropped.
     */
    private static LogInterface logger = null;

    static {
        logger = new AndroidLog();
    }

    public static void setTextChangeLis(OnTextChange lis) {
        logger = new LogView(lis);
    }

    private static class AndroidLog implements LogInterface {

        @Override
        public void printf(String format, Object... args) {
            Log.i(TAG, System.currentTimeMillis() + " " + String.format(format, args));
        }

        @Override
        public void err(String msg) {
            Log.e(TAG, System.currentTimeMillis() + " " + msg);
        }

        @Override
        public void msg(String msg) {
            Log.i(TAG, System.currentTimeMillis() + " " + msg);
        }
    }

    private static class LogView implements LogInterface {
        LinkedList<String> logLine = new LinkedList<String>();
        OnTextChange lis = null;

        public LogView(OnTextChange lis) {
            this.lis = lis;
        }

        @Override
        public void printf(String format, Object... args) {
            msg(String.format(format, args));
        }

        @Override
        public void err(String msg) {
            // This backend logs errors at info level and does not mark them in the buffer.
            msg(msg);
        }

        @Override
        public void msg(String msg) {
            Log.i(TAG, msg);
            try {
                logLine.addLast(System.currentTimeMillis() + "    " + msg);
                // keep only the most recent 20 lines
                if (logLine.size() > 20) {
                    logLine.removeFirst();
                }
                String str = "";
                for (String s : logLine) {
                    str += s + "\n";
                }
                // A null or failing listener only raises an exception that the catch below
                // swallows, so the line still reaches Log.i.
                lis.onTextChange(str);
            }catch (Exception e){
            }
        }
    }

    public static void printf(String format, Object... args) {
        logger.printf(format, args);
    }

    public static void err(String msg) {
        logger.err(msg);
    }

    public static void msg(String msg) {
        logger.msg(msg);
    }

    public static void dump(short[] arr, int offset, int len) {
        String str = "";
        // len is an end index, not a count: offset 2 and len 5 print elements 2, 3 and 4.
        for (int i = offset; i < len; i++) {
            try {
                str += String.format("%04x ", arr[i]);
                // A line break follows each index that is a multiple of 10, such as 0, 10 and 20.
                if (i % 10 == 0) {
                    str += "\n";
                }
            } catch (Exception e) {
                // An index past the end of the array stops the loop, and the text built so far is
                // still logged.
                break;
            }
        }
        msg(str);
    }

    public static void dump(byte[] arr, int offset, int len) {
        String str = "";
        for (int i = offset; i < len; i++) {
            try {
                // Negative bytes print unsigned, so -1 gives "ff".
                str += String.format("%02x ", arr[i]);
            } catch (Exception e) {
                break;
            }
        }
        msg(str);
    }

    public static void exception(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The full stack trace is rendered to text so the one err call carries it.
        e.printStackTrace(pw);
        err(sw.toString() + "\n");
    }
}
