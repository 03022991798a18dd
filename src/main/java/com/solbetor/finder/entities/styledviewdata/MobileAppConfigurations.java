/*
 * Groups the configuration into six lists of MobileAppConfiguration sections plus a list of slide
 * template ids. Every field is read-only here, and the lists are returned as held rather than
 * copied. It extends BasePayload, so it can act directly as a reply payload, as it does in
 * ConfigurationsResponse.
 */
package com.solbetor.finder.entities.styledviewdata;

import com.solbetor.finder.entities.queries.responses.payloads.BasePayload;

import java.util.List;

/**
 * The app's configuration, section by section. A section the server left out is null.
 */
public class MobileAppConfigurations extends BasePayload {

    private List<MobileAppConfiguration> strings;
    private List<MobileAppConfiguration> styles;
    private List<MobileAppConfiguration> settings;
    private List<MobileAppConfiguration> externalSettings;
    private List<MobileAppConfiguration> fonts;
    private List<MobileAppConfiguration> slideStyles;
    /**
     * Unlike the sections above, the slide template ids are a plain list of integers with no brand
     * or version attached.
     */
    private List<Integer> slideTemplateIds;

    public List<MobileAppConfiguration> getStrings() {
        return strings;
    }

    public List<MobileAppConfiguration> getStyles() {
        return styles;
    }

    public List<MobileAppConfiguration> getSettings() {
        return settings;
    }

    public List<MobileAppConfiguration> getExternalSettings() {
        return externalSettings;
    }

    public List<MobileAppConfiguration> getFonts() {
        return fonts;
    }

    public List<MobileAppConfiguration> getSlideStyles() {
        return slideStyles;
    }

    public List<Integer> getSlideTemplateIds() {
        return slideTemplateIds;
    }
}
