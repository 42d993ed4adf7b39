package ru.zenrenix.www.view;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.RoadEvent.RoadEvent;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventManager;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventType;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.tmnavigator.overlays.MyOverlayItem;

/**
 * The in-app map (OpenStreetMap tiles): the route's points as markers joined by a line, and the
 * road events with their type's icon. A tap on a marker, a long press on a marker and a long press
 * on the map go to the IOsmMapListener; a long press on the map that it leaves reports a road event
 * there, of a type the driver picks.
 */
public class TMNavigatorView extends MapView implements RoadEventManager.IRoadEventListener {
    private static final double DEFAULT_ZOOM = 15.0;
    /** The centre while neither a route nor the driver's position is known (Moscow). */
    private static final GeoPoint DEFAULT_CENTER = new GeoPoint(55.7558, 37.6173);

    private IOsmMapListener osmMapListener;
    private RoadEventManager roadEventListener;
    /**
     * The road event types the server knows, as the manager last sent them.
     */
    private ArrayList<RoadEventType> roadEventTypes = new ArrayList<>();
    private ArrayList<RoadEvent> roadEvents = new ArrayList<>();
    private RoutePoints route = new RoutePoints();

    private ItemizedIconOverlay<MyOverlayItem> itemsOverlay;
    private ItemizedIconOverlay<MyOverlayItem> eventsOverlay;
    private Polyline routeLine;
    private Polyline routingLine;

    public TMNavigatorView(Context context) {
        super(context);
        init(context);
    }

    public TMNavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The tile servers ask every client to name itself.
        Configuration.getInstance().setUserAgentValue(context.getPackageName());
        setTileSource(TileSourceFactory.MAPNIK);
        setMultiTouchControls(true);
        getController().setZoom(DEFAULT_ZOOM);
        GeoPoint myPosition = getMyPosition();
        getController().setCenter(myPosition != null ? myPosition : DEFAULT_CENTER);

        ItemizedIconOverlay.OnItemGestureListener<MyOverlayItem> gestures = new ItemizedIconOverlay.OnItemGestureListener<MyOverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(int index, MyOverlayItem item) {
                return osmMapListener != null && osmMapListener.onItemSingleTapUp(index, item);
            }

            @Override
            public boolean onItemLongPress(int index, MyOverlayItem item) {
                return osmMapListener != null && osmMapListener.onItemLongPress(index, item);
            }
        };
        itemsOverlay = new ItemizedIconOverlay<>(context, new ArrayList<MyOverlayItem>(), gestures);
        eventsOverlay = new ItemizedIconOverlay<>(context, new ArrayList<MyOverlayItem>(), gestures);

        routeLine = new Polyline(this);
        routeLine.setColor(Color.BLUE);
        routeLine.setWidth(8f);
        routingLine = new Polyline(this);
        routingLine.setColor(Color.GREEN);
        routingLine.setWidth(8f);

        MapEventsOverlay eventsReceiver = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return osmMapListener != null && osmMapListener.onLongTap(p) || reportRoadEvent(p);
            }
        });

        // The events receiver is first, so the markers above it get the touches first.
        getOverlays().add(eventsReceiver);
        getOverlays().add(routeLine);
        getOverlays().add(routingLine);
        getOverlays().add(eventsOverlay);
        getOverlays().add(itemsOverlay);
    }

    public void setOsmMapListener(IOsmMapListener osmMapListener) {
        this.osmMapListener = osmMapListener;
    }

    /**
     * The manager the map reports to while it is in the foreground; null unhooks it.
     */
    public void setRoadEventListener(RoadEventManager roadEventListener) {
        this.roadEventListener = roadEventListener;
    }

    @Override
    public void onRoadEventTypes(ArrayList<RoadEventType> types) {
        roadEventTypes = types != null ? types : new ArrayList<RoadEventType>();
        showRoadEvents();
    }

    @Override
    public void onRoadEvents(ArrayList<RoadEvent> events) {
        roadEvents = events != null ? events : new ArrayList<RoadEvent>();
        showRoadEvents();
    }

    /**
     * Shows the points in order: the first is the start, the last the destination.
     */
    public void setRoute(RoutePoints routePoints) {
        route = routePoints != null ? routePoints : new RoutePoints();
        showRoute();
        if (route.size() == 1) {
            getController().setCenter(route.get(0));
        } else if (route.size() > 1) {
            final BoundingBox box = BoundingBox.fromGeoPoints(route);
            // The size of the view is known only after layout.
            post(new Runnable() {
                @Override
                public void run() {
                    zoomToBoundingBox(box, false, 64);
                }
            });
        }
    }

    /**
     * Routes from the driver's position to the point, beside the route's points. Building the
     * road route is a routing server's work, which the app has not: the way is a straight line.
     * False while the driver's position is unknown.
     */
    public boolean createRoutingTaskTo(GeoPoint point) {
        GeoPoint myPosition = getMyPosition();
        if (point == null || myPosition == null)
            return false;
        routingLine.setPoints(new ArrayList<>(Arrays.asList(myPosition, point)));
        invalidate();
        return true;
    }

    /**
     * Redraws the map with the current route.
     */
    public void update() {
        showRoute();
    }

    /**
     * The driver's last known position (GPS, else the network's), null when none is known.
     */
    public GeoPoint getMyPosition() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null)
                    return new GeoPoint(location.getLatitude(), location.getLongitude());
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.error(e);
            }
        return null;
    }

    private void showRoute() {
        routeLine.setPoints(new ArrayList<>(route));

        itemsOverlay.removeAllItems(false);
        for (int i = 0; i < route.size(); i++) {
            String text;
            if (i == 0)
                text = getContext().getString(R.string.s_map_route_start);
            else if (i == route.size() - 1)
                text = getContext().getString(R.string.s_map_route_finish);
            else
                text = getContext().getString(R.string.s_map_route_stop, i);
            itemsOverlay.addItem(new MyOverlayItem(text, text, route.get(i)));
        }
        invalidate();
    }

    /** Each event whose type is known, as a marker with the type's icon and text. */
    private void showRoadEvents() {
        eventsOverlay.removeAllItems(false);
        for (RoadEvent event : roadEvents)
            for (RoadEventType type : roadEventTypes)
                if (type.getId() == event.getTypeId()) {
                    MyOverlayItem item = new MyOverlayItem(type.getText(), type.getText(), event.getPoint());
                    item.setMarker(ContextCompat.getDrawable(getContext(), type.getResIconId()));
                    eventsOverlay.addItem(item);
                }
        invalidate();
    }

    /** Offers the road event types; the one picked is reported at the point. */
    private boolean reportRoadEvent(final GeoPoint point) {
        if (roadEventListener == null || roadEventTypes.isEmpty())
            return false;
        final ArrayList<RoadEventType> types = roadEventTypes;
        ArrayList<String> names = new ArrayList<>();
        for (RoadEventType type : types)
            names.add(type.getText());
        new DialogMsg(getContext()).showSpinner(null, new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names),
                new DialogMsg.IDialogSpinnerListener() {
                    @Override
                    public boolean onResult(boolean ok, int index) {
                        if (ok && roadEventListener != null)
                            roadEventListener.addRoadEvent(types.get(index), point);
                        return true;
                    }
                });
        return true;
    }
}
