/*
 * Converts the route search's waypoint list into a directions request, draws the returned route
 * and then lists the stations inside its bounding box. prepareData reads the extras, onMapAttached
 * sends the query and onSuccess calls showRoute, which stores routeBounds and moves the camera.
 * The camera callback then calls refreshStations, which searches only once routeBounds is set;
 * configureStationRequest centres the request on that box. onCameraIdle does nothing, so panning
 * leaves the listed stations as they are.
 */
package com.solbetor.finder.screens.maps;

import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;

import com.MickeyMart.finder.R;
import com.solbetor.finder.entities.directions.DirectionsRoute;
import com.solbetor.finder.entities.queries.requests.GoogleDirectionsRequest;
import com.solbetor.finder.entities.queries.requests.StationListRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.GoogleDirectionsGeneratedPayload;
import com.solbetor.finder.queries.GoogleDirectionsQuery;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.util.MapUtils;
import com.solbetor.finder.util.PermissionUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

/**
 * Map of a planned route. Opened with the waypoints of RouteSearchScreen ("list_waypoints", start
 * first and end last) and whether to apply the search filters ("search_pref_box_checked"). It asks
 * the directions service for the route, draws it with a pin at each end, fits the camera to it and
 * shows the stations inside the route's box.
 */
public class RoutingMapScreen extends StationMapActivity {

    /**
     * Null when the extras have no "list_waypoints".
     */
    private ArrayList<String> waypoints;
    /**
     * False when the extra is absent, because getBoolean defaults to false.
     */
    private boolean filtersApplied;
    /**
     * Null until showRoute runs; refreshStations and configureStationRequest both depend on it.
     */
    private LatLngBounds routeBounds;

    @Override
    protected void prepareData( Bundle savedInstanceState ) {
        super.prepareData( savedInstanceState );
        // The bundle is the intent extras, which are null when the intent carried none.
        if( savedInstanceState != null ) {
            waypoints = savedInstanceState.getStringArrayList( "list_waypoints" );
            filtersApplied = savedInstanceState.getBoolean( "search_pref_box_checked" );
        }
    }

    /**
     * Runs once the map is in place: asks for the route through the waypoints.
     */
    @Override
    protected void onMapAttached() {
        // With fewer than two waypoints no request is sent and no spinner is shown, so the map
        // shows no route.
        if( waypoints == null || waypoints.size() < 2 ) {
            return;
        }
        hideMapControls();
        showLoadingSpinner();

        GoogleDirectionsRequest request = new GoogleDirectionsRequest();
        // The first waypoint is the origin and the last is the destination. The ones between
        // become stops: [A, B, C, D] gives origin A, destination D and stops [B, C].
        request.setOrigin( toPlace( waypoints.get( 0 ) ) );
        request.setDestination( toPlace( waypoints.get( waypoints.size() - 1 ) ) );
        ArrayList<String> stops = new ArrayList<String>();
        for( int i = 1; i < waypoints.size() - 1; i++ ) {
            stops.add( toPlace( waypoints.get( i ) ) );
        }
        // With only two waypoints the stop list is empty, and setWaypoints is not called.
        if( !stops.isEmpty() ) {
            request.setWaypoints( stops );
        }
        new GoogleDirectionsQuery( this, this, request ).start();
    }

    /**
     * The configured current-location text stands for the device's last location, sent as
     * "latitude,longitude"; without a location it is sent as it is.
     */
    private String toPlace( String waypoint ) {
        // Only an exact match with the configured text is replaced. The permission check comes
        // first, and getLastLocation(-9999) does not show a prompt.
        if( waypoint.equals( app.getConfig().getCurrentLocation() ) && PermissionUtils.hasLocationPermission( this ) ) {
            Location location = getLastLocation( -9999 );
            if( location != null ) {
                // A location at 40.5, -74.25 is sent as "40.5,-74.25".
                return location.getLatitude() + "," + location.getLongitude();
            }
        }
        return waypoint;
    }

    @Override
    public void onSuccess( int requestId, BaseResponse<? extends BasePayload> response ) {
        super.onSuccess( requestId, response );
        // Other operation ids, such as station lists, get only the base and parent handling
        // through super.
        if( requestId == GoogleDirectionsQuery.OPERATION_ID ) {
            hideLoadingSpinner();
            // The cast assumes a directions response always carries a
            // GoogleDirectionsGeneratedPayload.
            showRoute( ((GoogleDirectionsGeneratedPayload) response.getPayload()).getRoute() );
        }
    }

    @Override
    public void onFailure( int requestId, BaseResponse<? extends BasePayload> response ) {
        super.onFailure( requestId, response );
        if( requestId == GoogleDirectionsQuery.OPERATION_ID ) {
            hideLoadingSpinner();
            // The message is looked up by key, with the given English text as its fallback.
            DialogUtils.showMessage( this, "routescreen|noRoute", "No route was found between these places." );
        }
    }

    /**
     * Draws the route with a pin at its start and end, then fits the camera to its box; the camera
     * change starts the station search.
     */
    private void showRoute( DirectionsRoute route ) {
        PolylineOptions line = new PolylineOptions();
        for( GeoPoint point : MapUtils.decodePolyline( route.getPolylinePoints() ) ) {
            // The decoded points hold degrees times a million, so 40712345 becomes 40.712345.
            line.add( new LatLng( point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6 ) );
        }
        drawPolyline( line );
        // An empty decoded line draws no pins, but the route's bounds are still used for the
        // camera and the stations.
        if( !line.getPoints().isEmpty() ) {
            LatLng start = line.getPoints().get( 0 );
            LatLng end = line.getPoints().get( line.getPoints().size() - 1 );
            addMarkerAt( R.drawable.mappin, start.latitude, start.longitude );
            addMarkerAt( R.drawable.mappin, end.latitude, end.longitude );
        }

        DirectionsRoute.Bounds bounds = route.getBounds();
        // The box is built from the route's southwest and northeast corners as the service
        // reported them.
        routeBounds = new LatLngBounds(
                new LatLng( bounds.getSouthwest().getLat(), bounds.getSouthwest().getLng() ),
                new LatLng( bounds.getNortheast().getLat(), bounds.getNortheast().getLng() ) );
        // The resulting camera change reaches onCameraPositionChanged, which starts the station
        // search.
        animateToBounds( routeBounds );
    }

    /**
     * The stations inside the route's box; the filters apply only when the search asked for them.
     */
    @Override
    protected void configureStationRequest( StationListRequest request ) {
        if( filtersApplied ) {
            // updateRequest applies the user's saved filters; the other branch clears the amenity,
            // fuel and brand filters.
            request.updateRequest( this );
        } else {
            request.setAmenityFilter( new ArrayList<Integer>() );
            request.setAmenityFuelFilter( 0 );
            request.setBrandId( 0 );
        }
        // The request is centred on the box. With SW (40, -75) and NE (41, -73), the spans are 1
        // and 2 and the centre is (40.5, -74).
        double spanLat = routeBounds.northeast.latitude - routeBounds.southwest.latitude;
        double spanLong = routeBounds.northeast.longitude - routeBounds.southwest.longitude;
        request.setRequestListType( 1 );
        request.setLatitude( routeBounds.southwest.latitude + spanLat / 2 );
        request.setLongitude( routeBounds.southwest.longitude + spanLong / 2 );
        request.setMaxLat( routeBounds.northeast.latitude );
        request.setMaxLong( routeBounds.northeast.longitude );
        request.setMinLat( routeBounds.southwest.latitude );
        request.setMinLong( routeBounds.southwest.longitude );
        request.setSpanLat( spanLat );
        request.setSpanLong( spanLong );
    }

    /**
     * The first camera move after the route is shown starts the station search.
     */
    @Override
    protected void onCameraPositionChanged( CameraPosition cameraPosition ) {
        // Before a route is shown, routeBounds is null and refreshStations does nothing.
        refreshStations();
    }

    /**
     * The stations stay those of the route, wherever the camera goes.
     */
    @Override
    protected void onCameraIdle( CameraPosition position ) {
    }

    @Override
    protected void refreshStations() {
        if( routeBounds != null ) {
            // Runs only when routeBounds is set, so configureStationRequest never reads a null
            // box.
            searchStations();
        }
    }

    @Override
    protected void onGoogleMapReady( GoogleMap map ) {
    }

    @Override
    protected boolean canSelectMarkers() {
        return true;
    }

    @Override
    protected Rect getProgressMargins() {
        // Two density-independent pixels of left margin: at a density of 3 this is 6 pixels.
        int padding = (int)( 2 * displayMetrics.density );
        return new Rect( padding, 0, 0, 0 );
    }

    @Override
    protected void onMarkersLoaded() {
    }

    @Override
    protected String getScreenTitle() {
        // The fixed name is used by screen tracking in onResume and by the click log.
        return "Route Planner";
    }
}
