package ru.zenrenix.www.Storage.RoadEvent;

import java.util.ArrayList;

/**
 * Road events (accidents, road works, closures) shown on the map. The map view registers itself
 * as the event listener while it is in the foreground and gets the current types at once.
 * The events and their types come from the dispatch server (a later issue); until then the list
 * is empty.
 */
public class RoadEventManager {

    /**
     * Implemented by the map view: receives the road event types it can show and report.
     */
    public interface IRoadEventListener {
        void onRoadEventTypes(ArrayList<RoadEventType> types);
    }

    private static RoadEventManager instance;

    private final ArrayList<RoadEventType> roadEventTypes = new ArrayList<>();
    private IRoadEventListener eventListener;

    public static synchronized RoadEventManager getInstance() {
        if (instance == null)
            instance = new RoadEventManager();
        return instance;
    }

    private RoadEventManager() {
    }

    public void setEventListener(IRoadEventListener listener) {
        eventListener = listener;
        if (eventListener != null)
            eventListener.onRoadEventTypes(getRoadEventTypes());
    }

    public ArrayList<RoadEventType> getRoadEventTypes() {
        return new ArrayList<>(roadEventTypes);
    }
}
