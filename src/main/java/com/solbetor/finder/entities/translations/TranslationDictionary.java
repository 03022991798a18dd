/*
 * Finds a Language by an exact, case-sensitive match of its code over the list.
 */
package com.solbetor.finder.entities.translations;

import java.io.Serializable;
import java.util.List;

/**
 * The languages the app is translated into.
 */
public class TranslationDictionary implements Serializable {

    private List<Language> languages;

    /**
     * Returns the language with the given code, or null when there is none.
     */
    public Language getLanguage(String code) {
        if (languages != null) {
            for (Language language : languages) {
                // Languages without a code are skipped, so a null code never matches. With
                // duplicate codes, the first in the list wins.
                if (language.getLanguageCode() != null && language.getLanguageCode().equals(code)) {
                    return language;
                }
            }
        }
        return null;
    }
}
