/*
 * Shows a full-screen map view, with an optional route passed in through the intent extra that
 * show() sets. The map view reports taps back through IOsmMapListener: a single tap shows the
 * item's text as a toast, and a long press asks the view to route to that item. While in the
 * foreground, the activity links the map view and the RoadEventManager singleton in both
 * directions. It unlinks them in onPause so the manager keeps no reference to a paused view.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.RoadEvent.RoadEventManager;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.TMNavigatorView;
import ru.zenrenix.www.view.tmnavigator.overlays.MyOverlayItem;

public class MapActivity extends CommonAct implements IOsmMapListener {

    /**
     * Extra key shared by show(), which writes the route, and init(), which reads it.
     */
    private static final String ROUTE = "route";

    TMNavigatorView tmNavigator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_activity);

        tmNavigator = findViewById(R.id.map);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tmNavigator.update();
        // The link runs both ways: the manager pushes road events to the view, and the view sends
        // its own events to the manager.
        RoadEventManager.getInstance().setEventListener(tmNavigator);
        tmNavigator.setRoadEventListener(RoadEventManager.getInstance());
    }

    @Override
    protected void onPause() {
        super.onPause();
        RoadEventManager.getInstance().setEventListener(null);
        tmNavigator.setRoadEventListener(null);
    }

    @Override
    public boolean onItemSingleTapUp(final int index, final MyOverlayItem item) {
        Core.showToast(item.getTextInfo());
        // Returning false leaves the tap unconsumed after the toast.
        return false;
    }

    @Override
    public boolean onItemLongPress(final int index, final MyOverlayItem item) {
        return tmNavigator.createRoutingTaskTo(item.getRoutePoint());
    }

    private void init() {
        try {
            tmNavigator.setOsmMapListener(this);
            if (getIntent().hasExtra(ROUTE)) {
                Serializable objects = getIntent().getSerializableExtra(ROUTE);
                if (objects != null) {
                    // The extra is cast to a raw ArrayList and wrapped in a new RoutePoints. Any
                    // failure, including a failed cast, is logged and the map opens without a
                    // route.
                    ArrayList addrPointsRoute = (ArrayList) objects;
                    tmNavigator.setRoute(new RoutePoints(addrPointsRoute));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e);
        }
    }

    public static void show(Activity activity, RoutePoints routePoints) {
        Intent mapIntent = new Intent(activity, MapActivity.class);
        // A null route adds no extra, so init() skips routing.
        if(null != routePoints)
            mapIntent.putExtra(ROUTE, routePoints);
        activity.startActivity(mapIntent);
    }

    @Override
    public boolean onLongTap(GeoPoint geoPoint) {
        // Long taps on the map itself are not handled.
        return false;
    }
}
