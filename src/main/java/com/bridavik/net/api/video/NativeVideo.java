/*
 * Uploads a video to the Twitter media upload endpoint in three steps: INIT declares its size and
 * type and returns a media id, APPEND sends the bytes in numbered segments, and FINALIZE closes
 * the upload. uploadPhoto drives the sequence: it resolves the path to a file or descriptor, opens
 * one input stream, and passes it to uploadChunk, which reads each segment from it in order.
 * Afterward it polls the processing status for a limited time. Upload progress reaches the caller
 * through the listener that uploadPhoto stores in mListener before any segment is sent.
 */
package com.bridavik.net.api.video;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.bridavik.BridavikApplication;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.image.NativeImage;
import com.bridavik.net.api.image.PhotoProvider;
import com.solronex.helper.MediaContentHelper;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeVideo extends NativeImage
{

	private static final String	TAG				= "NativeVideo";
	long						uploadSequence	= 1;
	/**
	 * Segment size in bytes: a 10,000,000-byte file becomes two full 4,000,000-byte segments plus
	 * a 2,000,000-byte last one.
	 */
	public static final int		CHUNK_SIZE		= 4000000;
	/**
	 * Set at the start of uploadPhoto and read by the progress callback in uploadChunk; when null,
	 * progress is not reported.
	 */
	private PhotoProvider.OnPhotoUploadListener	mListener;

	public NativeVideo(TwitterAccount account, int basePicSize,
			boolean discardBasePhoto)
	{
		super(account, basePicSize, discardBasePhoto);
	}

	/**
	 * Sends FINALIZE for the given media id and returns the parsed reply, or null when the body is
	 * not valid JSON.
	 */
	private JSONObject finalizeUpload(long mediaId) throws IOException
	{
		Map<String, String> parameterMap = new HashMap<String, String>();
		Map<String, String> detailedBody = new HashMap<String, String>();

		parameterMap.put("command", "FINALIZE");
		parameterMap.put("media_id", String.valueOf(mediaId));

		HttpTransport.HttpReturnCode code = new HttpTransport.HttpReturnCode();

		String data = BridavikApplication
				.getApp()
				.getCachedApi()
				.getTwitterApi()
				.signedHttpPost2(TwitterAccount.server("upload.twitter.com") + "/1.1/media/upload.json",
						parameterMap, detailedBody, code);
		
		try
        {
	        return new JSONObject(data);
        } catch (JSONException e)
        {
	        e.printStackTrace();
        }
		
		return null;
	}

	/**
	 * Sends INIT with the total byte count and returns the media_id from the reply, or -1 when the
	 * field is absent or the reply cannot be parsed.
	 */
	private long initUpload(long mediaSize, boolean likeATweet) throws IOException
	{
		Map<String, String> parameterMap = new HashMap<String, String>();
		Map<String, String> detailedBody = new HashMap<String, String>();

		// INIT MEDIA UPLOAD REQUEST
		parameterMap.put("command", "INIT");
		parameterMap.put("media_type", "video/mp4");
		parameterMap.put("total_bytes", String.valueOf(mediaSize));
		
		// Files above this byte count, or videos flagged as longer than 30 seconds, get the
		// tweet_video category.
		if (mediaSize > 15728640L || likeATweet) // Not a real check -- duration > 30
			parameterMap.put("media_category", "tweet_video");
		
		// Checked after the size test, so in DM mode dm_video replaces tweet_video.
		if (dmMode)
			parameterMap.put("media_category", "dm_video");

		HttpTransport.HttpReturnCode code = new HttpTransport.HttpReturnCode();

		String data = BridavikApplication
				.getApp()
				.getCachedApi()
				.getTwitterApi()
				.signedHttpPost2(TwitterAccount.server("upload.twitter.com") + "/1.1/media/upload.json",
						parameterMap, detailedBody, code);

		try
		{
			JSONObject res = new JSONObject(data);
			return res.optLong("media_id", -1L);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return -1;
	}

	private boolean uploadChunk(long mediaId, int i, InputStream reader,
			final long totalSize, long chunkSize, int numChunks)
			throws IOException
	{
		// Byte position of this segment in the whole file, used only for progress; segment 2
		// starts at 8,000,000.
		final long offset = i * CHUNK_SIZE;
		
		// The buffer is exactly chunkSize, so the final segment carries lastChunkSize bytes rather
		// than a full CHUNK_SIZE.
		byte[] chunk = new byte[(int)chunkSize]; // downgrade chunk for smaller files
		
		// MAKE THE HTTP CALL
		Map<String, String> parameterMap = new HashMap<String, String>();
		Map<String, String> detailedBody = new HashMap<String, String>();

		parameterMap.put("command", "APPEND");
		parameterMap.put("media_id", String.valueOf(mediaId));
		parameterMap.put("segment_index", String.valueOf(i));

		BridavikApplication.getApp().getCachedApi().getTwitterApi();
		
		HttpTransport.HttpReturnCode responseCode = new HttpTransport.HttpReturnCode();
		// The stream is shared across calls and read strictly in order, so segments must be
		// uploaded by increasing index. Reading repeats until the segment is full or the stream ends.
		int readTotal = 0;
		while (readTotal < chunk.length) {
			int n = reader.read(chunk, readTotal, chunk.length - readTotal);
			if (n < 0)
				break;
			readTotal += n;
		}
		
		ProgressListener listener = new ProgressListener() {
			@Override
			public void transferred(long num) {
				if (mListener != null) {
					long part = offset + num;
					// Overall percentage across all segments: offset 4,000,000 plus num 1,000,000
					// of 10,000,000 gives 50.
					int progress = (int) (part / (float) totalSize * 100);
					UCLogger.d(TAG, "transferred: " + num + " ("+(offset + num) + " of " + totalSize+")");
					UCLogger.d(TAG, "Progress: " + progress + "%");
					mListener.onProgress(progress);
					
				}

			}
		};
		
		BridavikApplication.getApp().getCachedApi().getTwitterApi()
				.signedHttpPostBytesMultipart(
						TwitterAccount.server("upload.twitter.com") + "/1.1/media/upload.json",
						parameterMap, null, chunk, "media", responseCode, listener);
		
		// Any 2xx status counts as success. Callers in uploadPhoto stop the upload on false.
		if (responseCode.getReturncode() >= 200 && responseCode.getReturncode() < 300)
		{
			UCLogger.d(TAG, "part uploaded successfuly");
			return true;
		}
		else
		{
			UCLogger.e(TAG, "part upload failed");
			UCLogger.e(TAG, "code: " + responseCode.getReturncode());
			UCLogger.e(TAG, responseCode.getResponse());
			return false;
		}
	}

	@Override
	public String getServiceDomainName()
	{
		// Names the same host that the INIT, APPEND and FINALIZE requests are sent to.
		return "upload.twitter.com";
	}

	/**
	 * Copies src to dst through a 1 KB buffer until read returns no more bytes.
	 */
	public void copy(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	@Override
	public String uploadPhoto(TwitterAccount twitterAccount, String imagePath,
			Activity context, BridavikPreferences mPrefs, Handler mHandler,
			String tweet, Map<String, String> replyParameters,
			PhotoProvider.OnPhotoUploadListener listener, boolean isDmMode, double latitude, double longitude, String placeId, long webId)
			throws TwitterException, IOException
	{

		// Stored before any request so that uploadChunk's progress callback can report to this
		// caller.
		mListener = listener;
		long mediaId;

		if (mListener != null)
			mListener.onProgress(0);

		UCLogger.i(TAG, "FileUrl: " + imagePath);
		if (imagePath.startsWith("content:"))
		{
			ParcelFileDescriptor parcelFileDescriptor = PhotoProvider
					.getFileDescriptorWithHeroWorkaround(context, imagePath);
			UCLogger.i(TAG,
					"Decode URI " + parcelFileDescriptor.describeContents());
			InputStream fis;
			fis = new ParcelFileDescriptor.AutoCloseInputStream(
					parcelFileDescriptor);
		}

		String realPath = imagePath;

		// A path that does not start with "file" is treated as a content URI and resolved to a
		// filesystem path through the MediaStore DATA column.
		if (!imagePath.startsWith("file"))
		{
			Cursor c = context.managedQuery(Uri.parse(imagePath), null, null,
					null, null);
			c.moveToFirst();
			int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
			realPath = c.getString(columnIndex);

		}
		File file = new File(realPath);
		long realSize = file.length();
		
		// HANDLES non-readable files and DATA column in MediaStore with wrong file path 
		InputStream reader;
		// A zero length means the resolved path is unreadable or wrong, so the size comes from the
		// content descriptor's stat size and the bytes are read from that descriptor instead.
		if(realSize == 0L) {
			ParcelFileDescriptor parcelFileDescriptor = PhotoProvider
					.getFileDescriptorWithHeroWorkaround(context, imagePath);
			
			realSize = parcelFileDescriptor.getStatSize();
			reader = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
		} else {
			reader = new FileInputStream(file);
		}
		
		// Splits the size into full segments and a remainder: 9,000,000 bytes gives fullParts 2
		// and lastChunkSize 1,000,000.
		long fullParts = realSize / CHUNK_SIZE;
		long lastChunkSize = realSize % CHUNK_SIZE;
		 
		UCLogger.i(TAG, "Real length = " + realSize + ", calculated = " + (fullParts * CHUNK_SIZE + lastChunkSize));
		
		boolean likeATweet = false;
		
		try
		{
			// The duration is in milliseconds, so anything over 30 seconds sets likeATweet. If
			// reading the duration throws, likeATweet stays false.
			if (MediaContentHelper.retriveVideoDurationFromVideo(realPath).getDuration() > 30 * 1000)
			{
				likeATweet = true;
			}
			else {
				likeATweet = false;
			}
		} catch (Throwable e1)
		{
			e1.printStackTrace();
		}
		
		
		mediaId = initUpload(realSize, likeATweet);
		
		// UPLOAD CHUNKS
		for (int i = 0; i < fullParts; i++)
			if (!uploadChunk(mediaId, i, reader, realSize, CHUNK_SIZE, (int) (lastChunkSize > 0 ? fullParts + 1 : fullParts))) {
				reader.close();
				return "-1";
			}
		
		// Upload last chunk
		if (lastChunkSize > 0) {
			// The remainder goes as the final segment with index fullParts. When the size divides
			// evenly, no extra segment is sent.
			if (!uploadChunk(mediaId, (int) fullParts, reader, realSize, lastChunkSize, (int) (lastChunkSize > 0 ? fullParts + 1 : fullParts))) {
				reader.close();
				return "-1";
			}
		}

		// Closed only after every segment has been read, because all APPEND calls share this
		// stream.
		reader.close();

		JSONObject response = finalizeUpload(mediaId);
		
		if (response != null)
		{
			UCLogger.d(TAG, response.toString());
		}
		
		try 
		{
			// FAILED ends with "-1". IN_PROGRESS is rechecked up to three times at 5-second
			// intervals, waiting at most 15 seconds. Any other status, or one still pending after
			// the last retry, falls through to returning the media id.
			MEDIA_UPLOAD_STATUS status = BridavikApplication.getApp().getCachedApi().getTwitterApi().checkMediaStatus(mediaId);
			// It failed to upload
			if (status == MEDIA_UPLOAD_STATUS.FAILED)
				return "-1";
			else // Let's wait for the media to finish processing
				if (status == MEDIA_UPLOAD_STATUS.IN_PROGRESS)
					for (int i = 0; i < 3; i++) {
						UCLogger.d(TAG, "Waiting for media to process.... try #" + i);
						Thread.sleep(5 * 1000);
						status = BridavikApplication.getApp().getCachedApi().getTwitterApi().checkMediaStatus(mediaId);
						
						if (status != MEDIA_UPLOAD_STATUS.IN_PROGRESS)
						{
							UCLogger.d(TAG, "Processing finished. Status: " + status);
							break;
						}
						
					}
		}
		catch(Exception e)
		{
			// A failed status check is logged but does not fail the upload; the media id is still
			// returned.
			UCLogger.e(TAG, "Failed checking video upload status", e);
		}
		

		// The media id is returned as a decimal string; "-1" is the failure value used above.
		return String.valueOf(mediaId);
	}

	@Override
	public String parseResponse(String response)
	{
		// Replies are parsed exactly as the image uploader parses them.
		return super.parseResponse(response);
	}

}
