/*
 * Registration settings for the SDK, built only through CongoConfigBuilder. The builder takes the
 * context, company and app id, checks each image resource as it is set, and fills profile-field
 * lists. build reads the host app's version name and, for any app id other than CONGO, requires
 * background and header images. Congo.register reads the result.
 */
package com.norsarel.conveniencego;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CongoConfig {

    private Context context;
    private boolean enabled;

    private boolean userProfileRequired;
    private boolean gaEnabled;
    private List<String> optionalProfileFields;
    private List<String> requiredProfileFields;

    private int backgroundId;
    private int headerId;
    private int pumpConfirmationId;

    private Drawable backgroundDrawable;
    private Drawable headerDrawable;
    private Drawable pumpConfirmationDrawable;

    /**
     * Every feature is set to true by the constructor; the shown code reads the flags only in
     * toString.
     */
    private Map<Congo.Feature, Boolean> featureFlags = new HashMap<Congo.Feature, Boolean>();

    private String appVersion;
    private String company;
    private String appId;

    /**
     * Keeps the application context rather than the passed one.
     */
    private CongoConfig(Context ctx) {
        for (Congo.Feature feature : Congo.Feature.values()) {
            featureFlags.put(feature, true);
        }
        this.context=ctx.getApplicationContext();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Context getContext() {
        return context;
    }

    public boolean isUserProfileRequired() {
        return userProfileRequired;
    }

    public boolean isGaEnabled() {
        return gaEnabled;
    }

    public List<String> getRequiredProfileFields() {
        return requiredProfileFields;
    }

    public List<String> getOptionalProfileFields() {
        return optionalProfileFields;
    }

    public int getBackgroundId() {
        return backgroundId;
    }

    public int getHeaderId() {
        return headerId;
    }

    public int getPumpConfirmationId() {
        return pumpConfirmationId;
    }

    public Drawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public Drawable getHeaderDrawable() {
        return headerDrawable;
    }

    public Drawable getPumpConfirmationDrawable() {
        return pumpConfirmationDrawable;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getCompany() {
        return company;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * True when the SDK runs inside a host app, i.e. for any app id but the SDK's own CONGO.
     */
    public boolean isSdkMode() {
        return !"CONGO".equals(appId);
    }


    public static class CongoConfigBuilder {

        private CongoConfig config;
        private Context context;

        public CongoConfigBuilder(Context ctx, String company, String appId) {
            // The application context is used both for loading drawables and for the config.
            context = ctx.getApplicationContext();
            config = new CongoConfig(context);
            config.company = company;
            config.appId = appId;

        }

        /**
         * Loads the drawable only to check the id; an id that cannot be resolved fails here rather
         * than later. Only the id is stored, so the config's drawable fields stay null.
         */
        public CongoConfigBuilder setBackgroundImage(int id){
           Drawable d = ContextCompat.getDrawable(context,id);
            if(d == null) throw new RuntimeException("Invalid resource id for background image");
           config.backgroundId=id;
            return this;
        }

        public CongoConfigBuilder setHeaderImage(int id){
            Drawable d = ContextCompat.getDrawable(context,id);
            if(d == null) throw new RuntimeException("Invalid resource id for header image");
            config.headerId = id;
            return this;
        }

        public CongoConfigBuilder setPumpConfirmationImage(int id){
            Drawable d = ContextCompat.getDrawable(context,id);
            if(d == null) throw new RuntimeException("Invalid resource id for pump confirmation image");
            config.pumpConfirmationId = id;
            return this;
        }

        public CongoConfigBuilder setUserProfileRequired(boolean requiredFlag){
            config.userProfileRequired = requiredFlag;
            return this;
        }

        public CongoConfigBuilder setGaEnabled(boolean enabledFlag){
            config.gaEnabled = enabledFlag;
            return this;
        }

        /**
         * A null or empty argument gives an empty immutable list. Otherwise Arrays.asList gives a
         * fixed-size list backed by the array, so add or remove on it throws.
         */
        public CongoConfigBuilder setRequiredProfileFields(String... fields){
            if(fields == null || fields.length<1) {
                config.requiredProfileFields = Collections.emptyList();
            } else {
                config.requiredProfileFields = Arrays.asList(fields);
            }
            return this;
        }

        public CongoConfigBuilder setOptionalProfileFields(String... fields){
            if(fields == null || fields.length<1) {
                config.optionalProfileFields = Collections.emptyList();
            } else {
                config.optionalProfileFields = Arrays.asList(fields);
            }
            return this;
        }



        /**
         * Returns the same config object every time, so calling build again or a setter after
         * build changes configs already returned. A null app id makes this throw
         * NullPointerException.
         */
        public CongoConfig build(){
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // versionName of the host package; any failure to read it gives "0".
                config.appVersion=info.versionName;
            } catch (Exception e) {
                config.appVersion="0";
            }

            if (!config.appId.equals("CONGO")) {
                // Zero is the int default, so it means the image was never set; the pump
                // confirmation image stays optional.
                if (config.backgroundId == 0) throw new RuntimeException("Background resource id is required");
                if (config.headerId == 0) throw new RuntimeException("Header resource id is required");
            }
            return config;

        }

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CongoConfig[ ");
        sb.append("userProfileRequired: " + userProfileRequired);
        sb.append(", GAEnabled: " + gaEnabled);
        sb.append(", headerid: " + headerId);
        sb.append(", backgroundid: " + backgroundId);
        sb.append(", pumpConfirmation: " + pumpConfirmationId);
        sb.append(", AppVersion: " + appVersion);
        for (Congo.Feature feature : featureFlags.keySet()) {
            sb.append(", " + feature.name() + ":" + featureFlags.get(feature));
        }
        sb.append("]");
        return sb.toString();
    }
}
