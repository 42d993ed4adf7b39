package ru.zenrenix.www.Storage.RoadEvent;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;

/**
 * Road events (accidents, road works, closures) shown on the map. The map view registers itself
 * as the event listener while it is in the foreground and gets the current types and events at
 * once. Both come from the dispatch server (Network); what the map reports goes back to it.
 */
public class RoadEventManager {

    /**
     * Implemented by the map view: receives the road event types it can show and report, and the
     * events in force.
     */
    public interface IRoadEventListener {
        void onRoadEventTypes(ArrayList<RoadEventType> types);

        void onRoadEvents(ArrayList<RoadEvent> events);
    }

    private static RoadEventManager instance;

    private final ArrayList<RoadEventType> roadEventTypes = new ArrayList<>();
    private final ArrayList<RoadEvent> roadEvents = new ArrayList<>();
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
        if (eventListener != null) {
            eventListener.onRoadEventTypes(getRoadEventTypes());
            eventListener.onRoadEvents(new ArrayList<>(roadEvents));
        }
    }

    public ArrayList<RoadEventType> getRoadEventTypes() {
        return new ArrayList<>(roadEventTypes);
    }

    /** The types the server knows (main thread). */
    public void setRoadEventTypes(ArrayList<RoadEventType> types) {
        roadEventTypes.clear();
        roadEventTypes.addAll(types);
        if (eventListener != null)
            eventListener.onRoadEventTypes(getRoadEventTypes());
    }

    /** The events in force, as the server last listed them (main thread). */
    public void setRoadEvents(ArrayList<RoadEvent> events) {
        roadEvents.clear();
        roadEvents.addAll(events);
        if (eventListener != null)
            eventListener.onRoadEvents(new ArrayList<>(roadEvents));
    }

    /** Reports an event of the type at the point, as the driver marked it on the map. */
    public void addRoadEvent(RoadEventType type, GeoPoint point) {
        Network.getInstance().sendRoadEvent(type.getId(), point.getLatitude(), point.getLongitude());
    }
}
