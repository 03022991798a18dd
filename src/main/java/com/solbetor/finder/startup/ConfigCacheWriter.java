/*
 * Writes server configuration into the application's preference store and keeps a version number
 * per category there. apply runs at start-up: it resets app settings when the running app version
 * differs from the saved one, and it resets the store when the store reports it needs a reset.
 * cacheConfigurations first merges the data of six categories inside one value transaction. It
 * then records the highest version of five of them inside a version transaction, and then stores
 * the default brand id. getCacheVersions reads four stored versions back into an
 * AppConfigCacheVersions object.
 */
package com.solbetor.finder.startup;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.configuration.AppConfigCacheVersions;
import com.solbetor.finder.entities.styledviewdata.Data;
import com.solbetor.finder.entities.styledviewdata.MobileAppConfiguration;
import com.solbetor.finder.entities.styledviewdata.MobileAppConfigurations;
import com.solbetor.finder.entities.styledviewdata.StyledView;
import com.solbetor.finder.util.CollectionUtils;
import com.solbetor.finder.util.storage.PreferenceStore;

import java.util.List;

public class ConfigCacheWriter
{
	private GBApplication app;
	private PreferenceStore cacheStore;

	public ConfigCacheWriter()
	{
		app = GBApplication.getInstance();
		cacheStore = app.getPreferences();
	}

	public void apply(Preferences prefs)
	{
		checkAppVersion(prefs);
		refreshCache();
	}

	private void checkAppVersion(Preferences prefs)
	{
		// Any mismatch, older or newer, resets the settings.
		if (AppSettings.getAppVersion() != prefs.getSavedAppVersion())
		{
			AppSettings.resetForNewVersion();
		}
	}

	private void refreshCache()
	{

		PreferenceStore cacheStore = GBApplication.getInstance().getPreferences();

		if (cacheStore.needsReset())
		{
			cacheStore.reset();
		}
	}

	public void cacheConfigurations(MobileAppConfigurations configurations, int defaultBrandId)
	{
		cacheAllFresh(configurations);
		cacheAll(configurations);
		persistVersion(defaultBrandId);
	}

	public void cacheVersion(List<MobileAppConfiguration> configurations, String key)
	{
		if (configurations != null)
		{
			// Null when this key has never been stored, and that picks insert over update below.
			Integer cachedVersion = cacheStore.getVersion(key);

			// The highest version in the list wins, starting from 0, so an empty list gives 0.
			// Example: versions 3, 7 and 5 give 7. That 7 is inserted when nothing is cached,
			// replaces a cached 6, and is ignored against a cached 8.
			int newVersionNumber = 0;

			for (int i = 0; i < configurations.size(); i++)
			{
				MobileAppConfiguration config = configurations.get(i);

				if (config.getVersion() > newVersionNumber)
				{
					newVersionNumber = config.getVersion();
				}
			}

			if (cachedVersion == null)
			{
				cacheStore.insertVersion(key, newVersionNumber);
			}
			else if (newVersionNumber > cachedVersion)
			{
				cacheStore.updateVersion(key, newVersionNumber);
			}
		}
	}

	/**
	 * For each configuration, every non-null data value is stored under each of its keys for that
	 * configuration's brand. When both the stored and the incoming values are StyledViews, the
	 * stored one merges in the incoming one. Any other existing value is overwritten.
	 */
	public void mergeData(List<MobileAppConfiguration> configurationList)
	{
		if (configurationList != null)
		{
			for (int i = 0; i < configurationList.size(); i++)
			{
				MobileAppConfiguration config = configurationList.get(i);

				List<Data> dataList = config.getData();

				int dataSize = dataList.size();

				for (int j = 0; j < dataSize; j++)
				{
					Data data = dataList.get(j);

					for (int k = 0; k < data.getKeys().size(); k++)
					{
						Object dataValue = data.getValue();

						if (dataValue != null)
						{
							String key = data.getKeys().get(k);

							Object currentValue = cacheStore.getValue(key, config.getBrandId());

							if (currentValue == null)
							{
								cacheStore.insertValue(key, config.getBrandId(), dataValue);
							}
							else
							{
								if (isStyledView(dataValue) && isStyledView(currentValue))
								{
									StyledView parent = (StyledView) currentValue;
									StyledView child = (StyledView) dataValue;
									dataValue = parent.merge(child);
								}
								cacheStore.updateValue(key, config.getBrandId(), dataValue);
							}

						}
					}
				}

				// Commits once per configuration that had data. A configuration with an empty data
				// list commits nothing.
				if (dataSize > 0)
				{
					cacheStore.commitValues();
				}
			}
		}
	}

	public AppConfigCacheVersions getCacheVersions()
	{
		AppConfigCacheVersions appCacheVersions = new AppConfigCacheVersions();
		appCacheVersions.setSettings(cacheStore.getVersion("Settings"));
		appCacheVersions.setStrings(cacheStore.getVersion("Strings"));
		appCacheVersions.setStyles(cacheStore.getVersion("Styles"));
		appCacheVersions.setSlideStyles(cacheStore.getVersion("SlideStyles"));
		appCacheVersions.setIncludeSlides(true);
		appCacheVersions.setIncludeConfigurations(true);

		return appCacheVersions;
	}

	public void dispatchIds(int queryCode, List<Integer> ids, Preferences prefs)
	{
		// An empty list queues nothing.
		if (!CollectionUtils.isEmpty(ids))
		{
			prefs.queueRefresh(ids, queryCode);
		}
	}

	private void cacheAll(MobileAppConfigurations configurations)
	{
		// Fonts have their data merged in cacheAllFresh but get no version recorded here.
		cacheStore.beginVersionTransaction();
		cacheVersion(configurations.getStrings(), "Strings");
		cacheVersion(configurations.getStyles(), "Styles");
		cacheVersion(configurations.getSettings(), "Settings");
		cacheVersion(configurations.getExternalSettings(), "ExternalSettings");
		cacheVersion(configurations.getSlideStyles(), "SlideStyles");
		cacheStore.endTransaction();
	}

	private void cacheAllFresh(MobileAppConfigurations configurations)
	{
		cacheStore.beginValueTransaction();
		mergeData(configurations.getStyles());
		mergeData(configurations.getStrings());
		mergeData(configurations.getSettings());
		mergeData(configurations.getFonts());
		mergeData(configurations.getExternalSettings());
		mergeData(configurations.getSlideStyles());
		cacheStore.endTransaction();
	}

	private boolean isStyledView(Object view)
	{
		return view instanceof StyledView;
	}

	private void persistVersion(int defaultBrandId)
	{
		// A negative brand id leaves both the config and the store's default brand unchanged.
		if (defaultBrandId >= 0)
		{
			app.getConfig().setDefaultBrandId(defaultBrandId);
			cacheStore.setDefaultBrandId(defaultBrandId);
		}
	}
}
