/*
 * Applies password storage rules that depend on the rewards and hash-type settings in the app
 * configuration. applyPasswordHash reads the saved username and password and hashes the password
 * when the rewards config asks for hash type 2. It then hands both values to CredentialStore and
 * records the default hash type. It does nothing unless CredentialStore reports that type as
 * enabled.
 */
package com.solbetor.finder.helpers;

import com.solbetor.finder.Preferences;
import com.solbetor.finder.application.AppSettings;
import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.entities.styledviewdata.ExternalRewardsObject;
import com.solbetor.finder.helpers.credentials.CredentialStore;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.util.HashUtils;
import com.solbetor.finder.util.StringUtils;

public abstract class PasswordHelper {

    public static void savePassword(String password, StandardActivity activity){
        // An empty password is ignored, which leaves any earlier value in preferences.
        if (password.length() > 0) {
            activity.getAppPreferences().setPassword(password);
        }
    }

    public static void updatePasswordIfSet(String existingPassword, StandardActivity activity){
        if (PasswordHelper.getRewardsConfig().isHasPassword()){
            // The value is stored as given; no hashing happens here.
            activity.getAppPreferences().setHashedPassword(existingPassword);
        }
    }

    public static void applyPasswordHash(StandardActivity activity){
        if (isPasswordEnabled()){
            Preferences settings = activity.getAppPreferences();
            String username = settings.getUsername();
            String password = settings.getPassword();
            if (PasswordHelper.needsHashing(password)){
                // The hash output is upper-cased before it is stored.
                password = PasswordHelper.toHashedUpperCase(password);
            }
            CredentialStore.storeCredentials(activity, username, password);
            // The hash type recorded is the default from app config, not the rewards config value
            // that decided whether to hash.
            settings.setHashType(getAppConfig().getDefaultHashType());
        }
    }

    public static boolean isPasswordEnabled(){
        return CredentialStore.isEnabled(getAppConfig().getDefaultHashType());
    }

    public static boolean needsHashing(String password){
        // Hashing applies only for rewards hash type 2 and a non-empty password, so an empty
        // password passes through unchanged.
        return (PasswordHelper.getRewardsConfig().getHashType() == 2
                && !StringUtils.isEmpty(password));
    }

    public static String toHashedUpperCase(String str){
        return HashUtils.hash(str).toUpperCase();
    }

    private static ExternalRewardsObject getRewardsConfig(){
        return getAppConfig().getRewardsObject();
    }

    private static AppSettings getAppConfig(){
        return GBApplication.getInstance().getConfig();
    }

}
