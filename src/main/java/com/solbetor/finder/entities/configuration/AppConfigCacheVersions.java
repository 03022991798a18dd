/*
 * Request-side holder filled through setters, with only strings readable back. The boxed Integer
 * fields let each section stay null, while the two flags default to false and the type list to
 * null until they are set.
 */
package com.solbetor.finder.entities.configuration;

import java.io.Serializable;
import java.util.List;

/**
 * The configuration versions the app already holds, so the server sends only newer ones. A null
 * version means that section was never cached.
 */
public class AppConfigCacheVersions implements Serializable {

    private Integer settings;
    private Integer strings;
    private Integer styles;
    private Integer slideStyles;
    private boolean includeSlides;
    private boolean includeConfigurations;
    private List<Integer> configurationTypesList;

    public void setSettings(Integer settings) {
        this.settings = settings;
    }

    /**
     * 0 when the strings were never cached.
     */
    public int getStrings() {
        // The null check has to come first, because unboxing a null Integer throws; strings null
        // gives 0, strings 7 gives 7.
        return strings != null ? strings : 0;
    }

    public void setStrings(Integer strings) {
        this.strings = strings;
    }

    public void setStyles(Integer styles) {
        this.styles = styles;
    }

    public void setSlideStyles(Integer slideStyles) {
        this.slideStyles = slideStyles;
    }

    public void setIncludeSlides(boolean includeSlides) {
        this.includeSlides = includeSlides;
    }

    public void setIncludeConfigurations(boolean includeConfigurations) {
        this.includeConfigurations = includeConfigurations;
    }

    public void setConfigurationTypesList(List<Integer> configurationTypesList) {
        this.configurationTypesList = configurationTypesList;
    }
}
