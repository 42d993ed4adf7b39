package ru.zenrenix.www.Storage.OrderFilter;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.MainActivity;

/**
 * The driver's order filters ("my filters"): which orders the lists show, as the dispatch server
 * sends them at sign-in and after each change.
 */
public class OrderFilterStorage {
    private static OrderFilterStorage instance;

    private final ArrayList<TMDriverClasses.ListItem> listItems = new ArrayList<>();
    private UpdateListener updateListener;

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
     * The server's filters: items [id, name, checked, enabled]; a disabled item is a caption. A tap
     * turns a filter on or off at once and sends it; the server answers with the new list.
     */
    public void setFilters(JsonArray items) {
        listItems.clear();
        for (JsonElement e : items) {
            final JsonObject item = e.getAsJsonObject();
            final int id = item.get("id").getAsInt();
            final TMDriverClasses.ListItem listItem = new TMDriverClasses.ListItem(item.get("name").getAsString(),
                    R.drawable.ic_my_filter, item.get("enabled").getAsBoolean(), item.get("checked").getAsBoolean(), null);
            listItem.listener = v -> {
                listItem.checked = !listItem.checked;
                Network.getInstance().sendOrderFilter(id, listItem.checked);
            };
            listItems.add(listItem);
        }
        if (updateListener != null)
            updateListener.update();
    }

    /**
     * The screen told when the server's list arrives; null for none.
     */
    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Opens the filters screen.
     */
    public void showCollections() {
        MainActivity.filters();
    }
}
