package ru.zenrenix.www.Storage.Distrib;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;

import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.MainActivity;

/**
 * The driver's order distribution settings ("my distributions"): which ways of getting orders the
 * dispatcher offers and which one is in use. The settings come from the dispatch server (a later
 * issue); until then none are offered.
 */
public class DistribOrdersParamsStorage {
    private static DistribOrdersParamsStorage instance;

    private final ArrayList<TMDriverClasses.ListItem> listItems = new ArrayList<>();
    private boolean canSetDistrib = false;
    private boolean use = false;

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
     * Opens the distributions screen.
     */
    public void showCollections() {
        MainActivity.distribs();
    }
}
