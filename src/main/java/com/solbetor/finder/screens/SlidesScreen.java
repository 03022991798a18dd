/*
 * Shows the slides the server has for the "screen_id" extra, under the title extra. The extras
 * bundle is handed whole to a HomeSlidesFragment, which is placed in the scroll view after that
 * view gets a fixed id.
 */
package com.solbetor.finder.screens;

import android.os.Bundle;

import com.MickeyMart.finder.R;
import com.solbetor.finder.fragments.HomeSlidesFragment;

/**
 * A screen of slides, under the title it is opened with: those the server has for its
 * "screen_id" extra, drawn as the home draws its slides.
 */
public class SlidesScreen extends StandardActivity {

	@Override
	protected void buildContent(Bundle bundle) {
		setTitle(bundle.getString("title"));
		// The fixed id is the fragment container, so the fragment manager can find a restored
		// fragment there.
		scrollView.setId(R.id.top_layout_id);
		// A fragment restored from saved state already sits in the container.
		if (getSupportFragmentManager().findFragmentById(R.id.top_layout_id) == null) {
			HomeSlidesFragment slides = new HomeSlidesFragment();
			// The fragment receives the whole extras bundle, so it sees "screen_id" as the screen
			// got it.
			slides.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.top_layout_id, slides).commit();
		}
	}
}
