/*
 * One language's translation table, looked up by the default-language text. TranslationDictionary
 * finds a Language by its languageCode.
 */
package com.solbetor.finder.entities.translations;

import java.io.Serializable;
import java.util.Map;

/**
 * The translations of one language, keyed by the default-language text.
 */
public class Language implements Serializable {

    private String languageCode;
    private int translationVersionNumber;
    private Map<String, String> translations;

    public int getTranslationVersionNumber() {
        return translationVersionNumber;
    }

    /**
     * Returns the translation of the text, or null when there is none.
     */
    public String get(String text) {
        // A missing map and a missing key both give null, so a lookup never throws.
        return translations == null ? null : translations.get(text);
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
