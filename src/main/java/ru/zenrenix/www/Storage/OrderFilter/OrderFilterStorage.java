package ru.zenrenix.www.Storage.OrderFilter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;

import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.MainActivity;

/**
 * The driver's order filters ("my filters"): which orders the lists show. The filters come from
 * the dispatch server (a later issue); until then there are none.
 */
public class OrderFilterStorage {
    private static OrderFilterStorage instance;

    private final ArrayList<TMDriverClasses.ListItem> listItems = new ArrayList<>();

    public static synchronized OrderFilterStorage getInstance() {
        if (instance == null)
            instance = new OrderFilterStorage();
        return instance;
    }

    private OrderFilterStorage() {
    }

    /**
     * Whether there is anything to show on the filters screen.
     */
    public boolean isVisibleCollection() {
        return !listItems.isEmpty();
    }

    /**
     * The filters as choice items.
     */
    public Collection<TMDriverClasses.ListItem> getListItems(Activity activity) {
        return new ArrayList<>(listItems);
    }

    /**
     * Opens the filters screen.
     */
    public void showCollections() {
        MainActivity.filters();
    }
}
