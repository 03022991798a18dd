/*
 * The constructor builds four text views from the "StationCard" style with ".Name", ".Address",
 * ".Distance" and ".Favorite" and the model's theme. bind stores the station and sets compact
 * visibility. setDistance only stores a value. refresh writes all texts from the stored station,
 * the stored distance and FavoritesManager. A click on the favourite view toggles the stored
 * station and refreshes, so bind must come before the toggle is used.
 */
package com.solbetor.finder.ui.rows;

import android.view.View;

import com.solbetor.finder.entities.queries.responses.payloads.StationDetailsPayload;
import com.solbetor.finder.entities.queries.responses.payloads.StationListPayload;
import com.solbetor.finder.helpers.FavoritesManager;
import com.solbetor.finder.map.StationCardModel;
import com.solbetor.finder.screens.maps.StationMapActivity;
import com.solbetor.finder.ui.HorizontalLayout;
import com.solbetor.finder.ui.StandardTextView;
import com.solbetor.finder.util.ViewFactory;

/**
 * The card at the bottom of a map showing the selected station: its name, its address and its
 * distance, and a toggle that adds it to the favourites or removes it.
 */
public class StationCardView extends HorizontalLayout {

	/**
	 * Added in this order, so they stack top to bottom as name, address, distance and favourite.
	 */
	private final StandardTextView nameView;
	private final StandardTextView addressView;
	private final StandardTextView distanceView;
	private final StandardTextView favoriteView;

	/**
	 * Null until bind; refresh does nothing while it is null.
	 */
	private StationDetailsPayload station;
	/**
	 * 0 until setDistance is called.
	 */
	private double distance;

	/**
	 * The listener may be null; when given it receives clicks on the card.
	 */
	public StationCardView(StationCardModel model, View.OnClickListener listener, StationMapActivity activity) {
		super("StationCard", model.getThemeId(), activity);
		setOrientation(VERTICAL);
		// 10 dp converted to pixels for the screen density, used on all four sides.
		int padding = ViewFactory.dpToPixels(10.0);
		setPadding(padding, padding, padding, padding);

		// Created with empty text; refresh fills them in.
		nameView = ViewFactory.createTextView("", ".Name", model.getThemeId(), this, activity);
		addressView = ViewFactory.createTextView("", ".Address", model.getThemeId(), this, activity);
		distanceView = ViewFactory.createTextView("", ".Distance", model.getThemeId(), this, activity);
		favoriteView = ViewFactory.createTextView("", ".Favorite", model.getThemeId(), this, activity);
		favoriteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleFavorite();
			}
		});

		if (listener != null) {
			// Clicks on the rest of the card go to listener; the favourite view has its own
			// listener, which handles its clicks.
			setOnClickListener(listener);
		}
	}

	/**
	 * The distance shown on the card; refresh shows it.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Shows the station; compact shows its name only.
	 */
	public void bind(StationListPayload stationList, StationDetailsPayload station, boolean compact, StationMapActivity activity) {
		this.station = station;
		// GONE frees the space of the hidden views, so a compact card is only as tall as the name
		// and favourite rows.
		addressView.setVisibility(compact ? GONE : VISIBLE);
		distanceView.setVisibility(compact ? GONE : VISIBLE);
		refresh();
	}

	/**
	 * Shows the bound station again, with the distance last set.
	 */
	public void refresh() {
		if (station == null) {
			return;
		}
		nameView.setDefaultText(station.getName());
		addressView.setDefaultText(station.getAddress());
		// The distance is stored as a number and turned into text only here, so a setDistance
		// takes effect on the next refresh.
		distanceView.setDefaultText(ViewFactory.formatDecimal(distance, 1, false));
		// The label is chosen from the current favourite state, so it names what the next click
		// will do.
		favoriteView.setDefaultText(ViewFactory.getFormattedString(FavoritesManager.isFavorite(station.getId(), getContext())
				? "StationCard.Label.RemoveFavorite" : "StationCard.Label.AddFavorite"));
	}

	/**
	 * Adds the shown station to the favourites, or removes it when it is one; either change is
	 * sent to the server.
	 */
	private void toggleFavorite() {
		// The state is read again on each click, so two clicks add the station and then remove it.
		if (FavoritesManager.isFavorite(station.getId(), getContext())) {
			FavoritesManager.removeFavorite(station.getId(), true, getContext());
		} else {
			FavoritesManager.addFavorite(station.getId(), true, station.getName(), getContext());
		}
		// Updates the label to the new state.
		refresh();
	}
}
