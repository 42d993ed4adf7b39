package ru.zenrenix.www.printer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.Logger;

/**
 * Printing the order's check on a receipt printer, used with the setting "Use a printer" at the
 * setting's address (host:port). Each exchange is one connection: the app writes the check's
 * text (none for a search) and ends its output; the printer answers one line, "ready", "done"
 * or "failed".
 *
 * After a print the after-print handler gets a message; what == 1 means the order may be closed,
 * what == 0 that the print failed.
 */
public class PrinterManager {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Handler afterPrintListener;
    /** The printer answered the last search or print. */
    private static boolean found = false;
    private static Socket printing;

    public static void setAfterPrintListener(Handler handler) {
        afterPrintListener = handler;
    }

    public static boolean isUsePrinter() {
        return Preferences.isUsePrinter();
    }

    /**
     * Whether a printer is connected and ready to print.
     */
    public static boolean isEnablePrint(Context context) {
        return isUsePrinter() && found;
    }

    public static void printBill(Activity activity, String check) {
        if (!isEnablePrint(activity)) {
            Core.showToast(R.string.printer_not_available);
            return;
        }
        exchange(check, answer -> {
            if (!"done".equals(answer)) Core.showToast(R.string.printer_print_failed);
            if (afterPrintListener != null) afterPrintListener.sendEmptyMessage("done".equals(answer) ? 1 : 0);
        });
    }

    /**
     * Searches for a printer and calls the listener once one is ready.
     */
    public static void more(Activity activity, UpdateListener listener) {
        if (!isUsePrinter()) {
            Core.showToast(R.string.printer_not_available);
            return;
        }
        exchange("", answer -> {
            if ("ready".equals(answer)) listener.update();
            else Core.showToast(R.string.printer_not_available);
        });
    }

    public static String getMoreButtonText() {
        return Core.getString(R.string.printer_search);
    }

    /**
     * Cancels a print in progress.
     */
    public static void cancel() {
        try {
            if (printing != null) printing.close();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private interface Answer {
        void take(String answer);
    }

    /** Sends the text to the printer off the main thread; its answer ("" when it can't be reached) comes on the main thread. */
    private static void exchange(String text, Answer answer) {
        new Thread(() -> {
            String line = "";
            try (Socket socket = new Socket()) {
                printing = socket;
                final String[] address = Preferences.getPrinterAddress().split(":");
                socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1].trim())), 5000);
                final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(text);
                out.flush();
                socket.shutdownOutput();
                line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            } catch (Exception e) {
                Logger.info("printer: " + e);
            }
            final String result = line == null ? "" : line;
            found = !result.isEmpty();
            main.post(() -> answer.take(result));
        }, "printer").start();
    }
}
