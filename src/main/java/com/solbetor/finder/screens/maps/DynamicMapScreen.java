/*
 * Map screen that searches for stations in the region the map currently shows. Camera moves and
 * refreshes both call searchStations. configureStationRequest fills a request from the visible
 * bounds once onGoogleMapReady has stored the map. When the camera goes idle, a MapState built
 * from the map is checked against the viewport by MapUtils, and only then is the zoom flag updated
 * and a refresh started. Opening with a "bounds" extra animates the camera to that box.
 */
package com.solbetor.finder.screens.maps;

import android.graphics.Rect;

import com.solbetor.finder.map.MapState;
import com.solbetor.finder.entities.queries.requests.StationListRequest;
import com.solbetor.finder.util.MapUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class DynamicMapScreen extends StationMapActivity {

    @Override
    protected void onCameraPositionChanged( CameraPosition position ) {
        searchStations();
    }

    /**
     * Null until onGoogleMapReady runs; isMapReady tests it.
     */
    private GoogleMap map;

    @Override
    protected void onGoogleMapReady( GoogleMap map ) {
        this.map = map;
    }

    private boolean isMapReady() {
        return map != null;
    }

    @Override
    protected void refreshStations() {
        searchStations();
    }
    
    @Override
    protected boolean canSelectMarkers() {
        return true;
    }
    
    /**
     * Search the visible map bounds, widened by one span on each side.
     */
    @Override
    protected void configureStationRequest( StationListRequest request ) {
        // Before the map is ready, the request is left exactly as the caller passed it.
        if( isMapReady() ) {
            request.updateRequest( this );

            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

            // Worked example: with bounds.southwest = (10, 20) and bounds.northeast = (12, 24), the spans are 2
            // and 4. The center is (11, 22), the max is (14, 28) and the min is (8, 16), so the
            // request covers three spans on each axis.
            latitudeSpan = bounds.northeast.latitude - bounds.southwest.latitude;
            longitudeSpan = bounds.northeast.longitude - bounds.southwest.longitude;

            centerLatitude = bounds.southwest.latitude + ( latitudeSpan/2 );
            centerLongitude = bounds.southwest.longitude + ( longitudeSpan/2 );

            request.setRequestListType( 1 );
            request.setLatitude( centerLatitude );
            request.setLongitude( centerLongitude );
            request.setMaxLat( bounds.northeast.latitude + latitudeSpan );
            request.setMaxLong( bounds.northeast.longitude + longitudeSpan );
            request.setMinLat( bounds.southwest.latitude - latitudeSpan );
            request.setMinLong( bounds.southwest.longitude - longitudeSpan );
            request.setSpanLat( latitudeSpan );
            request.setSpanLong( longitudeSpan );
        }
    }
    
    @Override
    protected void onCameraIdle( CameraPosition cameraPosition ) {
        // currentMapState returns null before the map is ready, and that skips the refresh.
        MapState lastMapState = currentMapState( cameraPosition );

        if( lastMapState != null && MapUtils.isOutsideViewport( lastMapState ) ) {
            updateZoomFlag( lastMapState, cameraPosition );
            refreshStations();
        }
    }

    private MapState currentMapState( CameraPosition cameraPosition ) {
        MapState lastMapState = null;

        if( isMapReady() ) {
            lastMapState = new MapState();
            lastMapState.setMap( map );
            lastMapState.setZoom( 0.85 );
        }

        return lastMapState;
    }

    protected void updateZoomFlag( MapState previous, CameraPosition cameraPosition ) {
        // markersDirty is updated only when MapUtils reports a longitude change. It is then set to
        // whether cameraPosition.zoom is at most 13.
        if( MapUtils.isLongitudeChanged( previous ) )
        {
            markersDirty = isZoomedOut( cameraPosition );
        }
    }

    private boolean isZoomedOut( CameraPosition cameraPosition ) {
        // A zoom of exactly 13 counts as zoomed out, while 13.5 does not.
        return cameraPosition.zoom <= 13;
    }
    
    @Override
    protected Rect getProgressMargins() {
        // 2 dp of left padding; the cast truncates, so density 3.0 gives 6 px and density 1.75
        // gives 3 px.
        int padding = (int)( 2 * displayMetrics.density );
        return new Rect( padding, 0, 0, 0);
    }

    /**
     * A list of stations opens the map fitted to their box (south, west, north, east).
     */
    @Override
    protected void onMapAttached() {
        // box[0] and box[1] form the southwest corner and box[2] and box[3] the northeast corner.
        // With no extras or no array, the camera stays where it is, and an array shorter than four
        // elements throws ArrayIndexOutOfBoundsException.
        double[] box = extras != null ? extras.getDoubleArray( "bounds" ) : null;
        if( box != null ) {
            animateToBounds( new LatLngBounds( new LatLng( box[0], box[1] ), new LatLng( box[2], box[3] ) ) );
        }
    }

    @Override
    protected String getScreenTitle() {
        return "Map Search";
    }

    @Override
    protected void onMarkersLoaded() {
    }

}
