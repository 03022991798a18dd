/*
 * Drives app start-up initialisation for an activity and reports the outcome through InitListener
 * as ready or error. start calls tryProceed straight away when the stored init is stale. Otherwise
 * it first replays the raw init response saved in preferences, as if query 25 had succeeded.
 * tryProceed skips the network when the main screen is already running, the cache has not expired
 * and no reinit is forced; otherwise it sends an InitQuery plus a ConfigurationsTask. A successful
 * init response is written to the application, the configuration cache, the preferences and the
 * payload lists. It may raise a blocking action dialog, and its raw text is saved for the next
 * start.
 */
package com.solbetor.finder.startup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solbetor.finder.ActivityNavigator;
import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.filters.DetectionFilters;
import com.solbetor.finder.entities.filters.FeatureFilter;
import com.solbetor.finder.entities.queries.requests.BaseRequest;
import com.solbetor.finder.entities.queries.responses.BaseResponse;
import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;
import com.solbetor.finder.entities.queries.responses.payloads.InitPayload;
import com.solbetor.finder.entities.queries.responses.payloads.RetrieveStringsPayload;
import com.solbetor.finder.entities.queries.responses.wrappers.InitResponse;
import com.solbetor.finder.entities.queries.responses.wrappers.RetrieveStringsResponse;
import com.solbetor.finder.entities.slides.Slides;
import com.solbetor.finder.entities.unsorted.Beacons;
import com.solbetor.finder.entities.unsorted.Brand;
import com.solbetor.finder.entities.unsorted.SocialMedia;
import com.solbetor.finder.models.map.events.EmptyHolderTwo;
import com.solbetor.finder.models.map.events.SlidesHolder;
import com.solbetor.finder.callbacks.ScreenActionHandler;
import com.solbetor.finder.ui.DialogFactory;
import com.solbetor.finder.ui.DialogUtils;
import com.solbetor.finder.listeners.ResponseListener;
import com.solbetor.finder.queries.BaseQuery;
import com.solbetor.finder.queries.InitQuery;
import com.solbetor.finder.queries.configurations.ConfigurationsTask;
import com.solbetor.finder.queries.configurations.RetrieveStringsTask;
import com.solbetor.finder.loyalty.LoyaltyAccountDetailsCall;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.screens.home.MainScreen;
import com.solbetor.finder.util.IdentityUtils;
import com.solbetor.finder.util.KeyNormalizer;
import com.solbetor.finder.util.Logger;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.session.AccountSession;
import com.solbetor.finder.util.cache.CacheKeys;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import java.io.StringReader;
import java.util.Calendar;
import java.util.List;

public class InitPresenter implements ResponseListener
{
	private final StandardActivity activity;
	private final InitListener listener;
	private GBApplication application;
	private Preferences prefs;
	private ConfigCacheWriter cacheWriter;
	/**
	 * Copied from MainScreen.isRunning when state is restored. It decides whether the network init
	 * can be skipped and which language code the query sends.
	 */
	private boolean mainScreenShown = false;
	/**
	 * Set when tryProceed reports ready without querying; finishInit then does nothing for a later
	 * init response.
	 */
	private boolean initPending = false;
	/**
	 * Read from the saved state under "forced_reinit". When true, it forces staleness and keeps
	 * the bad token count.
	 */
	private boolean forcedReinit = false;
	private boolean initInProgress = false;
	private MaterialDialog dialog;
	private InitQuery initQuery;
	private InitResponse initResponse;

	/**
	 * Counts the ConfigurationsTask starts made by retryInit; onFailure uses it to limit retries.
	 */
	private int initAttempts = 0;

	public InitPresenter(InitListener listener, Bundle savedInstanceState, StandardActivity activity)
	{
		this.listener = listener;

		this.activity = activity;

		restoreState(savedInstanceState);
	}

	protected void restoreState(Bundle savedInstanceState)
	{
		application = GBApplication.getInstance();
		prefs = new Preferences(activity);
		cacheWriter = new ConfigCacheWriter();
		mainScreenShown = MainScreen.isRunning;
		forcedReinit = (savedInstanceState != null && savedInstanceState.getBoolean("forced_reinit"));
		prefs.setStartMessages((savedInstanceState != null && savedInstanceState.getBoolean("start messages")));
		// Clears the flow manager's exit flag so a previous run's exit request does not stop
		// finishInit.
		application.getFlowManager().initHandled = false;
		application.getFlowManager().exitRequested = false;
		resetBadTokenCount();
	}

	private void resetBadTokenCount()
	{
		// Writing -1 only on a normal start keeps the count across a forced reinit.
		if (!forcedReinit)
		{
			application.getConfig().setValue("BadTokenNumber", -1);
		}
	}

	public void start()
	{
		Log.d("Idle", "Initialization started");
		initInProgress = true;

		// A stale cache goes through tryProceed. Otherwise the saved raw response is replayed.
		if (isInitStale())
		{
			onInitSuccess();
		}
		else
		{
			requestInit();
		}
	}

	private void onInitSuccess()
	{
		tryProceed();

		// Posted after tryProceed, which by then may have reported ready or started the queries.
		EventBus.getDefault().post(new EmptyHolderTwo());
	}

	private void requestInit()
	{
		// The saved text is parsed and passed to onSuccess under code 25, so it follows the same
		// path as a live init response. Because onSuccess runs inside the try, an exception while
		// parsing or while handling the response falls back to onInitSuccess.
		String initRaw = prefs.getRawInitResponse();

		Gson gson = BaseQuery.createGson();

		StringReader reader = new StringReader(initRaw);

		try
		{
			InitResponse response = (InitResponse) gson.fromJson(reader, new TypeToken<InitResponse>()
			{
			}.getType());

			onSuccess(25, response);
		}
		catch (Exception e1)
		{
			onInitSuccess();
		}
	}

	private boolean isCacheExpired()
	{
		// Expiry is off when cacheExpiryMillis is 0 or less, which clearCacheTimestamp forces by
		// writing -1. Example: an expiry of 60000 with the last init 90000 ms ago counts as
		// expired.
		return application.getFlowManager().cacheExpiryMillis > 0
				&& Calendar.getInstance().getTimeInMillis() - application.getConfig().getLastInitTime() > application.getFlowManager().cacheExpiryMillis;
	}

	private void clearCacheTimestamp()
	{
		application.getFlowManager().cacheExpiryMillis = -1;
	}

	private void requestLocationUpdates()
	{
		if (CacheKeys.shouldStart(prefs))
		{
			CacheKeys.start(activity, prefs);
		}
	}

	private void stopLocationUpdates()
	{
		CacheKeys.stop(prefs);
	}

	private void saveRegion(String region)
	{
		prefs.setImageCacheKeyPrefix(region);
	}

	private void handleAction()
	{
		// The action string is parsed as a double and truncated to int, so "1.0" and "1" both give
		// 1.
		if (isBlockingAction((int) Double.parseDouble(initResponse.getPayload().getAction()),
				initResponse.getPayload().getActionMessage()))
		{
			showActionDialog();
		}
	}

	/**
	 * Runs from the action dialog's callbacks. It does the session and ready steps that finishInit
	 * leaves out when isActionFinal is true.
	 */
	private void onActionHandled(int action)
	{
		handleStartAction(action);

		enableSession();

		application.getConfig().applyTo(activity);

		listener.onInitReady();
	}

	public void tryProceed()
	{
		// Ready is reported at once when the main screen is up, the cache has not expired and no
		// reinit is forced. initPending then stops a later init response from reporting again.
		if (mainScreenShown && !isCacheExpired() && !forcedReinit)
		{
			listener.onInitReady();
			initPending = true;
		}
		else if (!activity.isConnected())
		{
			listener.onInitError();
		}
		else
		{
			resetLocation();

			showDiscountPopup();

			sendInitQuery();
		}

		// Cleared on every branch, so isCacheExpired stays false until something sets the expiry
		// again.
		clearCacheTimestamp();
	}

	private void showDiscountPopup()
	{
		// The loyalty details call starts only when online and the account reports a discount.
		if (activity.isConnected() && GBApplication.getInstance().getConfig().getLoyaltyAccount() != null
				&& GBApplication.getInstance().getConfig().getLoyaltyAccount().isHasDiscount())
		{
			new LoyaltyAccountDetailsCall(activity, activity).start();
		}
	}

	public void cancel()
	{
		// Only cancels a query created by sendInitQuery, but the in-progress flag is cleared
		// either way.
		if (initInProgress && initQuery != null)
		{
			initQuery.cancel();
			Logger.logError(getClass().getSimpleName(), "Init Cancelled");
		}
		initInProgress = false;
	}

	private void sendInitQuery()
	{
		Log.d("Idle", "Init query started");

		activity.getScreenController().showProgress();

		initQuery = new InitQuery(activity, this);

		// The language has to be set after the query exists and before start sends it.
		setRequestBody();

		initQuery.start();

		// This also counts as the first ConfigurationsTask attempt, so initAttempts becomes 1.
		retryInit();
	}

	private void retryInit()
	{
		// With the retry limit in onFailure, a first send allows at most two runs: attempt 1 fails
		// and the retry makes it 2, then a second failure stops. The count is never reset, so
		// later sends get no retry.
		initAttempts++;
		new ConfigurationsTask(activity.getGbApplication(), this).start();
	}

	private void setRequestBody()
	{
		if (mainScreenShown)
		{
			// With the main screen running, the user's saved language is sent; otherwise the
			// device default from IdentityUtils is sent.
			initQuery.setLanguageCode(new Preferences(application).getLanguageCode());
		}
		else
		{
			initQuery.setLanguageCode(IdentityUtils.getDefaultLanguage());
		}
	}

	private void showActionDialog()
	{
		String actionMessage = initResponse.getPayload().getActionMessage();
		final boolean actionAppStoreLinkEnabled = initResponse.getPayload().isActionAppStoreLinkEnabled();
		final int action = (int) Double.parseDouble(initResponse.getPayload().getAction());

		// Buttons are built only for action 1 or when an app store link is enabled. Otherwise the
		// message is shown alone, and finishInit reports ready, since isActionFinal is false.
		if (actionAppStoreLinkEnabled || action == 1)
		{
			presentActionDialog(action, actionMessage, actionAppStoreLinkEnabled);
		}
		else
		{
			DialogUtils.showErrorMessage(activity, actionMessage, 1);
		}
	}

	private void presentActionDialog(final int action, String actionMessage, final boolean actionAppStoreLinkEnabled)
	{
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity).content(actionMessage);

		// The dialog is built and shown through the activity's handler, even when this is reached
		// from a query callback.
		activity.getHandler().post(new Runnable() {

			@Override
			public void run()
			{

				if (actionAppStoreLinkEnabled)
				{
					String positiveButtonText = DialogFactory.getPositiveButtonText("InitPopup");

					builder.positiveText(positiveButtonText);
					builder.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							// With action 1, the positive button runs screen action 20 and then
							// exits. Otherwise init is completed first and then action 20 runs.
							if (action == 1)
							{
								new ScreenActionHandler(activity).onActionClicked(20, null);
								closeApp();
							}
							else
							{
								onActionHandled(action);

								new ScreenActionHandler(activity).onActionClicked(20, null);
							}
						}
					});
				}

				if (action == 0)
				{
					String negativeButtonText = KeyNormalizer.normalize("Global.Label.Continue");
					builder.negativeText(negativeButtonText);
					builder.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							dialog.dismiss();
							onActionHandled(action);
						}
					});
				}
				else if (action == 1)
				{
					String negativeButtonText = KeyNormalizer.normalize("Global.Global.Exit");
					builder.negativeText(negativeButtonText);
					builder.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							dialog.dismiss();
							closeApp();
						}
					});
				}

				// Cancelling behaves like the negative button: exit for action 1, otherwise
				// complete init.
				builder.cancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
						if (action == 1)
						{
							closeApp();
						}
						else
						{
							onActionHandled(action);
						}
					}
				});

				// Kept so isDialogShowing can report on it.
				dialog = builder.show();
			}
		});
	}

	private void closeApp()
	{
		ActivityNavigator.exitApp();
	}

	private void handleStartAction(int intAction)
	{
		// 0 does nothing; 1 sets the exit flag and finishes the activity; any other value shows
		// the initial screen error message.
		switch (intAction)
		{
			case 0:
				break;
			case 1:
				application.getFlowManager().exitRequested = true;
				activity.finish();
				break;
			default:
				DialogUtils.showErrorMessage(activity, "initscreen|intial_screen_error", application.getConfig().getMessageDuration());
		}
	}

	private boolean isBlockingAction(int intAction, String actionMessage)
	{
		// Example: action 0 with a non-empty message gives true, action 0 with an empty message
		// gives false, action 1 always gives true, and action 2 gives false.
		return (
				intAction == 0 && !StringUtils.isEmpty(actionMessage)
		) || intAction == 1;
	}

	private boolean isActionFinal()
	{
		// True means readiness is left to the dialog callbacks through onActionHandled, not to
		// finishInit.
		int intAction = (int) Double.parseDouble(initResponse.getPayload().getAction());

		if (intAction == 1)
		{
			return true;
		}
		else if (intAction == 0)
		{
			return initResponse.getPayload().isActionAppStoreLinkEnabled();
		}

		return false;
	}

	private void applyBeaconFilters()
	{
		Beacons beacons = initResponse.getPayload().getBeacons();

		if (beacons != null)
		{
			DetectionFilters filters = beacons.getDetectionFilters();

			if (filters != null)
			{
				prefs.setBeaconUuids(filters.getUuids());
				prefs.setBeaconMajors(filters.getMajors());
			}
		}
	}

	private void resetLocation()
	{
		prefs.setLocationRadius(-1.0f);
		prefs.setLocationEnabled(false);
	}

	// Query codes: 25 init, 10123 configurations, 126721 strings
	@Override
	public void onSuccess(int queryCode, BaseResponse<? extends BasePayload> response)
	{
		// Every response goes to the activity before the code is handled here, and the default
		// branch passes unknown codes to it again.
		activity.onSuccess(queryCode, response);
		switch (queryCode)
		{
			case 25:
				handleInitResponse((InitResponse) response);
				break;
			case 10123:
				break;
			case 126721:
				handleStrings((RetrieveStringsResponse) response);
				break;
			default:
				activity.onSuccess(queryCode, response);
				break;
		}
	}

	@Override
	public void onFailure(int queryCode, BaseResponse<? extends BasePayload> response)
	{
		// An init or strings failure turns location off and reports an error. A configurations
		// failure may retry, and other codes go to the activity.
		switch (queryCode)
		{
			case 25:
			case 126721:
				disableLocation();
				listener.onInitError();
				initInProgress = false;
				break;
			case 10123:
				if (initAttempts < 2)
				{
					retryInit();
				}
				break;
			default:
				activity.onFailure(queryCode, response);
				break;
		}
	}

	@Override
	public void onInvalidRequestHash(
			int queryCode,
			BaseResponse<? extends BasePayload> response,
			BaseQuery<? extends BasePayload, ? extends BaseRequest> query
	)
	{
		switch (queryCode)
		{
			case 25:
			case 126721:
				activity.onInvalidRequestHash(queryCode, response, query);
				initInProgress = false;
				break;
			case 10123:
				break;
			default:
				activity.onInvalidRequestHash(queryCode, response, query);
				break;
		}
	}

	private void handleInitResponse(InitResponse response)
	{
		initResponse = response;

		// With a null payload, slides and language are skipped. When finishInit reaches
		// tryApplyInitResponse, applying the response throws there and becomes onInitError.
		if (initResponse.getPayload() != null)
		{
			EventBus.getDefault().post(new SlidesHolder(initResponse.getPayload().getSlides()));
			saveSlides(initResponse.getPayload().getSlides());

			String appliedLanguageCode = initResponse.getPayload().getAppliedLanguageCode();

			// A changed language resets the translation version to 0. applyInitResponse then skips
			// the strings refresh and only records the server version.
			if (!appliedLanguageCode.equals(prefs.getLanguageCode()))
			{
				prefs.setLanguageCode(appliedLanguageCode);
				prefs.setTranslationVersion(0);
			}
		}

		finishInit();

		saveRawResponse(response);

		initInProgress = false;
	}

	private void handleStrings(RetrieveStringsResponse response)
	{
		RetrieveStringsPayload payload = response.getPayload();

		ConfigCacheWriter cacheWriter = new ConfigCacheWriter();
		// Uses a fresh writer, and the strings version is recorded before their data is merged.
		cacheWriter.cacheVersion(payload.getStrings(), "Strings");
		cacheWriter.mergeData(payload.getStrings());
	}

	private void saveSlides(Slides slides)
	{
		activity.getGbApplication().getFlowManager().slides = slides;
	}

	private void saveRawResponse(final BaseResponse<? extends BasePayload> response)
	{
		// Saves only a response with code 1 and non-empty raw text. The timestamp is written here
		// and the raw string on a new thread.
		if (response != null && response.getResponseCode() == 1 &&
				!StringUtils.isEmpty(response.getRawResponse()))
		{
			prefs.setInitTimestamp(Long.valueOf(System.currentTimeMillis()));

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					prefs.setRawInitResponse(response.getRawResponse());
				}
			}).start();
		}
	}

	private void finishInit()
	{
		// Does nothing when tryProceed already reported ready or an exit was requested.
		if (!initPending)
		{
			if (!application.getFlowManager().exitRequested)
			{
				initInProgress = false;

				// A failed apply reports an error instead of ready.
				if (!tryApplyInitResponse())
				{
					listener.onInitError();
				}
				else if (!isActionFinal())
				{
					enableSession();
					listener.onInitReady();
				}
			}
		}
	}

	private boolean tryApplyInitResponse()
	{
		boolean initResponseSucceeded = false;

		try
		{
			applyInitResponse();
			initResponseSucceeded = true;
		}
		catch (Exception e)
		{
		}

		return initResponseSucceeded;
	}

	private void applyInitResponse()
	{
		application.getFlowManager().initResponse = initResponse;

		AccountSession.update(initResponse);

		requestLocationUpdates();

		saveDeviceId();

		cacheWriter.cacheConfigurations(initResponse.getPayload().getMobileAppConfigurations(), initResponse
				.getPayload().getDefaultBrandId());

		stopLocationUpdates();

		saveRegion(initResponse.getPayload().getImageCacheKeyPrefix());

		applyBeaconFilters();

		// Runs after the cache and preferences are written, so the dialog callbacks see the new
		// configuration.
		handleAction();

		saveMessageCount(initResponse.getPayload());

		addFuelFilter(initResponse.getPayload());

		removeUnfilterableBrands(initResponse.getPayload());

		addDefaultBrand(initResponse.getPayload());

		removeUnavailableSocial(initResponse.getPayload());

		application.getConfig().applyTo(activity);

		// Example: cached 4 and server 5 fetch the strings and then store 5. Cached 0 fetches
		// nothing and stores the server's version.
		int cachedLanguageVersion = prefs.getTranslationVersion();
		int languageVersion = application.getConfig().getLanguages().getLanguage(prefs.getLanguageCode()).getTranslationVersionNumber();

		if (cachedLanguageVersion != 0 && cachedLanguageVersion != languageVersion)
		{
			new RetrieveStringsTask(activity, this, new BaseRequest()).start();
		}

		prefs.setTranslationVersion(languageVersion);
	}

	private void saveMessageCount(InitPayload payload)
	{
		application.getFlowManager().setMessageCount(payload.getMessageCount());
	}

	private void addFuelFilter(InitPayload payload)
	{
		// Puts a filter with the all-fuel-types label and value 0 at the front of the fuel list.
		payload.getFilterGroups().getFuelTypes().getFilters().add(
				0, new FeatureFilter(application.getConfig().getAllFuelTypesLabel(), 0
		));
	}

	private void removeUnfilterableBrands(InitPayload payload)
	{
		List<Brand> brands = payload.getBrands();

		// The index steps back after each removal so the element that moves into slot i is checked
		// too. Example: [a, b, c, d] with b and c unfilterable removes b at 1, checks slot 1
		// again, removes c, and leaves [a, d].
		for (int i = 0; i < brands.size(); i++)
		{
			if (!brands.get(i).isFilterable())
			{
				brands.remove(i);
				i--;
			}
		}
	}

	private void addDefaultBrand(InitPayload payload)
	{
		// Added after the unfilterable pass, so this entry always stays at the front.
		payload.getBrands().add(
				0, new Brand(application.getConfig().getAllBrandsLabel(), 0
		));
	}

	private void removeUnavailableSocial(InitPayload payload)
	{

		List<SocialMedia> social = payload.getSocialMedia();

		// Same step-back pattern as the brand pass, for unavailable social entries.
		for (int i = 0; i < social.size(); i++)
		{
			if (!social.get(i).isAvailable())
			{
				social.remove(i);
				i--;
			}
		}
	}

	public void saveDeviceId()
	{
		// Kept both in preferences and in the flow manager.
		prefs.setDeviceId(initResponse.getPayload().getDeviceId());
		application.getFlowManager().deviceId = initResponse.getPayload().getDeviceId();
	}

	public void enableSession()
	{
		prefs.setSessionEnabled(true);
		// Also turns location on again after resetLocation or disableLocation turned it off.
		prefs.setLocationEnabled(true);
	}

	public void disableLocation()
	{
		prefs.setLocationEnabled(false);
	}

	public boolean isInitStale()
	{
		// Stale when the stored period is below 1, the time since the last init exceeds it, the
		// main screen isn't running, or a reinit is forced. Example: a period of 3600000 with
		// 4000000 ms elapsed is stale.
		long cacheExpirationPeriod = Calendar.getInstance().getTimeInMillis()
				- GBApplication.getInstance().getConfig().getLastInitTime();
		long initStalePeriod = prefs.getInitCachePeriod();

		return initStalePeriod < 1 || cacheExpirationPeriod > initStalePeriod || !MainScreen.isRunning || forcedReinit;
	}

	public boolean isDialogShowing()
	{
		return dialog != null ? dialog.isShowing() : false;
	}

	/**
	 * How many init queries this presenter has started.
	 */
	public int getReinitNumber()
	{
		// Returns initAttempts, which counts the ConfigurationsTask starts made by retryInit.
		return initAttempts;
	}

	@Override
	public Handler getHandler()
	{
		return activity.getHandler();
	}

	/**
	 * onInitReady can come from tryProceed, finishInit or onActionHandled; onInitError comes from
	 * tryProceed, finishInit or onFailure.
	 */
	public interface InitListener
	{
		public void onInitReady();

		public void onInitError();
	}
}
