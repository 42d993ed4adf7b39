package ru.zenrenix.www.Storage.Distrib;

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
 * The driver's order distribution settings ("my distributions"): which ways of getting orders the
 * dispatcher offers and which one is in use, as the dispatch server sends them at sign-in and after
 * each choice.
 */
public class DistribOrdersParamsStorage {
    private static DistribOrdersParamsStorage instance;

    private final ArrayList<TMDriverClasses.ListItem> listItems = new ArrayList<>();
    private boolean canSetDistrib = false;
    private boolean use = false;
    private UpdateListener updateListener;

    public static synchronized DistribOrdersParamsStorage getInstance() {
        if (instance == null)
            instance = new DistribOrdersParamsStorage();
        return instance;
    }

    private DistribOrdersParamsStorage() {
    }

    /**
     * Whether the driver may choose a distribution.
     */
    public boolean isCanSetDistrib() {
        return canSetDistrib;
    }

    /**
     * Whether a chosen distribution is in use.
     */
    public boolean isUse() {
        return use;
    }

    /**
     * Whether there is anything to show on the distributions screen.
     */
    public boolean isVisibleCollection() {
        return !listItems.isEmpty();
    }

    /**
     * The distributions as choice items.
     */
    public Collection<TMDriverClasses.ListItem> getListItems(Activity activity) {
        return new ArrayList<>(listItems);
    }

    /**
     * The server's distributions: items [id, name, checked, enabled]; a disabled item is a caption.
     * Choosing an item checks it at once and sends it; the server answers with the new list.
     */
    public void setDistribs(boolean canSetDistrib, boolean use, JsonArray items) {
        this.canSetDistrib = canSetDistrib;
        this.use = use;
        listItems.clear();
        for (JsonElement e : items) {
            final JsonObject item = e.getAsJsonObject();
            final int id = item.get("id").getAsInt();
            final TMDriverClasses.ListItem listItem = new TMDriverClasses.ListItem(item.get("name").getAsString(),
                    R.drawable.ic_my_distrib, item.get("enabled").getAsBoolean(), item.get("checked").getAsBoolean(), null);
            listItem.listener = v -> {
                for (TMDriverClasses.ListItem other : listItems)
                    other.checked = other == listItem;
                Network.getInstance().sendDistrib(id);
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
     * Opens the distributions screen.
     */
    public void showCollections() {
        MainActivity.distribs();
    }
}
