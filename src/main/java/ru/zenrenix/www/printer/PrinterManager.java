package ru.zenrenix.www.printer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.utils.Logger;

/**
 * Printing the order's check on a receipt printer. No printer is supported in this build: nothing
 * is used or enabled, and a search tells the driver so.
 *
 * After a print the after-print handler gets a message; what == 1 means the order may be closed.
 */
public class PrinterManager {
    private static Handler afterPrintListener;

    public static void setAfterPrintListener(Handler handler) {
        afterPrintListener = handler;
    }

    public static boolean isUsePrinter() {
        return false;
    }

    /**
     * Whether a printer is connected and ready to print.
     */
    public static boolean isEnablePrint(Context context) {
        return false;
    }

    public static void printBill(Activity activity, String check) {
        Logger.info("printBill: no printer");
        Core.showToast(R.string.printer_not_available);
    }

    /**
     * Searches for a printer and calls the listener once one is ready.
     */
    public static void more(Activity activity, UpdateListener listener) {
        Logger.info("printer search: no printer");
        Core.showToast(R.string.printer_not_available);
    }

    public static String getMoreButtonText() {
        return Core.getString(R.string.printer_search);
    }

    /**
     * Cancels a print in progress.
     */
    public static void cancel() {
    }
}
