/*
 * Opens the system chooser to share the app as plain text, with the subject and body taken from
 * the configured share object.
 */
package com.solbetor.finder.helpers;

import android.content.Intent;

import com.solbetor.finder.entities.styledviewdata.ExternalShareObject;
import com.solbetor.finder.screens.StandardActivity;

public final class ShareHelper {

    public static void shareApp(StandardActivity context){
        String subject = getShareSubject(context.getGbApplication().getConfig().getShareObject());
        String body = getShareBody(context.getGbApplication().getConfig().getShareObject());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        // The chooser title comes directly from the config, whether or not a share object exists.
        context.startActivity(Intent.createChooser(intent, context.getGbApplication().getConfig().getShareChooserTitle()));
    }

    private static String getShareSubject(ExternalShareObject shareObject){
        // Without a share object, fixed fallback texts are used for the subject and body, so the
        // chooser still opens.
        if (shareObject == null) return "No share message!";
        return shareObject.getShareAppEmailSubject();
    }

    private static String getShareBody(ExternalShareObject shareObject){
        if (shareObject == null) return "Warning! No share message available!";
        return shareObject.getShareAppEmailBody();
    }
}
