/*
 * Handles common file-system chores: creating directory chains, deleting files and trees, copying
 * streams into files, and writing or reading strings and serialized objects. One shared instance,
 * obtained through getInstance, holds the application context. The delete methods share one
 * pattern: validate the path and throw IOException on any problem, or, in silent mode, log the
 * problem and swallow it. The writers call ensureDirectory first, which splits the directory path
 * on '/' and creates each missing level in turn. The close and flush helpers never throw, so they
 * can sit in finally blocks.
 */
package com.norsarel.conveniencego.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class FileHelper
{
    private static final String tag = FileHelper.class.getName();

    private StackTracer tracer;
    private DiagnosticLogger logger;
    /**
     * Created once by getInstance. Later calls return it, whatever context they pass.
     */
    private static FileHelper instance;

    private Context context;

    private FileHelper(Context context)
    {
        this.tracer = new StackTracer();
        this.logger = DiagnosticLogger.getInstance();
        this.context = context;
    }

    /**
     * Returns the modification time in milliseconds since the epoch. It returns -1 when the path
     * is missing or names a directory, so callers can test for a negative value.
     */
    public long getLastModified(String path)
    {
    	File file = new File(path);

    	if (file != null && file.exists() && file.isFile())
    	{
    		return file.lastModified();
    	}
    	return -1;
    }

    /**
     * An Application context is stored as is. An Activity is replaced by its application context,
     * so the shared instance does not hold on to the Activity. Any other Context throws, but only
     * on the first call, because later calls return the existing instance before the type is
     * checked.
     */
    public static synchronized FileHelper getInstance(Context context)
    {
        if (FileHelper.instance == null)
        {
            if (context instanceof Application)
            {
                FileHelper.instance = new FileHelper(context);
            }
            else if (context instanceof Activity)
            {
                FileHelper.instance = new FileHelper(context.getApplicationContext());
            }
            else
            {
                throw new RuntimeException("Context must be Application or Activity");
            }
        }
        return FileHelper.instance;
    }

    /**
     * Closes quietly: null is ignored and an IOException is logged, never thrown. It can therefore
     * run in a finally block without replacing an exception already in flight.
     */
    public void close(InputStream is)
    {
        try
        {
            if (is != null)
            {
                is.close();
            }
        }
        catch (IOException e)
        {
            this.logger.info(tag, "Error closing InputStream", e);
        }
    }

    /**
     * Same quiet behaviour as the InputStream overload.
     */
    public void close(OutputStream os)
    {
        try
        {
            if (os != null)
            {
                os.close();
            }
        }
        catch (IOException e)
        {
            this.logger.info(tag, "Error closing OutputStream", e);
        }
    }

    /**
     * Joins the parts with '/' without checking for separators already there: joinPath("a", "b/",
     * "c") gives "a/b//c". A null array gives null, and null elements become empty strings.
     */
    public String joinPath(String ... paths)
    {
        if(paths == null)
        {
            return null;
        }
        return StringUtils.join(paths, '/');
    }

    /**
     * Does nothing if dirPath already exists, whether as a file or a directory. A leading '/'
     * selects creation from the root. The single-String argument picks the public makeDirectories
     * overload, which splits the path before the varargs version runs.
     */
    private void ensureDirectory(String dirPath) throws IOException
    {
        if (!this.exists(dirPath))
        {
            if (dirPath.startsWith("/"))
            {
                this.makeDirectories(true, dirPath);
            }
            else
            {
                this.makeDirectories(false, dirPath);
            }
        }
    }

    /**
     * A null, missing or unwritable path raises IOException. A directory is emptied depth-first,
     * each child through a recursive call, and then deleted; a plain file goes to deleteFile. With
     * silent true, each level swallows its own failure. One undeletable child therefore makes its
     * parent's delete fail too, and that failure is also only logged.
     */
    public void deleteRecursively(String path, boolean silent) throws IOException
    {
        this.logger.error(tag, "Entering "+this.tracer.getCaller().describe()+": path = "+path);

        try
        {
            if (path == null)
            {
                throw new IOException("Path can not be null");
            }

            File file = new File(path);

            if (!file.exists())
            {
                throw new IOException("Does not exist: "+path);
            }

            // Checks write permission on the entry itself, not on its parent.
            if (!file.canWrite())
            {
                throw new IOException("Not writable: "+path);
            }

            if (file.isDirectory())
            {
                String[] children = file.list();
                for (String child:children)
                {
                    // Children are joined with the platform separator, so each recursive call
                    // receives a full path built on this one.
                    String childPath = path+System.getProperty("file.separator")+child;
                    this.deleteRecursively(childPath, silent);
                }

                if (!file.delete())
                {
                    throw new IOException("Error deleting directory: "+path);
                }
            }
            else
            {
                this.deleteFile(path, silent);
            }
        }
        catch (IOException e)
        {
            if (silent)
            {
                this.logger.info(tag, "Silently catching error", e);
            }
            else
            {
                throw e;
            }

        }
    }
    /**
     * Runs the same checks as deleteRecursively but removes one entry only. A directory also
     * reaches File.delete, which fails unless it is empty.
     */
    public void deleteFile(String path, boolean silent) throws IOException
    {
        this.logger.error(tag, "Entering "+this.tracer.getCaller().describe()+": path = "+path);
        try
        {
            if (path == null)
            {
                throw new IOException("Path can not be null");
            }

            File file = new File(path);

            if (!file.exists())
            {
                throw new IOException("Does not exist: "+path);
            }

            if (!file.canWrite())
            {
                throw new IOException("Not writable: "+path);
            }

            if (!file.delete())
            {
                throw new IOException("Error attempting to delete file: "+path);
            }
        }
        catch (IOException e)
        {
            if (silent)
            {
                this.logger.info(tag, "Silently catching error", e);
            }
            else
            {
                throw e;
            }
        }
    }

    public boolean exists(String path)
    {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Flushes quietly: null is ignored and an IOException is only logged.
     */
    public void flush(OutputStream os)
    {
        try
        {
            if (os != null)
            {
                os.flush();
            }
        }
        catch (IOException e)
        {
            this.logger.info(tag, "Error flushing the OutputStream", e);
        }
    }

    private boolean areNotNull(String left, String right)
    {
        return ((left != null) && (right != null));
    }

    /**
     * Builds the path one segment at a time. The first segment starts at the filesystem root when
     * makePaths is true, otherwise at the process's current directory; each later segment goes
     * inside the previous one. More than 10 segments is refused. Example: makePaths true with
     * ["data","app","cache"] creates /data, then /data/app, then /data/app/cache, each only if
     * missing.
     */
    private void makeDirectories(boolean makePaths, String ... paths) throws IOException
    {
        if (paths.length > 10)
        {
            throw new IOException("Path depth is too deep: "+paths.length);
        }
        File directory = null;
        for (String path:paths)
        {
            this.logger.error(tag, "path = '"+path+"'");
            if (directory == null)
            {
                // An absolute path keeps its root, which splitting on '/' took off.
                directory = makePaths ? new File("/", path) : new File(path);
            }
            else
            {
                directory = new File(directory,path);
            }

            if (!directory.exists())
            {
                // mkdir creates a single level only, which is why each parent has to be handled in
                // an earlier pass of the loop.
                boolean result = directory.mkdir();
                if (!result)
                {
                    throw new IOException("Error attempting to make the following directory: "+directory.getPath());
                }
            }
            else
            {
                // An existing segment is only logged, not checked to be a directory. If a plain
                // file sits there, mkdir on the next segment fails.
                this.logger.error(tag, directory.getPath()+" already exists");
            }
        }
    }

    /**
     * Splits on '/' and drops empty pieces, so "/a//b/" becomes ["a","b"]. An empty path, or one
     * made only of slashes, yields no pieces and is rejected. Because splitting removes the
     * leading slash, whether the path was absolute must be passed in through makePaths.
     */
    public void makeDirectories(boolean makePaths, String path) throws IOException
    {
        if (path == null)
        {
            throw new IOException("Path can not be null");
        }

        String[] chunks = StringUtils.split(path, '/');
        if (chunks == null || chunks.length < 1)
        {
            throw new IOException("Path malformed and unable to be broken into constituent pieces via '/'");
        }
        this.makeDirectories(makePaths, chunks);
    }

    /**
     * Empties a directory but keeps the directory itself. Subdirectories are removed first, then
     * regular files, each through deleteRecursively with an absolute path and the same silent
     * flag. Entries that are neither, such as broken links, are left in place.
     */
    public void deleteContents(String path, boolean silent) throws IOException
    {
        File parent = new File(path);

        //Directories
        String[] directories = parent.list(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                File check = new File(dir, name);

                return check.isDirectory();
            }
        });
        // list returns null when path is not a directory or cannot be read. That becomes an
        // IOException whatever silent is set to.
        if (directories == null)
        {
            throw new IOException("Not a readable directory: "+path);
        }
        for (String child:directories)
        {
            File file = new File(parent, child);
            String filePath = file.getAbsolutePath();
            this.deleteRecursively(filePath, silent);
        }

        //Files
        String[] files = parent.list(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                File check = new File(dir, name);

                return check.isFile();
            }
        });
        for (String child:files)
        {
            File file = new File(parent, child);
            String filePath = file.getAbsolutePath();
            this.deleteRecursively(filePath, silent);
        }
    }

    /**
     * Reads a serialized object from the file with the given name in the given directory.
     * @param path directory of the file
     * @param name name of the file
     * @return the Object from the file
     * @throws IOException
     */
    public Object readObject(String path, String name) throws IOException
    {
        // Each failure becomes an IOException or FileNotFoundException whose message names the
        // file or the cause. StreamCorruptedException and FileNotFoundException are both
        // IOException subclasses, so their catch blocks must stay before the general one. The
        // stream is closed in finally through the null-tolerant close, including when opening
        // failed.
        ObjectInputStream objectToFile = null;

        File toRead = new File(path, name);

        Object result = null;
        try
        {
            objectToFile = new ObjectInputStream(new FileInputStream(toRead));
            result = objectToFile.readObject();
        }
        catch (StreamCorruptedException e)
        {
            String message = "Stream corrupted attempting to read data: "+name;
            this.logger.info(tag, message, e);
            throw new IOException(message, e);
        }
        catch (FileNotFoundException e)
        {
            String message = "Unable to find "+toRead.getAbsolutePath();
            this.logger.info(tag, message, e);
            // The new exception carries the absolute path, not the original exception as its
            // cause.
            throw new FileNotFoundException(message);
        }
        catch (IOException e)
        {
            String message = "Error reading data";
            this.logger.info(tag, message, e);
            throw new IOException(message, e);
        }
        catch (ClassNotFoundException e)
        {
            String message = "Unable to find class to marshall data";
            this.logger.info(tag, message, e);
            throw new IOException(message, e);
        }
        finally
        {
            this.close(objectToFile);
        }
        return result;
    }

    /**
     * Copies one byte per read call until end of stream. Neither stream is closed here; os is only
     * flushed, and that happens even after a failure.
     */
    public void copy(InputStream is, OutputStream os) throws IOException
    {
        int value;

        try
        {
            while (true)
            {
                value = is.read();
                if (value == -1)
                {
                    break;
                }
                // write(int) keeps only the low eight bits, so the cast leaves the byte value
                // unchanged.
                os.write((byte)value);
            }
        }
        catch (IOException e)
        {
            // The replacement exception carries only this fixed message.
            throw new IOException("Error reading from input stream or writing to output stream");
        }
        finally
        {
            os.flush();
        }
    }

    /**
     * Creates any missing parent directories, then creates or truncates the target and copies is
     * into it. The output stream is flushed and closed in finally, while is stays open for the
     * caller.
     */
    public void copyToFile(InputStream is, String toPath) throws IOException
    {
        FileOutputStream os = null;
        try
        {
            File file = new File(toPath);
            File directory = file.getParentFile();
            if (!directory.exists())
            {
                // mkdirs can return false when another thread created the directory in the
                // meantime. Existence is therefore checked again before giving up.
                boolean result = directory.mkdirs();
                if (!result)
                {
                    //if it happend to be that another thread jumped in and made it...that's ok
                    if (!directory.exists())
                    {
                        throw new IOException("Unable to create the parent directory: "+directory.getAbsolutePath());
                    }
                }
            }
            else
            {
                // Reports a plain file sitting where the parent directory should be.
                if (!directory.isDirectory())
                {
                    throw new IOException(directory.getAbsolutePath()+" already exists but is not a directory!");
                }
            }
            os = new FileOutputStream(file);
            this.copy(is, os);
        }
        finally
        {
            this.flush(os);
            this.close(os);
        }
    }

    /**
     * Writes the string data with in the directory specified with the name specified
     * @param path location on the file system
     * @param name of the data "~/filesDir/x.foo"
     * @param data a string of information written to disk
     * @throws IOException
     *
     */
    public File writeString(String path, String name, String data) throws IOException
    {
        // Validation failures and write errors all leave through the catch below. The caller
        // therefore always sees "Unable to write data to: path/name", with the specific problem as
        // the cause.
        File file = null;
        try
        {
            if (data == null)
            {
                throw new IOException("Data can not be null");
            }

            if (!this.areNotNull(path, name))
            {
                throw new IOException("Path and name can not be null!");
            }

            // Only checks that path exists. If a plain file sits at path, the write fails later at
            // FileOutputStream.
            this.ensureDirectory(path);

            file = new File(path, name);

            FileOutputStream fos = new FileOutputStream(file);
            // getBytes() encodes with the platform default charset.
            fos.write(data.getBytes());
            fos.close();
        }
        catch (IOException e)
        {
            throw new IOException("Unable to write data to: "+path+"/"+name, e);
        }
        return file;
    }

    /**
     * Writes the object data to the directory specified with the name specified.  Must implement Serializable
     * @param path location on the file system
     * @param name of the data "~/filesDir/x.foo"
     * @param data the object for ObjectOutputStream
     * @throws IOException
     */
    public File writeObject(String path, String name, Object data) throws IOException
    {
        // Serializable is checked on the top-level object only. A non-serializable field inside it
        // surfaces from writeObject as NotSerializableException, which is an IOException and so is
        // also wrapped below.
        File file = null;
        try
        {
            if (data instanceof Serializable)
            {
                if (this.areNotNull(path, name))
                {
                    this.ensureDirectory(path);
                    file = new File(path, name);
                    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
                    oos.writeObject(data);
                    oos.close();
                }
                else
                {
                    throw new IOException("Path and name can not be null!");
                }
            }
            else
            {
                throw new IOException("Object does not implement Serializable");
            }
        }
        catch (IOException e)
        {
            // Wraps every failure, including the checks above, with the target path and name.
            throw new IOException("Unable to write serializable object to: "+path+"/"+name, e);
        }
        return file;
    }
}
