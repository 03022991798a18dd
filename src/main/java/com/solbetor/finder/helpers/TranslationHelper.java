/*
 * Translates UI strings into the device language using a dictionary cached from preferences.
 * translate returns the text unchanged when settings report the default language. Otherwise, it
 * looks the text up under the language code from IdentityUtils and falls back to the input text
 * when the language or the entry is missing. Settings and dictionary are loaded lazily into static
 * fields and kept for the life of the process.
 */
package com.solbetor.finder.helpers;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.translations.Language;
import com.solbetor.finder.entities.translations.TranslationDictionary;
import com.solbetor.finder.util.IdentityUtils;

public class TranslationHelper {

    private static Preferences settings;
    private static TranslationDictionary dictionary;

    public static String translate(String text){
        ensureSettings();
        if (settings.isDefaultLanguage()) {
            return text;
        }else{
            return lookupTranslation(text);
        }
    }

    private static String lookupTranslation(String text){
        ensureDictionary();
        String code = IdentityUtils.getLanguageCode();
        Language lang = dictionary.getLanguage(code);
        if (lang != null){
            // A missing entry returns null here, which falls through to returning the input text.
            String translation = lang.get(text);
            if (translation != null){
                return translation;
            }
        }
        return text;
    }

    private static void ensureSettings(){
        if (settings == null){
            settings = new Preferences(GBApplication.getInstance());
        }
    }

    private static void ensureDictionary(){
        // If loading yields null, the load is tried again on the next lookup.
        if (dictionary == null){
            loadDictionary();
        }
    }


    private static void loadDictionary(){
        // The dictionary is read as a stored object under the key TranslationsDictionary and cast
        // to its type.
        dictionary = (TranslationDictionary)GBApplication.getInstance().getPreferences().getValue("TranslationsDictionary", -1);
    }
}
