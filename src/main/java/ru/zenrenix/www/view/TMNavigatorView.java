package ru.zenrenix.www.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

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

import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventManager;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventType;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.view.tmnavigator.overlays.MyOverlayItem;

/**
 * The in-app map (OpenStreetMap tiles): the route's points as markers joined by a line. A tap on
 * a marker, a long press on a marker and a long press on the map go to the IOsmMapListener.
 */
public class TMNavigatorView extends MapView implements RoadEventManager.IRoadEventListener {
    private static final double DEFAULT_ZOOM = 15.0;

    private IOsmMapListener osmMapListener;
    private RoadEventManager roadEventListener;
    /**
     * The road event types the server knows, as the manager last sent them.
     */
    private ArrayList<RoadEventType> roadEventTypes = new ArrayList<>();
    private RoutePoints route = new RoutePoints();

    private ItemizedIconOverlay<MyOverlayItem> itemsOverlay;
    private Polyline routeLine;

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

        itemsOverlay = new ItemizedIconOverlay<>(context, new ArrayList<MyOverlayItem>(),
                new ItemizedIconOverlay.OnItemGestureListener<MyOverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(int index, MyOverlayItem item) {
                        return osmMapListener != null && osmMapListener.onItemSingleTapUp(index, item);
                    }

                    @Override
                    public boolean onItemLongPress(int index, MyOverlayItem item) {
                        return osmMapListener != null && osmMapListener.onItemLongPress(index, item);
                    }
                });

        routeLine = new Polyline(this);
        routeLine.setColor(Color.BLUE);
        routeLine.setWidth(8f);

        MapEventsOverlay eventsOverlay = new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return osmMapListener != null && osmMapListener.onLongTap(p);
            }
        });

        // The events overlay is first, so the markers above it get the touches first.
        getOverlays().add(eventsOverlay);
        getOverlays().add(routeLine);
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
     * Routes to the point. Building the road route is the routing server's work (a later issue);
     * until then the point itself becomes the route.
     */
    public boolean createRoutingTaskTo(GeoPoint point) {
        if (point == null)
            return false;
        RoutePoints routePoints = new RoutePoints();
        routePoints.add(point);
        setRoute(routePoints);
        return true;
    }

    /**
     * Redraws the map with the current route.
     */
    public void update() {
        showRoute();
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
}
