/*
 * Static helpers called from the SDK's activities. readExtras holds an email from the launching
 * intent in a static field, and savePendingEmail writes it once. savePendingEmail clears the field
 * first, so a bad address is dropped rather than tried again. checkRequiredEmail reads the
 * required profile fields from AppController and shows a toast when an email is required but
 * invalid. applyTheme puts the cached background on a view.
 */
package com.norsarel.conveniencego.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.norsarel.conveniencego.R;
import com.norsarel.conveniencego.appstate.AppController;
import com.norsarel.conveniencego.common.ImageCache;
import com.norsarel.conveniencego.core.model.profile.CustomerProfile;
import com.norsarel.conveniencego.profile.cards.ProfileManager;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Keeps the profile email in order on the SDK screens: takes an email handed in by the host app,
 * reminds the user when the config requires one and none is set, and themes the screens.
 */
public final class EmailValidator {

    /** Extra under which the host app may pass the user's email. */
    public static final String EXTRA_EMAIL = "email";

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static String pendingEmail;

    private EmailValidator() {
    }

    public static boolean isValidEmail(String email) {
        // The email is trimmed first, so surrounding spaces do not make it invalid.
        return (email != null) && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * Remembers the email passed in the launching intent, if any.
     */
    public static void readExtras(Bundle extras) {
        if ((extras != null) && (extras.getString(EXTRA_EMAIL) != null)) {
            // A later intent with an email replaces one that has not been saved yet; an intent
            // without one leaves it.
            pendingEmail = extras.getString(EXTRA_EMAIL);
        }
    }

    /**
     * Saves a valid email from the intent into a profile that has none yet.
     */
    public static void savePendingEmail(Activity activity) {
        if (pendingEmail != null) {
            String email = pendingEmail;
            pendingEmail = null;
            CustomerProfile profile = ProfileManager.getInstance(activity).getProfile();
            // A null or empty profile email counts as none; an email the profile already has is
            // not replaced here.
            if (isValidEmail(email) && ((profile.getEmail() == null) || profile.getEmail().equals(""))) {
                ProfileManager.getInstance(activity).setEmail(email.trim());
            }
        }
    }

    /**
     * Reminds the user to enter an email when the config requires one and the profile has none.
     */
    public static void checkRequiredEmail(Activity activity) {
        List<String> required = AppController.getInstance().getRequiredProfileFields();
        // The required field is checked under the same email key as EXTRA_EMAIL.
        if ((required != null) && required.contains(EXTRA_EMAIL)) {
            CustomerProfile profile = ProfileManager.getInstance(activity).getProfile();
            if (!isValidEmail(profile.getEmail())) {
                promptForEmail(activity);
            }
        }
    }

    public static void promptForEmail(Context context) {
        Toast.makeText(context, R.string.congo_please_use_valid_email, Toast.LENGTH_LONG).show();
    }

    /**
     * Puts the configured background image behind the given view.
     */
    public static void applyTheme(Activity activity, int viewId) {
        Drawable background = ImageCache.getInstance(activity).getBackgroundDrawable();
        View view = activity.findViewById(viewId);
        // A missing background or a view that is not found leaves the screen as it is.
        if ((background != null) && (view != null)) {
            view.setBackgroundDrawable(background);
        }
    }
}
