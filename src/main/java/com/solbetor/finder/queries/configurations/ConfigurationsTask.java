/*
 * Fetches the app's configurations as an InitQuery. It adds several things to the inherited init
 * request: a flag to include configurations, a flag to include slides when either slide cache is
 * empty, the stored language code and a list of configuration types. When a ConfigurationsResponse
 * with a payload arrives, deliver caches it on a minimum-priority background thread, starts a
 * slides query if slide styles came back, and only then passes the response to InitQuery's
 * deliver. Any other response goes straight to the listener.
 */
package com.solbetor.finder.queries.configurations;

import android.content.Context;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.requests.InitRequest;
import com.solbetor.finder.entities.queries.requests.SlidesHomeRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.wrappers.ConfigurationsResponse;
import com.solbetor.finder.entities.styledviewdata.MobileAppConfiguration;
import com.solbetor.finder.entities.styledviewdata.MobileAppConfigurations;
import com.solbetor.finder.queries.InitQuery;
import com.solbetor.finder.slides.SlidesByScheduleIdsQuery;
import com.solbetor.finder.util.CollectionUtils;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.storage.PreferenceStore;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationsTask extends InitQuery {

	public ConfigurationsTask(Context context, ResponseListener listener) {
		super(context, listener);
	}

	/**
	 * Both the plain request and the home request come from buildInitRequest, so either path
	 * carries the same configuration flags.
	 */
	@Override
	protected BaseRequest createRequest() {
		return buildInitRequest();
	}

	@Override
	protected SlidesHomeRequest buildHomeRequest() {
		return buildInitRequest();
	}

	@Override
	protected InitRequest buildInitRequest() {
		InitRequest request = super.buildInitRequest();

		request.getAppConfigCacheVersions().setIncludeConfigurations(true);
		request.getAppConfigCacheVersions().setIncludeSlides(shouldIncludeSlides());

		Preferences prefs = new Preferences(app);
		request.setLanguageCode(prefs.getLanguageCode());

		// Type 1 is requested only when the cached strings version is above zero, and type 2 is
		// always requested. For example, a strings version of 0 gives [2], and a version of 4
		// gives [1, 2].
		ArrayList<Integer> configurationTypes = new ArrayList<>();
		if (request.getAppConfigCacheVersions().getStrings() > 0) {
			configurationTypes.add(1);
		}
		configurationTypes.add(2);
		request.getAppConfigCacheVersions().setConfigurationTypesList(configurationTypes);

		return request;
	}

	@Override
	protected String getEndpoint(Context ctx) {
		return "/Services/MobileApp/Configurations/GetAll";
	}

	@Override
	protected int getOperationId() {
		return 10123;
	}

	@Override
	protected Type getResponseType() {
		return new TypeToken<ConfigurationsResponse>() {
		}.getType();
	}

	@Override
	protected String getQueryName() {
		return getClass().getSimpleName();
	}

	@Override
	protected String getDateOfBirthString() {
		return "";
	}

	@Override
	public void deliver(final BaseResponse response) {
		// A null response, a null payload or a different response class skips caching and
		// InitQuery's deliver. It reaches the listener's onSuccess with 10123, the same id that
		// getOperationId returns, even when the response itself is null.
		if (response == null || response.getPayload() == null || !(response instanceof ConfigurationsResponse)) {
			callback.onSuccess(10123, response);
			return;
		}

		// Store the configurations off the calling thread, then hand the response on
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				MobileAppConfigurations configurations = ((ConfigurationsResponse) response).getPayload();
				appConfigCache.cacheConfigurations(configurations, -1);

				if (!CollectionUtils.isEmpty(configurations.getSlideStyles())) {
					// Only the first slide style's version is read, and the cast assumes the list
					// holds MobileAppConfiguration items.
					int configVersion = ((MobileAppConfiguration) configurations.getSlideStyles().get(0)).getVersion();
					requestSlides(configVersion, configurations.getSlideTemplateIds());
				}

				// Runs after caching and on the background thread, so the listener is called from
				// that thread once the configurations are stored.
				ConfigurationsTask.super.deliver(response);
			}
		});
		// Priority 1 is Thread.MIN_PRIORITY.
		thread.setPriority(1);
		thread.start();
	}

	/**
	 * Asks for the slides of the given schedules; the answer goes to this task's listener. The
	 * style version is not sent: the query sends the cached slide style versions itself.
	 */
	private void requestSlides(int styleVersion, List<Integer> scheduleIds) {
		SlidesByScheduleIdsQuery query = new SlidesByScheduleIdsQuery(context, callback);
		query.setScheduleIds(scheduleIds);
		query.start();
	}

	@Override
	protected boolean shouldClearRequestToken() {
		return false;
	}

	private boolean shouldIncludeSlides() {
		PreferenceStore preferences = GBApplication.getInstance().getPreferences();
		Preferences prefs = new Preferences(context);
		// True if either the cached app setting or the cached slides string is empty, so losing
		// either cache makes the next request ask for slides again.
		return StringUtils.isEmpty(AppSettings.getCachedValue(preferences, -1)) || StringUtils.isEmpty(prefs.getCachedSlides());
	}

	@Override
	public boolean isRequestIncomplete() {
		return false;
	}

	@Override
	protected int getLocationMaxAge() {
		return 0;
	}
}
