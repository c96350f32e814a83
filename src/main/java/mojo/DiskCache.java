package mojo;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.brinevio.evac.Request;
import net.brinevio.evac.Resources;
import net.brinevio.evac.Response;

/** Allows storing or reading HTTP responses from the cache folder. */
final class DiskCache
{
    private File cacheDir;

    /**
     * Uses Android/data/<package>/cache on external storage when it is mounted and the write
     * permission is held; if that directory cannot be created, the app's private cache directory
     * is used.
     */
    public DiskCache()
    {
        // Check if the SDCard is mounted. If the SDCard is mounted, then check if we have WRITE_EXTERNAL_STORAGE permission.
        // If both conditions match, use the SDCard.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
            Platform.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
        {
			// Create the folders on the SDCard to mark it as our cache.
			String folder = Platform.context.getPackageName();
			File sdRootDir = Environment.getExternalStorageDirectory();
            String cacheFolder = "Android/data/" + folder + "/cache";
            File sdCacheDir = new File(sdRootDir, cacheFolder);
            
			sdCacheDir.mkdirs();
			// The cache can be used when a sub-folder on the SD cache exists.
			if (sdCacheDir.isDirectory())
				cacheDir = sdCacheDir;
        }
        // If the SDCard is not available, then the mobile application's
        // private folder is used for caching.
        if (cacheDir == null)
            cacheDir = Platform.context.getCacheDir();
    }

	/**
	 * Stores only when the cache policy is 0, the status is 200 and max-age parses to a value of 0
	 * or more. "public, max-age=3600" stores for 3600 s; "max-age=abc" or a value too large for
	 * int stores nothing.
	 */
	public final boolean storeResponse(HttpURLConnection httpConnection, Request request, Response response)
    {
        // Store only successful responses to requests which allow caching.
        if (cacheDir != null && request.getCachePolicy() == 0 && response.getStatusCode() == 200)
	    {
            // Try getting number of seconds for which to cache the content (compute max-age attribute value).
	        String cacheControl = httpConnection.getHeaderField("Cache-Control"), maxAge, s2;
            int si, ei;
	        if (cacheControl != null)
	        {
	            // Check if the Cache-Control header contains max-age value.
	            s2 = "max-age=";
	            si = cacheControl.indexOf(s2);
	            if (si != -1)
	            {
	                // Skip the "max-age=" string.
	                si += s2.length();
                    // Find the index after the last digit of the seconds value.
	                ei = si;
	                int length = cacheControl.length();
	                while (ei < length)
	                    if (Character.isDigit(cacheControl.charAt(ei)))
	                        ei++;
	                    else
	                        break;
                    // Timeout value (cache time in seconds).
		            maxAge = cacheControl.substring(si, ei);
	            }
	            else
	                // Timeout not found - store as not cached.
	                maxAge = null;
	        }
	        else
	            // Cache control is not set - store as not cached.
		        maxAge = null;
            // Get numeric value of the max-age property.
            si = -1;
        	if (maxAge != null)
        	{
        	    int seconds = parseIntOrDefault(maxAge, -1);
	            // Store in the cache only when the age is non-negative.
	            if (seconds >= 0)
	                si = seconds;
	        }
	        if (si >= 0)
	        {
                // Store the actual data only when we know how long to store it.
	            File file = cacheFile(request.getUrl());
	            if (file != null)
	            {
		            // Create the folder for the cached file if it doesn't exist.
		            File parent = file.getParentFile();
		            // The parent folder is named after the first two digest characters and is
		            // created on demand.
		            if (parent != null &&
		                (parent.exists() ||
		                parent.mkdirs()))
	                {
                        // Write entry to the file.
                        return writeEntry(file, response, si);
                    }
		        }
	        }
        }
        return false;
    }

    /**
     * Any existing entry is deleted first, and the data is written to a ".tmp" file that is
     * renamed only when complete, so a half-written entry is never at the final path.
     */
    private static boolean writeEntry(File file, Response response, int seconds)
    {
    	boolean result = false;
    	if (!file.exists() || file.delete())
    	{
            // Compute the expiration time.
            long timeout = System.currentTimeMillis() + 1000L * seconds;
        	File partialFile = new File(file.getAbsolutePath() + ".tmp");
        	FileOutputStream fos = null;
        	try
        	{
        		// Store to a temporary file.
        		fos = new FileOutputStream(partialFile);
        		DataOutputStream out = new DataOutputStream(fos);
                byte[] responseData = response.getData();
    			String type = response.getContentType();
    			String encoding = response.getEncoding();
    			// Write UTF-8 encoded content type and character encoding.
    			out.writeUTF(type);
    			out.writeUTF(encoding != null ? encoding : "");
    			// Write the response body.
                if (responseData == null)
                    out.writeInt(0);
                else
                {
                    out.writeInt(responseData.length);
                    out.write(responseData);
                }
    			fos.close();
    			// Set the modification time (as expiration date).
    			if (partialFile.renameTo(file))
    				result = file.setLastModified(timeout);
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    		}
    		finally
    		{
    			if (fos != null)
    			{
    				try
    				{
    					fos.close();
    				}
    				catch (Exception ex) {}
    			}
    		}
    	}
    	return result;
    }

    public final boolean loadResponse(Request request, Response response)
    {
        if (cacheDir != null && request.getCachePolicy() == 0)
        {
            File file = cacheFile(request.getUrl());
            if (file != null &&
                file.isFile() &&
                file.canRead())
            {
                // Expired entries are deleted and reported as a miss; max-age 0 expires almost at
                // once.
                if (System.currentTimeMillis() > file.lastModified())
	                // Remove the expired file.
		            file.delete();
			    else
			        return readEntry(file, response);
            }
        }
        return false;
    }

    private static boolean readEntry(File file, Response response)
    {
        FileInputStream fis = null;
        try
        {
        	// Read the cached entry.
        	fis = new FileInputStream(file);
    		DataInputStream in = new DataInputStream(fis);
    		// Read UTF-8 encoded content type and character encoding.
    		String contentType = in.readUTF(), characterEncoding = in.readUTF();
            int length = in.readInt();
            byte[] data;
            if (length > 0)
            {
        		data = new byte[length];
                // DataInputStream does not buffer, so reading fis directly continues right after
                // the length field.
                readFully(fis, data, length);
        	}
        	else
        	    data = null;
        	// Set the response data.
        	response.setStatusCode(200);
            response.setContentType(contentType);
            response.setEncoding(characterEncoding);
            response.setData(data);
            // Operation completed when the entry has been loaded.
            return true;
	    }
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
            // Operation not completed - don't continue.
    		return false;
    	}
    	finally
    	{
    		if (fis != null)
    		{
    			try
    			{
    				fis.close();
    			}
    			catch (Exception ex) {}
    		}
    	}
    }

	/** Keeps reading from the stream until all the requested data is read. */
	private static void readFully(InputStream inputStream, byte[] b, int size)
	throws IOException
	{
        int totalReadBytes = 0;
        while (size > 0)
        {
    		int n = inputStream.read(b, totalReadBytes, size);
    		// Fail if the stream closes early.
    		if (n == -1)
    		    throw new EOFException();
    		totalReadBytes += n;
    		size -= n;
		}
	}

	/**
	 * Returns defaultValue for null, empty, non-numeric or out-of-range input, e.g. "12a" gives -1
	 * for the caller here.
	 */
	private static int parseIntOrDefault(String s, int defaultValue)
	{
	    int value = defaultValue;
		try
		{
			value = Integer.parseInt(s);
		}
		catch (Exception ex) {}
		return value;
	}

    /**
     * Gets the cache file for the given URL of the HTTP data request.
     * @param url HTTP URL of the cached file.
     */
    private File cacheFile(String url)
    {
        // The file name is the digest of the URL's UTF-8 bytes as a hex string: the first two
        // characters name the folder and the rest name the file, e.g. "3fa9..." becomes
        // "3f/a9...".
        char[] chars = url.toCharArray();
        byte[] bytes = Utf8Codec.encode(chars, 0, chars.length);
        String path = Resources.toHex(Platform.digest(bytes, 0, bytes.length));
        String folder = path.substring(0, 2);
        path = path.substring(2);
		return new File(cacheDir, folder + File.separator + path);
    }
}
