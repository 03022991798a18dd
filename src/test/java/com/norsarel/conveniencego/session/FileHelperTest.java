/*
 * Checks that FileHelper writes a string to a named file inside a directory path built from the
 * cache directory and two further names, and that it returns the file it wrote.
 */
package com.norsarel.conveniencego.session;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest
{
    /** Downloaded menus are saved under cache/<company>/<store>/, an absolute path. */
    @Test
    public void writesUnderAnAbsoluteDirectoryThatDoesNotExistYet() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        FileHelper helper = FileHelper.getInstance(app);
        // Only the cache directory exists beforehand, so writeString has to create the two levels
        // below it.
        String dir = helper.joinPath(app.getCacheDir().getAbsolutePath(), "CONGO", "store1");

        File file = helper.writeString(dir, "menu_data.xml", "<menu/>");

        // The returned File must equal the joined directory plus the file name, and reading it
        // back must give the exact string written.
        assertEquals(new File(dir, "menu_data.xml"), file);
        assertEquals("<menu/>", new String(Files.readAllBytes(file.toPath())));
    }
}
