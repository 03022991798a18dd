/*
 * Shows a list of stations as markers on a Google MapView. Subclasses configure the station
 * request and react to camera moves. A station query's success handler first drops markers for
 * stations no longer returned, then a background AsyncTask builds MarkerOptions that are added on
 * the main thread through getMapAsync and recorded in markersById, keyed by the station id held in
 * each marker's title. Tapping a marker parses that id, swaps its pin to the selected tint and
 * slides up a bottom StationCardView; tapping the map or pressing back clears the selection. Pin
 * icons are tinted bitmaps cached per brand and selection state, and prepareData must run before
 * buildContent, which must run before the lifecycle callbacks that use mapView and bottomCard.
 */
package com.solbetor.finder.screens.maps;

import StyledViewObjects.StyledRelativeLayout;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.MickeyMart.finder.R;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.StationListRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.StationDetailsPayload;
import com.solbetor.finder.entities.queries.responses.payloads.StationListPayload;
import com.solbetor.finder.entities.stations.list.ImageFeatureGroup;
import com.solbetor.finder.entities.styledviewdata.StateColor;
import com.solbetor.finder.entities.styledviewdata.StyledButton;
import com.solbetor.finder.helpers.SessionTracker;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.interfaces.BitmapProvider;
import com.solbetor.finder.listeners.ImageLoadListener;
import com.solbetor.finder.listeners.MapEventListener;
import com.solbetor.finder.map.StationCardModel;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.stores.StationListQuery;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui.WebImageView;
import com.solbetor.finder.ui.rows.StationCardView;
import com.solbetor.finder.util.BitmapScaler;
import com.solbetor.finder.util.CollectionUtils;
import com.solbetor.finder.util.NetworkUtils;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.MapUtils;
import com.solbetor.finder.util.PermissionUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.SystemUtils;
import com.solbetor.finder.util.ViewFactory;
import com.solbetor.finder.util.ViewUtils;
import com.solbetor.finder.util.collections.ObjectMap;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Besides the abstract hooks, this base class is the listener for the station query, image loads,
 * marker taps, map taps and camera changes, so every one of those events funnels through the
 * methods below.
 */
public abstract class StationMapActivity extends
		StandardActivity implements BitmapProvider, MapEventListener,
		ImageLoadListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {

	/**
	 * Set in prepareData before checkPlayServices runs, because the not-supported branch of
	 * checkPlayServices reads the brand id from it.
	 */
	protected GBApplication app;
	
	// Base API Data
	protected Activity hostActivity;

    // Main ui Objects
    protected MapView mapView;
    protected StyledRelativeLayout mapContainer;
    protected DisplayMetrics windowMetrics;
    protected Preferences preferences;
    /**
     * Both coordinates stay 0.0 until readCenterFromBundle parses the saved strings;
     * createMapOptions turns them into the map's starting camera.
     */
    protected double centerLongitude = 0.0;
    protected double centerLatitude = 0.0;
    /**
     * Overwritten by the bundle's "zoom" int, which Bundle.getInt returns as 0 when the key is
     * absent.
     */
    private int zoomLevel = 14;
    private SessionTracker sessionTracker;

    // Station Data
    private int selectedStationId = -1;
	protected StationListPayload stationListResponse;
	protected List<StationDetailsPayload> stationDetails;
    /**
     * Filled and drained on the main thread in MarkerBuildTask.onPostExecute.
     */
    private List<MarkerOptions> pendingMarkers;
    /**
     * Keyed by station id parsed from the marker title. Entries are added only by addMarkersToMap
     * and removed by removeStaleMarkers and clearMarkers.
     */
    private Map<Integer, Marker> markersById;
    /**
     * Filled from buildMarkerOptions, which runs on the AsyncTask's background thread, so this map
     * and markersById are wrapped with Collections.synchronizedMap.
     */
    private Map<Integer, StationDetailsPayload> stationsById;
    /**
     * Key is the brand id followed by "true" or "false", so brand 7 selected gives "7true" and
     * brand 7 normal gives "7false".
     */
    private Map<String, BitmapDescriptor> iconCache;
    
    // StationCard styling info
    private StationCardView bottomCard;
    /**
     * Holds the pin style for the brand of the last shown station; showStationCard looks it up
     * again only when pinBrandId differs from that station's brand.
     */
    private StyledButton pinStyle;
    private int pinBrandId;
    
    // StationGrid loading
    protected Bundle savedState;
    /**
     * True from markQueryStarted until showStationList. It decides whether startStationQuery
     * cancels the previous loader.
     */
    private boolean stationQueryRunning = false;
    private StationListQuery stationLoader;
    private ProgressBar progressIndicator, loadingIndicator;
    
    // Camera changes.
    protected CameraPosition cameraPosition;
    /**
     * False until the first markQueryStarted. It decides whether onCameraChange calls
     * onCameraPositionChanged or onCameraIdle.
     */
    protected boolean cameraSyncing = false;
    /**
     * removeStaleMarkers does nothing while this is false; a completed stale pass and clearMarkers
     * both set it back to false.
     */
    protected boolean markersDirty = false;
    
    // Misc. variables
    private String featureImageUrl;
    protected int markerPadding;
    private MarkerBuildTask markerTask;
    protected double longitudeSpan;
    protected double latitudeSpan;
    
    // Child Search Tasks
    protected abstract void configureStationRequest(StationListRequest request);
    /**
     * Called on every onResume once the map is ready, before the location layer is set.
     */
    protected abstract void onGoogleMapReady(GoogleMap googleMap);
    protected abstract void onCameraPositionChanged(CameraPosition cameraPosition);
    /**
     * Called in buildContent after mapContainer holds the MapView and before the station card is
     * created.
     */
    protected abstract void onMapAttached();
    /**
     * Called by reloadStations after clearMarkers has removed every recorded marker.
     */
    protected abstract void refreshStations();
    /**
     * Checked first by onMarkerClick; when it returns false, taps are not consumed and nothing is
     * selected.
     */
    protected abstract boolean canSelectMarkers();
    /**
     * Called four times on each positionProgressBar call, once for each margin side.
     */
    protected abstract Rect getProgressMargins();
    /**
     * Called after every marker pass, including passes that add nothing, once the progress
     * indicator is removed.
     */
    protected abstract void onMarkersLoaded();
    protected abstract void onCameraIdle(CameraPosition position);

	@Override
	public void onPause() {
        // Pause google map
		if(mapView != null) {
			// The MapView must receive its lifecycle calls from the host activity; this one is
			// forwarded before super.onPause.
			mapView.onPause();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        Logger.logError("Idle", "OnResume");
		// When buildContent has not produced a MapView, the activity closes instead of resuming.
		if (mapView == null) {
			finish();
		} else {
            mapView.onResume();
            if (preferences != null) {
                // A new callback is registered on each resume. On Marshmallow and later, location
                // is flagged pending and the my-location layer is enabled only with permission;
                // older systems enable it straight from preferences.
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        onGoogleMapReady(googleMap);

                        if (SystemUtils.isMarshmallowOrLater()) {
                            preferences.setLocationPending(true);
                            if (PermissionUtils.hasLocationPermission(StationMapActivity.this)) {
                                googleMap.setMyLocationEnabled(preferences.isMyLocationEnabled());
                            }
                        } else {
                            googleMap.setMyLocationEnabled(preferences.isMyLocationEnabled());
                        }
                    }
                });
            }
            // The card reads the distance setting again because it may have changed while the
            // activity was paused.
            if(bottomCard != null && preferences != null) {
	            bottomCard.setDistance(preferences.getDistance());
                bottomCard.refresh();
            }
			// Rebuilds the menu so onPrepareOptionsMenu recomputes street view visibility from
			// selectedStationId.
			invalidateOptionsMenu();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// sessionTracker is assigned in initMapState, so this depends on prepareData having run
		// before onStart.
		sessionTracker.startSession();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes 5 and 12 reload stations. Otherwise, once initTask reports more than 3
		// reinitialisations (4 or more), init is marked failed, a message is shown and the
		// activity closes.
		if(resultCode == 5 || resultCode == 12) {
			reloadStations();
		} else if (initTask != null && initTask.getReinitNumber() > 3){
			app.getFlowManager().initFailed = true;
			DialogUtils.showMessage(this, "This app encountered a problem.", -1);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// ***********************************
	// Android Lifecycle Functions.       
	@Override
	@SuppressLint("UseSparseArrays")
	protected void prepareData(Bundle savedInstanceState) {
        app = GBApplication.getInstance();
		// All three maps are created before any query or marker task can touch them; buildMarkers
		// and addMarkersToMap return early if markersById is null.
		markersById = Collections.synchronizedMap(new ObjectMap<Integer, Marker>());
        stationsById = Collections.synchronizedMap(new ObjectMap<Integer, StationDetailsPayload>());
        iconCache = Collections.synchronizedMap(new ObjectMap<String, BitmapDescriptor>());
		savedState = savedInstanceState;
		// Runs after app is assigned on the line above, since its not-supported branch reads
		// app.getConfig().
		checkPlayServices();
		initMapState(savedInstanceState);
	}

	@Override
	protected void buildContent(Bundle savedInstanceState) {
		// Order matters. The centre must be read before createMapView builds the camera. The
		// scroll view is removed before the map container is added. attachMapView needs the
		// MapView, and createStationCard needs mapContainer.
		readCenterFromBundle(savedInstanceState);
		removeScrollView();
        createMapView();
        attachMapView();
		onMapAttached();
		createStationCard();
		dismissDialog();
	}
	
	// ***************************************
	// Create station map view with variables. 
	private void initMapState(Bundle savedInstanceState) {
		// Preferences is created here; onResume and createMapView guard on it being non-null
		// before using the location settings.
		preferences = new Preferences(this);
		sessionTracker = SessionTracker.getInstance();
		// Kept as an Activity reference for dialogs, bitmap tinting and the feature image builder,
		// including calls made from inner classes.
		hostActivity = this;
        // markerPadding below depends on readWindowMetrics having filled windowMetrics first.
        pendingMarkers = new ArrayList<MarkerOptions>();
		readWindowMetrics(); // Get dimension variables
		readCenterFromBundle(savedInstanceState);
		// markerPadding is 3dp in pixels, for example 6 px at density 2.0. windowMetrics must be
		// filled by readWindowMetrics first.
		markerPadding = (int) (3.0f * windowMetrics.density);
		MapUtils.initCountrySetting(this, preferences);
	}
	
	/**
	 * On failure, a user-recoverable error shows the Play services error dialog with request code
	 * 9000, and any other error shows a message and finishes. MapsInitializer is called whatever
	 * the result.
	 */
	private void checkPlayServices() {
		int code=GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if(code != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
				GooglePlayServicesUtil.getErrorDialog(code, this, 9000).show();
			} else { // Not Supported
				DialogUtils.showMessage(this, "This device is not supported.", app.getConfig().getBrandId());
				finish();
			}
		}
		MapsInitializer.initialize(getApplicationContext());
	}
	
	private void readWindowMetrics() {
		windowMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(windowMetrics);
	}
	
	// **********************
	// Render google map.   
	private void createMapView() {
		// An existing MapView is reused, so its camera options are only applied the first time it
		// is built.
		if(mapView == null) {
			mapView = new MapView(this, createMapOptions());
		}
		
		// An empty Bundle is passed, so the camera comes only from createMapOptions and not from
		// any saved MapView state.
		mapView.onCreate(new Bundle());
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// Listeners are registered only when preferences exists, and only once the map is
				// ready.
				if (preferences != null) {
					// Set location default.
					if (SystemUtils.isMarshmallowOrLater()) {
						preferences.setLocationPending(true);
						if (PermissionUtils.hasLocationPermission(StationMapActivity.this)) {
							googleMap.setMyLocationEnabled(preferences.isMyLocationEnabled());
						}
					} else {
						googleMap.setMyLocationEnabled(preferences.isMyLocationEnabled());
					}

					// Register map listeners
					googleMap.setOnMarkerClickListener(StationMapActivity.this);
					googleMap.setOnMapClickListener(StationMapActivity.this);
					googleMap.setOnCameraChangeListener(StationMapActivity.this);
	                googleMap.getUiSettings().setZoomControlsEnabled(true);
	            }
	        }
		});

		// Makes the map take focus so it receives gestures ahead of other views in the layout.
		mapView.setClickable(true);
		mapView.setFocusable(true);
		mapView.requestFocus();
	}
	
	private GoogleMapOptions createMapOptions() {
		GoogleMapOptions options = new GoogleMapOptions();
		// For example, a centre of 0.0, 0.0 with zoomLevel 14 opens the camera at that point at
		// zoom 14.
		options.camera(CameraPosition.fromLatLngZoom(new LatLng(centerLatitude, centerLongitude), zoomLevel));
		
		return options;
	}
	
	// ****************************************
	// Attach the map to the screen layout. 
	private void attachMapView() {
        // Container for the map and its overlays
		mapContainer = new StyledRelativeLayout("maplayout", this);
		// Width and height -1 are MATCH_PARENT, and weight 1.0 makes the container take the
		// remaining space of screenLayout.
		screenLayout.addView(mapContainer, new LinearLayout.LayoutParams(-1, -1, 1.0f));
		
		// Remove potentially attached parent
		if(mapView.getParent() != null) {
			((ViewGroup)mapView.getParent()).removeView(mapView);
		}
		
		mapContainer.addView(mapView, createMapLayoutParams());
	}
	
	private void createStationCard() {
        Logger.logError("Idle", "BottomView");
		// Bottom Carousel Details.
		Location lastLocation = null;
		
		// The last location is read only with location permission; without it the card model gets
		// null.
		if(PermissionUtils.hasLocationPermission(this)) {
			lastLocation = getLastLocation(-9999);
		}
		
		StationCardModel searchParams = new StationCardModel(app.getConfig().getBrandId(), lastLocation);
		bottomCard = new StationCardView(searchParams, null, this);
		bottomCard.setLayoutTransition(new LayoutTransition());
		bottomCard.setDistance(preferences.getDistance());
		
		RelativeLayout.LayoutParams bottomViewParams = new RelativeLayout.LayoutParams(-1, -2);
		bottomViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// The card is added, with the same bottom-aligned params, to the layout that
		// ViewFactory.createLayout returns when given mapContainer.
		ViewFactory.createLayout(false, "", -1, mapContainer, bottomViewParams, this).addView(bottomCard, bottomViewParams);
        // A zero duration hides the card immediately, so it is off screen until selectStation
        // slides it in.
        ViewUtils.slideOut(bottomCard, 0, Gravity.BOTTOM);
	}
	    
	private void readCenterFromBundle(Bundle savedInstanceState) {
		// A null bundle finishes the activity and leaves the centre and zoom at their current
		// values.
		if(savedInstanceState == null) {
			finish();
		} else {
			// The coordinates are stored as strings and parsed, so "51.5" becomes 51.5. A string
			// that is not a number makes Double.valueOf throw NumberFormatException.
			centerLongitude = Double.valueOf(savedInstanceState.getString("center_longitude", "0.0"));
			centerLatitude = Double.valueOf(savedInstanceState.getString("center_latitude", "0.0"));
			zoomLevel = savedInstanceState.getInt("zoom");
		}
	}
	
	private RelativeLayout.LayoutParams createMapLayoutParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return params;
	}

    /**
     * Remove initial form views.
     */
	private void removeScrollView() {
		screenLayout.removeView(scrollView);
	}
	
	// ***********************
	// Start station query   
	private void startStationQuery() {
		// Without a network, only a message is shown; the flags and the loader are left untouched.
		if(NetworkUtils.isNetworkAvailable(this)) {
			
			// The previous loader is cancelled only when a query is marked running and a response
			// has already arrived.
			if(stationQueryRunning && stationListResponse != null) {
				stationLoader.cancel();
			}
			
			markQueryStarted();
			// The request is built fresh each time, so configureStationRequest sees the subclass's
			// current state.
			stationLoader = new StationListQuery(this, this,
					createStationRequest());
			stationLoader.start();
			
		} else { // No Data Connection		
			DialogUtils.showMessage(this, "internet_error", -1);
		}
	}
	
	protected void showLoadingSpinner() {
		// Repeated calls are ignored while a spinner exists; it is a 76 dp square centred in
		// mapContainer.
		if(loadingIndicator == null) {
			loadingIndicator = new ProgressBar(this);
			loadingIndicator.setIndeterminate(true);
			
			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewFactory.dpToPixels(76.0), ViewFactory.dpToPixels(76.0));
			progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mapContainer.addView(loadingIndicator, progressParams);
		}
	}
	
	protected void hideLoadingSpinner() {
		if(loadingIndicator != null) {
			// Removal is posted to the handler. Nulling the field lets showLoadingSpinner create
			// a fresh spinner later.
			getHandler().post(new Thread() {
				@Override
				public void run() {
					mapContainer.removeView(loadingIndicator);
					loadingIndicator = null;
				}
			});
		}
	}

	protected void searchStations() {		
		// The indicator goes up before the query starts and is removed after the marker pass that
		// follows the response.
		showProgressIndicator();
		startStationQuery();
	}
	
	protected void clearStations() {
		// Only the data is dropped; markers already on the map stay until clearMarkers or
		// removeStaleMarkers runs.
		stationListResponse = null;
		stationDetails = null;
	}
	
	// ******************************************
	// Show the small progress indicator while markers load
	private void showProgressIndicator() {
		// The bar is created once and reused. Attaching is posted, and the parent is checked again
		// inside the Runnable, so two posts queued before the first runs still add it only once.
		if (progressIndicator == null || progressIndicator.getParent() == null) {
			if(progressIndicator == null) {
				progressIndicator = new ProgressBar(this);
			}
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (progressIndicator.getParent() == null) {
						positionProgressBar(progressIndicator);
					}
				}
			});
		}
	}
	
	protected void positionProgressBar(ProgressBar progressIndicator) {
		// The bar is 16 dp square, for example 32 px at density 2.0, pinned top-left with margins
		// taken from getProgressMargins.
		RelativeLayout.LayoutParams locParams = new RelativeLayout.LayoutParams((int)(16.0f * windowMetrics.density), (int)(16.0f * windowMetrics.density));
		locParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		locParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		locParams.setMargins(getProgressMargins().left, getProgressMargins().top, getProgressMargins().right, getProgressMargins().bottom);
		mapContainer.addView(progressIndicator, locParams);
	}
	
	/**
	 * Builds marker options off the main thread in doInBackground, then onPostExecute moves them
	 * into pendingMarkers and adds them to the map on the main thread.
	 */
	private class MarkerBuildTask extends AsyncTask<String, Void, String> {

		/**
		 * The snapshot is copied when the task is constructed on the main thread, so replacing
		 * stationDetails later does not change what a running task builds.
		 */
		private final List<StationDetailsPayload> stations = stationDetails == null ? null : new ArrayList<StationDetailsPayload>(stationDetails);
		private final List<MarkerOptions> built = new ArrayList<MarkerOptions>();

		@Override
		protected String doInBackground(String... params) {
			return buildMarkers(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			pendingMarkers.addAll(built);
			addMarkersToMap(result);
		}

		protected String buildMarkers(String... params) {
			String markerListString = "";
			// Returns before building when the marker map is missing or the snapshot is null or
			// empty.
			if (markersById == null ||  CollectionUtils.isEmpty(stations)) return markerListString;
			for(StationDetailsPayload s: stations) {
				// Null entries are skipped, and so are stations that already have a recorded
				// marker, so repeated queries add only new stations.
				if(s != null && !markersById.containsKey(s.getId())) {
					boolean isSelected = s.getId() == selectedStationId;
					StyledButton pinStyle = (StyledButton)ViewFactory.findLabel(s.getBrandId(), "MapPinStyle");
					
					// Stations whose brand style has no colour list get no marker at all.
					if(pinStyle.getColours() != null) {
						MarkerOptions marker = buildMarkerOptions(s, pinStyle, isSelected);
						built.add(marker);
					}
				}
			}
			return "Executed";
		}
		
		/**
		 * Each marker is added and recorded in markersById only once the map is ready. Each
		 * callback holds its own final reference to its options, so clearing pendingMarkers
		 * straight away does not lose them. The progress bar is removed and onMarkersLoaded
		 * runs even when nothing was added.
		 */
		protected void addMarkersToMap(String result) {
			if(pendingMarkers != null && markersById != null) {
				for(int i = 0; i < pendingMarkers.size(); i++) {
					final MarkerOptions options = pendingMarkers.get(i);
					mapView.getMapAsync(new OnMapReadyCallback() {
						@Override
						public void onMapReady(GoogleMap googleMap) {
							// The key is the id written into the title by buildMarkerOptions,
							// parsed back into an int.
							markersById.put(Integer.parseInt(options.getTitle()), googleMap.addMarker(options));
						}
					});
				}
				pendingMarkers.clear();
			}

			// The indicator comes off even when the list was empty, so it never stays up after a
			// finished pass.
			removeProgressIndicator();
			onMarkersLoaded();
		}
	}
	
	private void removeProgressIndicator() {
		// Checking the parent avoids a removal when the posted attach in showProgressIndicator has
		// not run yet.
		if(progressIndicator != null && progressIndicator.getParent() != null) {
			((ViewGroup) progressIndicator.getParent()).removeView(progressIndicator);
		}
	}

    protected void onStationsLoaded(List<StationDetailsPayload> stationDetails) {
        // An empty list, or one whose first entry is null, skips the marker task but still
        // finishes the pass just as addMarkersToMap would.
        if (stationDetails == null || stationDetails.size() < 1 || stationDetails.get(0) == null) {
            removeProgressIndicator();
            onMarkersLoaded();
        } else {
            startMarkerTask();
        }
    }
	
	private void startMarkerTask() {
		// Cancel any previous marker task
		if (markerTask != null) 
            markerTask.cancel(true);
				
		markerTask = (MarkerBuildTask) new MarkerBuildTask().execute("");
	}
	
	private void markQueryStarted() {
		// Setting cameraSyncing here sends every later camera change to onCameraIdle instead of
		// onCameraPositionChanged.
		stationQueryRunning = true;
		cameraSyncing = true;
		
		// The camera position is captured asynchronously, once the posted Runnable runs and the
		// map is ready, so cameraPosition is not yet updated when this method returns.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				mapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						cameraPosition = googleMap.getCameraPosition();
					}
				});
			}
		});
	}
	
	private StationListRequest createStationRequest() {
        StationListRequest req = new StationListRequest();
        configureStationRequest(req);
        return req;
	}

	/**
	 * Finds a child of the MapView by id, removes it from its parent and returns it, or returns
	 * null when mapView or the child is missing.
	 */
	protected View detachMapView(int viewId) {
        View loading = null;

		if(mapView != null) {
			loading = mapView.findViewById(viewId);
			if(loading != null) {
				((ViewGroup) loading.getParent()).removeView(loading);
			}
		}
		
		return loading;
	}

	protected View styleToolbar() {
        return detachMapView(2);
	}
		
	// ********************************
	// Add Markers to Google Map Object  
	private MarkerOptions buildMarkerOptions(StationDetailsPayload station, StyledButton pinStyle, boolean isSelected) {
		MarkerOptions marker = new MarkerOptions();
		BitmapDescriptor navIcon = getMarkerIcon(station.getBrandId(), pinStyle, isSelected);
		if(navIcon != null) {
            marker.icon(navIcon);
        }
		marker.position(new LatLng(station.getLatitude(), station.getLongitude()));
		marker.title(Integer.toString(station.getId()));
		// Runs on the background thread, so the station is known to showStationCard and
		// deselectStation by the time its marker can be tapped.
		stationsById.put(station.getId(), station);
		return marker;
	}
	
	private void updateMarkerIcon(Marker currentMarker, StationDetailsPayload stationDetails, StyledButton pinStyle, boolean isSelected) {
		// Does nothing when any argument is null or no icon can be made, leaving the marker's
		// current icon in place.
		if(currentMarker != null && stationDetails != null && pinStyle != null) {
			BitmapDescriptor newIcon = getMarkerIcon(stationDetails.getBrandId(), pinStyle, isSelected);
			if(newIcon != null) {
                currentMarker.setIcon(newIcon);
            }
		}
	}
	
	private BitmapDescriptor getMarkerIcon(int brandId, StyledButton pinStyle, boolean isSelected) {
		BitmapDescriptor navIcon = null;
		// For example, brand 7 unselected hashes to "7false".
		String hash = brandId + Boolean.toString(isSelected);
		
		if(iconCache.containsKey(hash)) {
			return iconCache.get(hash);
		} else { // Create Marker Icon
			navIcon = createMarkerIcon(brandId, pinStyle, isSelected);
			// A failed icon is not cached, so the next request for the same brand and state tries
			// to build it again.
			if(navIcon == null) return null;
			iconCache.put(hash, navIcon);
		}
		return iconCache.get(hash);
	}
	
	private BitmapDescriptor createMarkerIcon(int brandId, StyledButton pinStyle, boolean isSelected) {
        Bitmap tintedIcon = null;
        int[] pinIds = getPinDrawableIds(brandId);
        List<StateColor> colours = pinStyle.getColours();
        
        List<Integer> normalStates = new ArrayList<Integer>();
        List<Integer> pressedStates = new ArrayList<Integer>();
        
        // Each StateColor gives one normal and one pressed colour. A selected pin is tinted with
        // the pressed list and a normal pin with the normal list.
        for(StateColor colourState: colours) {
            normalStates.add(colourState.getNormal());
            pressedStates.add(colourState.getPressed());
        }
        
        List<Integer> stateColours = isSelected ? pressedStates : normalStates;
        String cacheState = isSelected ? "selected" : "";
        BitmapDescriptor pinIcon = null;

        try {
            // Fetch bitmap from cache layer
            tintedIcon = ViewFactory.createTintedBitmap(pinIds, stateColours, hostActivity, "pinBitmap" + brandId + cacheState, true);
            pinIcon = BitmapDescriptorFactory.fromBitmap(tintedIcon);
        } catch (IllegalStateException ie) { }
        
        return pinIcon;
	}
	
	/**
	 * Returns the layers in a fixed order: pin, stroke, gradient, then image. Each layer uses the
	 * brand's own drawable when one exists.
	 */
	public int[] getPinDrawableIds(int brandId) {
		int pinId 		= lookupPinDrawable("mappin_", R.drawable.mappin, brandId);
	    int strokeId 	= lookupPinDrawable("mappin_stroke_", R.drawable.mappin_stroke, brandId);
	    int gradientId 	= lookupPinDrawable("mappin_gradient_", R.drawable.mappin_gradient, brandId);
        int imageId     = lookupPinDrawable("mappin_image_", R.drawable.mappin_image, brandId);
	    
	    return new int[] {
	    		pinId,
	    		strokeId,
	    		gradientId,
                imageId
	    };
	}
		
	// Falls back to the default drawable when no brand-specific one exists
	private int lookupPinDrawable(String namespace, int defaultId, int brandId) {
        // Looks up a static field on R.drawable named namespace plus brand id, such as "mappin_7".
        // Any exception, including a missing field, keeps the default id.
        int drawableId = defaultId;
        
        try {
	        Class<R.drawable> pinIds = R.drawable.class;
	        Field brandPinId = pinIds.getField(namespace + brandId);
        	// The field is static, so getInt takes null for the instance.
        	drawableId = brandPinId.getInt(null);
        } catch (Exception ex) { }
        
        return drawableId;
	}
	
	private void removeStaleMarkers(List<StationDetailsPayload> stationDetails) {
		// With a non-empty list, markers whose station is absent are removed; a null or empty list
		// clears every marker.
		if(markersDirty) {
			if (stationDetails != null && stationDetails.size() >= 1) {
				List<Integer> keysToDelete = new ArrayList<Integer>();

				for (Map.Entry<Integer, Marker> entry : markersById.entrySet()) {
					int markerId = entry.getKey();
					Marker oldMarker = entry.getValue();
											
					// Remove stale markers and force station card close
					if(!containsStation(markerId, stationDetails)) { 
						// When the selected station disappears, its selection is cleared and the
						// card slides away before its marker is removed.
						if(selectedStationId == markerId) {
							deselectStation();
							ViewUtils.slideOut(bottomCard, 500, Gravity.BOTTOM);
						}
						
						oldMarker.remove();
						keysToDelete.add(markerId);
					}
				}
				// Keys are removed after the loop because removing from the map while iterating
				// its entry set would throw ConcurrentModificationException.
				for (int i = 0; i < keysToDelete.size(); i++) {
					markersById.remove(keysToDelete.get(i));
				}
				markersDirty = false;
			} else {
				clearMarkers();
			}
		}
	}
	
	private boolean containsStation(int stationToFind, List<StationDetailsPayload> stationDetails) {
		boolean stationFound = false;
		
		// Negative ids are never found, and a null or empty list returns false.
		if(stationDetails != null && stationDetails.size() != 0 && stationToFind >= 0) {
			for(StationDetailsPayload payload : stationDetails) {
				if(stationToFind == payload.getId()) {
					stationFound = true;
					break;
				}
			}
		}
		return stationFound;
	}
	
	/**
	 * Clear all markers from activity.
	 */
	protected void clearMarkers() {
		// Runs first so the selected marker's pin is reset and the card slides out while that
		// marker is still recorded.
		selectStation("-1"); // Reset Selected state
		List<Integer> keysToDelete = new ArrayList<Integer>();
		
		for(Map.Entry<Integer, Marker> entry: markersById.entrySet()) {
			int markerId = entry.getKey();
			Marker currentMarker = entry.getValue();
			currentMarker.remove();
			keysToDelete.add(markerId);
		}
		
		for (int i = 0; i < keysToDelete.size(); i++) {
			markersById.remove(keysToDelete.get(i));
		}
		
		markersDirty = false;
		// A new list replaces pendingMarkers, so nothing queued earlier is added later.
		pendingMarkers = new ArrayList<MarkerOptions>();
	}
	
	protected void hideMapControls() {
		// Posted and run once the map is ready, so it can be called before the map finishes
		// loading.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (mapView != null) {
					mapView.getMapAsync(new OnMapReadyCallback() {
						@Override
						public void onMapReady(GoogleMap googleMap) {
							googleMap.getUiSettings().setCompassEnabled(false);
							googleMap.getUiSettings().setMapToolbarEnabled(false);
							googleMap.getUiSettings().setMyLocationButtonEnabled(false);
						}
					});
				}
			}
		});
	}
	
	// ************************
	// Station Query Callbacks
	@Override
	public void onSuccess(int requestId, BaseResponse<? extends BasePayload> response) {
		super.onSuccess(requestId, response);
		// Only responses with id 123423421 are handled here; others go only to the superclass.
		if(requestId == 123423421) {
			stationListResponse = (StationListPayload)response.getPayload();				
			// setRowLines runs before showStationList, so row data is ready before the card can
			// bind it.
			stationListResponse.setRowLines();
            showStationList();
		}
	}

    protected void showStationList() {
        stationQueryRunning = false;

        // Stale markers are removed using the new list before stationDetails is replaced, and
        // existing markers are kept so the marker task adds only new stations.
        removeStaleMarkers(stationListResponse.getStations());
        stationDetails = stationListResponse.getStations();

        // Load markers on map
        onStationsLoaded(stationDetails);
        loadFeatureImages();
    }
	
	@Override
	public void onFailure(int requestId, BaseResponse<? extends BasePayload> response) {
		super.onFailure(requestId, response);
		if(requestId == 123423421) {
			// The server message is shown only for responses with id 123423421.
			DialogUtils.showMessage(hostActivity, response.getMessage(), 1);
		}
	}
	
	@Override
	public void onInvalidRequestHash(int requestId, BaseResponse<? extends BasePayload> response, BaseQuery<? extends BasePayload, ? extends BaseRequest> query) {
		super.onInvalidRequestHash(requestId, response, query);
	}
	
	// *********************************************************
	// Set up callbacks and accept selected station details.	  
	@Override
	public boolean onMarkerClick(Marker currentMarker) {
		// The result is true only when canSelectMarkers() passes and the marker carries a non-empty
		// string. An id that fails to parse is logged and still counts as handled.
		boolean handled = false;
		
		if(canSelectMarkers()) {
			if(!StringUtils.isEmpty(currentMarker.getTitle())) {
				handled = true;
				try {
					// Returning true consumes the tap, so the map skips its default camera move
					// and info window for this marker.
					selectStation(currentMarker.getTitle());
					analyticsTracker.trackEvent("Interaction", "Go To ", "Map Card");
				} catch (NumberFormatException ex) {
					Logger.logError("TAG", "Invalid station id");
				}
			}
		}
		
		return handled;
	}
	
	private void selectStation(String id) {
		// The previous station's pin is reset before the new id is stored, because deselectStation
		// reads selectedStationId.
		deselectStation();
		
		// For example, "42" selects station 42 and slides the card in, while "-1" only slides it
		// out. A non-numeric id throws NumberFormatException, which onMarkerClick catches.
		selectedStationId = Integer.parseInt(id);
		if(selectedStationId > -1) {
			showStationCard(selectedStationId);
			ViewUtils.slideIn(bottomCard, 500, Gravity.BOTTOM);
		} else {
			ViewUtils.slideOut(bottomCard, 500, Gravity.BOTTOM);
		}
	}
	
	private void showStationCard(int selectedStationId) {
		Marker marker = markersById.get(selectedStationId);
		StationDetailsPayload stationDetails = stationsById.get(selectedStationId);
		// The brand style is looked up only when the brand changes, so tapping stations of the
		// same brand reuses pinStyle.
		if(pinBrandId != stationDetails.getBrandId()) {
			pinBrandId = stationDetails.getBrandId();
			pinStyle = (StyledButton)ViewFactory.findLabel(pinBrandId, "MapPinStyle");
		}
		
		// Can disable pin changes by setting pinStyle = null;
		bottomCard.bind(stationListResponse, stationDetails, false, this);
		updateMarkerIcon(marker, stationDetails, pinStyle, true);
		invalidateOptionsMenu();
		
		// Disable when marker clicked
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// Zoom controls are hidden while a station is selected; deselectStation turns them
				// back on.
				googleMap.getUiSettings().setZoomControlsEnabled(false);
			}
		});
	}
	
	private void deselectStation() {
		// Resets the pin to the normal tint and turns zoom controls back on only when a station
		// was selected. The menu is refreshed either way.
		if(selectedStationId > -1) {
			Marker marker = markersById.get(selectedStationId);
			StationDetailsPayload stationDetails = stationsById.get(selectedStationId);
		
			StyledButton pinStyleNormal = (StyledButton)ViewFactory.findLabel(stationDetails.getBrandId(), "MapPinStyle");
			if(marker != null) {
				updateMarkerIcon(marker, stationDetails, pinStyleNormal, false);
			}
			
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					googleMap.getUiSettings().setZoomControlsEnabled(true);
				}
			});
		}
		invalidateOptionsMenu();
	}
	
	@Override
	public void onMapClick(LatLng position) {
		// Clear current station
		selectStation("-1");
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Until markQueryStarted sets cameraSyncing on the first station query, camera changes go
		// to onCameraPositionChanged. After that they go to onCameraIdle.
		if(!this.cameraSyncing) {
			onInitialCameraMove(cameraPosition);
		} else {
			onLaterCameraMove(cameraPosition);
		}
	}
	
	@Override
	protected int getMenuResId() {
		return R.menu.map_screen_menu;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

		MenuItem streetView = menu.findItem(R.id.menu_streetview);
		// The street view item shows only while a station is selected.
		streetView.setVisible(selectedStationId > -1);
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		if (itemId == R.id.menu_streetview) {
            ActivityNavigator navigator = new ActivityNavigator(this);

            // Returns false without calling super when the station map does not exist.
            if(stationsById == null) return false;

            // Default to last selected station
            StationDetailsPayload details = stationsById.get(selectedStationId);
			if(details != null) {
				navigator.openStreetView(details.getLatitude(), details.getLongitude());
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void onInitialCameraMove(CameraPosition cameraPosition) {
		onCameraPositionChanged(cameraPosition);
		
	}
	
	private void onLaterCameraMove(CameraPosition cameraPosition) {
        onCameraIdle(cameraPosition);
	}
	
	@Override
	public String getStyleId() {
		return "MapScreen";
	}
	
	/**
	 * Padding is 75 dp scaled by displayMetrics.density, for example 225 px at density 3.0; the
	 * animation waits for the posted Runnable and the ready map.
	 */
	protected void animateToBounds(final LatLngBounds bounds) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				mapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(displayMetrics.density * 75.0f)));
					}
				});
			}
		});
	}
	
	protected void drawPolyline(final PolylineOptions polyline) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				mapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						// Polylines are not tracked here, so clearMarkers and removeStaleMarkers
						// leave them on the map.
						googleMap.addPolyline(polyline);
					}
				});
			}
		});
	}
	
	protected void addMarkerAt(final int resId, final double latitude, final double longitude) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				mapView.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						// Markers added here are not recorded in markersById, so
						// removeStaleMarkers and clearMarkers do not remove them.
						MarkerOptions marker = new MarkerOptions();
						// The icon bitmap is loaded from the app image cache by resource id.
						Bitmap icon = app.getImageCache().loadBitmap(resId, StationMapActivity.this);
						marker.icon(BitmapDescriptorFactory.fromBitmap(icon));
				    	marker.position(new LatLng(latitude, longitude));
				    	googleMap.addMarker(marker);
					}
				});
			}
		});
	}
	
	@Override
	protected boolean usesScreenLayout() {
		return false;
	}
	
	protected void reloadStations() {
		clearMarkers();
		refreshStations();
	}
	
	@Override
    public void onBackPressed() {
        // While the card is visible, back closes the selection instead of leaving the screen.
        if(bottomCard.getVisibility() == View.VISIBLE) {
            selectStation("-1");
        } else {
            try {
                // An IllegalStateException from the default back handling is caught and ignored,
                // so the activity stays open.
                super.onBackPressed();
            } catch (IllegalStateException ex) { }
        }
    }
	
	@Override
	public void onImageLoaded(String hash, Bitmap b, boolean loadedFromCache) {
		// Only the image for the current featureImageUrl is applied and cached; results for
		// earlier URLs are ignored.
		if (hash.equalsIgnoreCase(featureImageUrl)) {
			setAmenityBitmap(b);
			getImageCache().cacheBitmap(b, hash, false, this, false);
		}
	}

	@Override
	public void onImageFailed(String hash) {
		if (hash.equalsIgnoreCase(featureImageUrl)) {
			// Passes null, which setAmenityBitmap applies only if BitmapScaler.isValidBitmap
			// accepts it.
			setAmenityBitmap(null);
		}
	}
	
	protected void loadFeatureImages() {
		if (stationListResponse != null) {
			loadFeatureImage(stationListResponse.getImageFeatureGroup());
		}
	}

	@Override
	public void onRetry() { }
	
	protected void loadFeatureImage(final ImageFeatureGroup featureGroup) {
		// Returns without loading when the group or its map is null or empty, leaving
		// featureImageUrl unchanged.
		if (featureGroup == null || featureGroup.getFeatureGroupMap() == null ||
                featureGroup.getFeatureGroupMap().size() < 1) {
            return;
        }
		
		getHandler().post(new Runnable() {
            @Override
            public void run() {
            	int featureHeight = ViewFactory.dpToPixels(featureGroup.getImageHeight());
            	// The URL is the configured image base followed by the group's image path. It is
            	// stored before the build so onImageLoaded and onImageFailed can match results
            	// against it.
            	featureImageUrl = app.getConfig().getImageBaseUrl() + featureGroup.getFeatureGroupImage();
            	// The image height is converted from dp to pixels, and this activity is the
            	// listener, so the result arrives in onImageLoaded or onImageFailed.
            	new WebImageView.ImageViewBuilder(hostActivity, featureImageUrl).setListener(StationMapActivity.this).setHeight(featureHeight).build();
            } 
        });
	}

	protected void setAmenityBitmap(Bitmap b) {
		// Applied only when a response exists, the bitmap passes BitmapScaler.isValidBitmap, and the
		// response has amenity images.
		if (stationListResponse != null && BitmapScaler.isValidBitmap(b) && stationListResponse.hasAmenityImages()) {
			stationListResponse.setAmenityIcons(b, this);
		}
	}
}
