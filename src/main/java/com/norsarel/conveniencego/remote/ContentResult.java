package com.norsarel.conveniencego.remote;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Entity to contain the InputStream result from the server service, as well
 * as metadata about that stream contents that has bee parsed and stashed off
 * by the client.
 */
public final class ContentResult
{
    private InputStream stream;
    /**
     * Stays null until a date is set, and also when the Last-Modified value could not be parsed.
     */
    private Date lastModified;

    public InputStream getStream() { return this.stream; }
    public void setStream(InputStream stream) { this.stream = stream; }

    public Date getLastModified() { return this.lastModified; }

    /**
     * @param modified an RFC2822 date string
     * @throws java.text.ParseException
     */
    public void setLastModified(String modified) throws ParseException
    {
        // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // English day and month names parsing on devices set to other locales.
        SimpleDateFormat modifiedDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        // On a ParseException the previous value is kept.
        this.setLastModified(modifiedDateFormat.parse(modified));
    }

    public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
}
