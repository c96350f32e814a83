package mojo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

import net.brinevio.evac.DeferredCall;
import net.brinevio.evac.ObjectList;
import net.brinevio.evac.Request;
import net.brinevio.evac.Response;
import net.brinevio.evac.Task;

/**
 * Loads one Request on its own thread unless the disk cache holds an unexpired copy; the outcome
 * is posted back with DeferredCall using code 3 for success, 1 for failure and 2 for cancellation.
 */
final class HttpLoader
extends Task
implements Runnable
{
	/**
	 * Shared by all loaders and created by the first constructor call.
	 */
	private static DiskCache diskCache;

	// Task state.
	private int state;
	// State values.
	private static final int BEGIN = 0, IN_PROGRESS = 1, COMPLETED = 2, CANCELLED = 3;
    // Main thread on which the data is loaded.
    private Thread thread;

	public HttpLoader(Request httpRequest, Response httpResponse)
	{
		super(httpRequest, httpResponse);
		// Create the disk cache when it has not been initialized yet.
		if (diskCache == null)
		{
			diskCache = new DiskCache();
			// This is a static HttpURLConnection setting, so it applies to every connection in the
			// process; it is set once together with the cache.
			HttpURLConnection.setFollowRedirects(true);
		}
	}

	@Override
	public final void start()
	{
		// start is accepted only in the BEGIN state; any other state throws IllegalStateException.
		if (state == BEGIN)
		{
			// Check if the data is stored in cache.
			if (diskCache.loadResponse(request, response))
			{
				// Response loaded from cache - complete immediately.
				complete(3, null);
			}
			else
			{
				// Not cached - initiate the loading thread.
				state = IN_PROGRESS;
				thread = new Thread(this);
				thread.start();
			}
		}
		else
			throw new IllegalStateException();
	}

	// Implementation of the Runnable interface used for performing actual load.
	public final void run()
	{
		try
		{
			// Perform the task.
			performRequest(request, response);
			// Task completed - remove the reference to the thread.
			thread = null;
		}
		catch (CancellationException ex)
		{
			// The task has been cancelled.
			state = CANCELLED;
			// Exit immediately.
			DeferredCall.post(this, 2, null);
			return;
		}
		catch (Throwable ex)
		{
			// Any failure is reported through the response status.
		}
		// Complete the task and queue the callbacks that indicate whether the request completed successfully or failed.
		state = COMPLETED;
		// performRequest presets status 400, so a request that fails before a status is read is
		// reported as a failure.
		if (response.getStatusCode() == 200)
			// Success if the completion code is 200.
			DeferredCall.post(this, 3, null);
		else
			// Failed otherwise.
			DeferredCall.post(this, 1, null);
	}

	/** Performs a synchronous HTTP request. */
	private static synchronized void performRequest(Request httpRequest, Response httpResponse)
	{
		// The method is static synchronized, so requests from all loaders run one at a time, which
		// also serializes writes to the shared diskCache.
		HttpURLConnection connection = null;
		byte[] data;
		// Clear the result data.
		httpResponse.setContentType((String)null);
		httpResponse.setData((byte[])null);
		httpResponse.setStatusCode(400);
		try
		{
			// Open a handle for this request.
			URL url = new URL(httpRequest.getUrl());
			connection = (HttpURLConnection)url.openConnection();
			// The request body, if available.
			data = httpRequest.getBody();
            // Set request property data.
			connection.setDoInput(true);
			// HttpURLConnection's own caching is turned off; caching goes only through DiskCache.
			connection.setUseCaches(false);
			connection.setRequestMethod(httpRequest.getMethod());
			// Set user agent header, if it is present.
			String userAgent = httpRequest.getUserAgent();
			if (userAgent != null)
				connection.setRequestProperty("User-Agent", userAgent);
            // Set the timeout (10 seconds).
			connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
			if (data != null)
			{
                // Set the request body when data is available.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", httpRequest.getContentType());
				connection.setRequestProperty("Content-Length", Integer.toString(data.length));
			}
			// The body is written after connect and closed before getResponseCode, which sends the
			// request.
			connection.connect();
			if (data != null)
			{
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(data);
				outputStream.close();
			}
			// Get the HTTP response status code.
            int responseCode = connection.getResponseCode();
			httpResponse.setStatusCode(responseCode);
			// Get the content type declared in the response headers.
			String contentType = connection.getContentType(), characterEncoding = connection.getContentEncoding(), marker;
			// Extract the character encoding from content type if character encoding does not exist.
			if (characterEncoding == null && contentType != null)
			{
				// Example: "text/html; charset=UTF-8" gives the encoding "UTF-8" and, cut at the
				// first ';', the content type "text/html".
				marker = "charset=";
				int index = contentType.indexOf(marker);
				if (index != -1)
				{
					// Set the character encoding value.
					characterEncoding = contentType.substring(index + marker.length());
					// Set the real content type.
					marker = ";";
					int semicolon = contentType.indexOf(marker);
					// If there are more properties specified in the content type, then get only the first one.
					if (semicolon != -1)
						index = semicolon;
					contentType = contentType.substring(0, index);
				}
			}
			// Set the content type and encoding values.
			httpResponse.setContentType(contentType);
			httpResponse.setEncoding(characterEncoding);
			// Read the output data from the stream and store it in the Response at the end.
			InputStream inputStream;
			// For non-200 statuses the error stream is read, which can be null; the data then
			// stays null.
			if (responseCode == 200)
				inputStream = connection.getInputStream();
			else
				inputStream = connection.getErrorStream();
			if (inputStream != null)
			{
				// getContentLength returns -1 when the length is unknown, which selects the
				// chunked read in readStream.
				httpResponse.setData(readStream(inputStream, connection.getContentLength()));
				inputStream.close();
			}
			// Write the response to the disk cache.
			diskCache.storeResponse(connection, httpRequest, httpResponse);
		}
		catch (Exception ex)
		{
			// A failure after the status was read, such as a broken body, is reported as one.
			httpResponse.setStatusCode(400);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * With a known length the buffer has exactly that size; with an unknown length the stream is
	 * read in 4096-byte chunks until one comes back short.
	 */
	private static byte[] readStream(InputStream inputStream, int contentLength)
	throws IOException
	{
		byte[] buf;
		if (contentLength >= 0)
		{
            // Read in to the buffer.
            buf = new byte[contentLength];
            readFully(inputStream, buf, contentLength);
    	}
    	else
    	{
    		// Store the single chunks in a list.
    		ObjectList chunks = new ObjectList();
    		// Example: 10000 bytes fill chunks of 4096, 4096 and 1808. An exact multiple such as
    		// 8192 adds a final chunk that reads 0 bytes.
    		int totalBytes = 0, chunkSize = 4096;
    		for (;;)
    		{
    			byte[] chunk = new byte[chunkSize];
    			chunks.add(chunk);
    			// Read the next chunk; fewer bytes than the chunk size means that the reading has been completed.
    			int c = readFully(inputStream, chunk, chunkSize);
    			totalBytes += c;
    			if (c < chunkSize)
    				break;
    		}
    		buf = new byte[totalBytes];
    		// Copy all chunks to the final buffer.
    		int collectedBytes = totalBytes;
    		// Each chunk is copied to i * 4096 with at most the remaining count, e.g. 4096, 4096
    		// and 1808 for 10000 bytes.
    		for (int i = 0, count = chunks.getSize(); i < count; i++)
    		{
    			byte[] chunk = (byte[])chunks.get(i);
    			int c = Math.min(collectedBytes, chunkSize);
    			System.arraycopy(chunk, 0, buf, i * chunkSize, c);
    			collectedBytes -= c;
    		}
    	}
		return buf;	
	}

	/** Keeps reading from the stream until the requested size is read or the stream ends. */
	private static int readFully(InputStream inputStream, byte[] b, int size)
	throws IOException
	{
		// Returns fewer than size bytes only when the stream ends; size 0 returns 0 without
		// reading.
		int totalReadBytes = 0;
		while (size > 0)
		{
			int c = inputStream.read(b, totalReadBytes, size);
			// Stop if the stream closes early.
			if (c == -1)
			    break;
			totalReadBytes += c;
			size -= c;
		}
		return totalReadBytes;
	}
}
