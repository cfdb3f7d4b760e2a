/*
 * Sends the app's HTTP requests to the configured API host on a shared cached thread pool and
 * reports each outcome through a listener callback made on the pool thread. GET feeds can be
 * answered from a disk LRU cache whose key is an MD5 of the user id plus the full URL; each entry
 * holds its save time, its lifetime in seconds and the raw body. Every request gets the headers
 * from addAppHeaders, and the auth token goes in the query for v1 calls or in an X-AuthToken
 * header for v2 calls. Images are downloaded once into a cache directory that mirrors the URL
 * path, and uploads stream one multipart file part with progress reports. Login, notification and
 * template calls wrap these requests and turn the JSON into model objects.
 */
package org.brineto.enerfy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.jakewharton.disklrucache.DiskLruCache;

/**
 * Obtained only through getSingleton; the one instance owns the disk cache handle, the image
 * directory and the thread pool that all requests share.
 */
public class EnerfyWebService {
	private static final String TAG = "EnerfyWebService";
	private static EnerfyWebService singleton = null;
	private static final String IMAGE_CACHE_DIRECTORY = "images";
	/**
	 * Chunk size in bytes, 16 * 1024 = 16384, used to read the file during uploadFile.
	 */
	private static final int MAX_BUFFER_SIZE = 1024 * 16;
	/**
	 * Fixed multipart boundary used only by uploadFile; postForm builds its own boundary for each
	 * request.
	 */
	private static final String BOUNDARY = "+++++";
	private static final String LINE_START = "--";
    private static final String LINE_END = "\r\n";
	/**
	 * Passed to DiskLruCache.open as both the app version and the value count; the count of 3
	 * matches the three slots (save time, lifetime, body) that putCache writes and tryCache reads,
	 * and DiskLruCache discards existing entries when the app version changes.
	 */
	private static final int CACHE_VERSION = 3;
	/**
	 * Disk cache limit of 10 * 1024 * 1024 = 10,485,760 bytes; DiskLruCache evicts least recently
	 * used entries beyond it.
	 */
	private static final int CACHE_SIZE = 1024 * 1024 * 10;
	private SharedPreferences mPrefs;
	private Context mContext;
	private LocationManager mLocation;
	/**
	 * Formats the time of the last GPS fix for the gps_time header, using the device's default
	 * locale and time zone.
	 */
	private SimpleDateFormat mDateFormat;
	private String mImageCacheDir;
	private DiskLruCache mDiskCache;
	private EnerfyApp mApp;
	/**
	 * A cached pool starts a new thread when none is idle and reuses idle ones, so concurrent
	 * requests never queue behind each other.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	
	private EnerfyWebService(Context context) {
		// Keeps the application context rather than the caller's, so the long-lived singleton does
		// not hold on to an Activity.
		mContext = context.getApplicationContext();
		mApp = EnerfyApp.getSingleton(context);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mLocation = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		mImageCacheDir = String.format("%s/%s", mContext.getCacheDir().getAbsolutePath(), IMAGE_CACHE_DIRECTORY);
		File imageCacheDir = new File(mImageCacheDir);
		// mkdir creates only the last level, which works because the app cache directory already
		// exists.
		imageCacheDir.mkdir();
		
		// Runs last so the cache opens after the context and the other fields are set.
		openCache();
	}
	
	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static EnerfyWebService getSingleton(Context context) {
		if (singleton == null)
			singleton = new EnerfyWebService(context);
		return singleton;
	}

	/**
	 * If opening fails, the error is only printed and mDiskCache keeps its previous value, which
	 * is null on the first call.
	 */
	private void openCache() {
		File dir = new File(mContext.getCacheDir(), "webcache");
		try {
			// create the cache directory if it does not exists
			if (!dir.exists())
				dir.mkdirs();

			mDiskCache = DiskLruCache.open(dir, CACHE_VERSION, CACHE_VERSION, CACHE_SIZE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * DiskLruCache.delete closes the cache and removes its files, so the handle cannot be used
	 * again until openCache reopens an empty cache in the same directory.
	 */
	public void deleteCache() {
		try {
			mDiskCache.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
		openCache();
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * characters, or null when MD5 cannot be obtained.
	 */
	public String toHash(String s) {
		MessageDigest digest = getDigest();
		if (digest != null) {
		    digest.update(s.getBytes());
		    byte messageDigest[] = digest.digest();
		    return formatDigest(messageDigest);
		}
		return null;
	}
	
	/**
	 * Masks each byte with 0xFF to get 0 to 255 and left-pads it to two hex digits; for example
	 * byte -1 becomes 255 and then "ff", and byte 10 becomes "a" and then "0a".
	 */
	public String formatDigest(byte[] data)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            String s = Integer.toHexString((int)data[i] & 0xFF);
            while (s.length() < 2)
            	s = "0"+s;
            buf.append(s);
        }
        return buf.toString();
    }
    
    /**
     * Returns a fresh MD5 instance on each call, so concurrent toHash calls share no digest state;
     * returns null if the algorithm is unavailable.
     */
    public MessageDigest getDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
    }
	
	/**
	 * Prefixes the URL with the user id, or 0 when logged out, so the same URL is cached
	 * separately for each user; hashing then turns any URL into a short lowercase hex key that the
	 * disk cache accepts.
	 */
	private String getCacheKey(String url) {
		return toHash(String.format("%d-%s", mApp.isLoggedIn() ? mApp.getUserId() : 0, url));
	}
	
	/**
	 * Returns the parsed cached JSON value, or null when there is no entry, the entry has expired,
	 * or reading or parsing fails. For example, an entry saved at time T with a lifetime of 300 is
	 * served until T + 300000 ms. An entry stored with lifetime 0 is never served once a
	 * millisecond has passed.
	 */
	private Object tryCache(String url) {
		Object response = null;
		String key = getCacheKey(url);

		try {
			DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
			if (snapshot != null) {
				Date cacheDate = new Date(Long.valueOf(snapshot.getString(0)));
				int expirationInSeconds = Integer.valueOf(snapshot.getString(1));
				String json = snapshot.getString(2);
				// Parsing happens before the expiry check, so an expired entry is still read and
				// parsed before it is dropped.
				response = new JSONTokener(json).nextValue();

				// see if we should use the cache or not
				Date currentDate = new Date();
				Calendar cal = Calendar.getInstance();
				cal.setTime(cacheDate);
				cal.add(Calendar.SECOND, expirationInSeconds);
				long expirationTime = cal.getTime().getTime();
				// The comparison is strict, so the exact expiry millisecond still counts as valid.
				if (currentDate.getTime() > expirationTime)
					response = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Writes the three slots in the order tryCache reads them and commits them as one entry; a
	 * failed write is only printed.
	 */
	private void putCache(String url, String json, int cacheTime) {
		String key = getCacheKey(url);
		try {
			DiskLruCache.Editor editor = mDiskCache.edit(key);
			Date now = new Date();
			// Saved as epoch milliseconds in text, which tryCache reads back with Long.valueOf.
			editor.set(0, String.valueOf(now.getTime()));
			editor.set(1, String.valueOf(cacheTime));
			editor.set(2, json);
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps a URL to a file under the image directory and creates its folders. For example, path
	 * "/a/b/c.png" with query "w=100&h=50" gives dirname "a/b", filename "c.png" and query folder
	 * "w100h50", so the result is images/a/b/w100h50_c.png. A path such as "/c.png" has its last
	 * slash at index 0 and goes straight into the image directory.
	 */
	private String createResourcePath(URL url) {
		// create the local cache directory if it doesn't exist
		int pathIndex = url.getPath().lastIndexOf("/");
		String filename, dirname = null;
		if (pathIndex > 0) {
			dirname = url.getPath().substring(1, pathIndex);
			filename = url.getPath().substring(pathIndex + 1);
		} else
			filename = url.getPath().substring(1);

		String finalDir = mImageCacheDir;
		if (dirname != null)
			finalDir = String.format("%s/%s", finalDir, dirname);
		String localPath;
		if (url.getQuery() != null && !url.getQuery().equals("")) {
			// Keeps only letters, digits, dots and hyphens, so the query cannot add path
			// separators or other special characters to the file name.
			String folder = url.getQuery().replaceAll("[^a-zA-Z0-9\\.\\-]", "");
			localPath = String.format("%s/%s_%s", finalDir, folder, filename);
		} else
			localPath = String.format("%s/%s", finalDir, filename);

		File localDir = new File(finalDir);
		localDir.mkdirs();
		return localPath;
	}
	
	/**
	 * Sets identification headers on each request; it must run before the connection sends
	 * anything, which every caller ensures by calling it before getResponseCode or
	 * getOutputStream.
	 */
	private void addAppHeaders(HttpURLConnection conn) {
		int appId = mContext.getResources().getInteger(R.integer.app_id);
		conn.setRequestProperty("appName", mContext.getString(R.string.app_name));
		conn.setRequestProperty("appVersion", mContext.getString(R.string.app_api_version));
		conn.setRequestProperty("appVersion2", getAppVersionName(mContext));
		conn.setRequestProperty("os", mContext.getString(R.string.app_os));
		conn.setRequestProperty("osVersion", Build.VERSION.RELEASE);
		conn.setRequestProperty("licenseKey", mContext.getString(R.string.app_license_key));
		conn.setRequestProperty("licenseKey", mContext.getString(R.string.app_license_key));
		conn.setRequestProperty("languageCode", Locale.getDefault().getLanguage());
		conn.setRequestProperty("appId", String.valueOf(appId));

		// A non-empty user malk takes precedence over the app resource value, and salk is sent
		// only when a user malk is also present; if both malk values are empty, no malk header is
		// sent.
		String malk = mContext.getString(R.string.agent_license_key);
		String userMALK = mApp.getMalk();
		String userSALK = mApp.getSalk();
		if (!userMALK.equals("")) {
			conn.setRequestProperty("malk", userMALK);
			if (!userSALK.equals(""))
				conn.setRequestProperty("salk", userSALK);
		} else if (!malk.equals(""))
			conn.setRequestProperty("malk", malk);

		try {
			// Uses the last cached GPS fix without requesting a new one; when there is none, the
			// gps headers are left out.
			Location loc = mLocation.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null) {
				Date date = new Date(loc.getTime());
				conn.setRequestProperty("gps_time", mDateFormat.format(date));
				// Locale.US forces a dot as the decimal separator, and %f prints six decimals, for
				// example 59.329300.
				conn.setRequestProperty("gps_lat", String.format(Locale.US, "%f", loc.getLatitude()));
				conn.setRequestProperty("gps_long", String.format(Locale.US, "%f", loc.getLongitude()));
				conn.setRequestProperty("gps_speed", String.format(Locale.US, "%f", loc.getSpeed()));
				conn.setRequestProperty("gps_course", String.format(Locale.US, "%f", loc.getBearing()));
				conn.setRequestProperty("gps_alt", String.format(Locale.US, "%f", loc.getAltitude()));
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns "" for null; otherwise form-encodes in UTF-8, so "a b&c" becomes "a+b%26c".
	 */
	private String urlEncode(String str) {
		if (str == null)
			return "";
		try {
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}

    /**
     * Reads the stream as UTF-8 line by line and appends "\n" to each line, so CRLF endings become
     * "\n" and a trailing newline is always added: a body of "1" becomes "1\n", which is why
     * callers trim before comparing. The stream is closed even when reading fails.
     */
    protected String convertStreamToString(final InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
        } finally {
            try {
            	input.close();
            } catch (IOException e) {

            }
        }
        return sb.toString();
    }

	/**
	 * Returns the manifest version name, or "1.0" if the package lookup fails.
	 */
	private String getAppVersionName(Context context) {
		String versionName = "1.0";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	/**
	 * Copies in 1024-byte chunks until end of stream and returns the byte count; it closes neither
	 * stream, which is left to the caller.
	 */
	private int copyStream(InputStream in, OutputStream out) throws IOException {
		final int BUFFER_SIZE = 1024;
		byte[] buffer = new byte[BUFFER_SIZE];

		int totalBytesCopied = 0;
		int bytesRead;
		while ((bytesRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);
			totalBytesCopied += bytesRead;
		}

		return totalBytesCopied;
	}
	
	/**
	 * response is whatever JSONTokener produced, usually a JSONObject or JSONArray, and
	 * responseString is the raw body. statusCode is the HTTP status, 1000 for an I/O failure, or
	 * 1001 for any other exception.
	 */
	public interface JsonRequestListener {
		public void onSuccess(Object response, String responseString) throws JSONException;
		public void onError(int statusCode, String response) throws JSONException;
	}
	
	/**
	 * Performs a GET on the pool. The cache is checked first only when enableCache is set, but a
	 * successful response without errors is written with cacheTime whether or not caching is
	 * enabled.
	 */
	public void loadJsonFeed(final String method, final boolean apiv2, final boolean enableCache, final int cacheTime, final boolean addAuthToken, final JsonRequestListener listener) {
		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				Context context = mContext;
				String authToken = mApp.getAuthToken();
				HttpURLConnection conn = null;
				String apiHost = context.getString(R.string.app_api_host);
				
				String url;
				// For v1 calls the token is added to the query with "?" or "&", depending on
				// whether the method already has a query; for example "feed?x=1" becomes
				// host/feed?x=1&authToken=... . Because the cache key is built from this full URL,
				// it also depends on the token.
				if (addAuthToken && !apiv2) {
					if (method.indexOf("?") == -1)
						url = String.format("%s/%s?authToken=%s", apiHost, method, urlEncode(authToken));
					else
						url = String.format("%s/%s&authToken=%s", apiHost, method, urlEncode(authToken));
				} else
					url = String.format("%s/%s", apiHost, method);

				try {
					if (enableCache) {
						Object cachedJson = tryCache(url);
						if (cachedJson != null) {
							// On a cache hit, responseString is the parsed value turned back into
							// text, not the original body, so its formatting can differ.
							listener.onSuccess(cachedJson, cachedJson.toString());
							return;
						}
					}

					URL connUrl = new URL(url);
					conn = (HttpURLConnection)connUrl.openConnection();
					
					if (addAuthToken && apiv2)
						conn.setRequestProperty("X-AuthToken", authToken);
					
					addAppHeaders(conn);
					
					// Redirects are not followed, so a 3xx status goes to the error branch.
					conn.setInstanceFollowRedirects(false);
					int status = conn.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						String response = convertStreamToString(in);
						
						Object json = null;
						// An empty body or a bare "1" is treated as an empty JSONObject.
						if (response.trim().equals("") || response.trim().equals("1")) {
							json = new JSONObject();
						} else
							json = new JSONTokener(response).nextValue();
							
						in.close();

						// An "errors" array in a 200 response turns into onError with its first
						// message, and such a response is not cached.
						if (json instanceof JSONObject) {
							JSONObject jobj = (JSONObject)json;
							JSONArray errors = jobj.optJSONArray("errors");
							if (errors != null && errors.length() > 0) {
								String errorMsg = errors.getString(0);
								listener.onError(status, errorMsg);
								return;
							}
						}
						putCache(url, response, cacheTime);
						listener.onSuccess(json, response);
					}
					else {
						InputStream errorStream = conn.getErrorStream();
						String errorMsg = convertStreamToString(errorStream);
						errorStream.close();
						listener.onError(status, errorMsg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						listener.onError(1000, e.getMessage());
					} catch (JSONException ex) { }
				} catch (Exception e) {
					e.printStackTrace();
					try {
						listener.onError(1001, "Exception detected during network request.");
					} catch (JSONException e2) { }
				}
				finally {
					// Runs on every path; conn is still null on a cache hit or when the URL is
					// invalid.
					if (conn != null)
						conn.disconnect();
				}
			}
			
		});
		
	}
	
    /**
     * Sends data as a UTF-8 POST body with the given content type; the URL, token and error rules
     * match loadJsonFeed, but nothing is cached.
     */
    public void postJsonFeed(final String method, final boolean apiv2, final boolean addAuthToken, final String contentType, final String data, final JsonRequestListener listener) 
    {
   	 threadPool.execute(new Runnable() {

			@Override
			public void run() {
				String authToken = mApp.getAuthToken();
				HttpURLConnection conn = null;
				String apiHost = mContext.getString(R.string.app_api_host);
				
				String url;
				if (addAuthToken && !apiv2) {
					if (method.indexOf("?") == -1)
						url = String.format("%s/%s?authToken=%s", apiHost, method, urlEncode(authToken));
					else
						url = String.format("%s/%s&authToken=%s", apiHost, method, urlEncode(authToken));
				} else
					url = String.format("%s/%s", apiHost, method);

				try {
					URL connUrl = new URL(url);
					conn = (HttpURLConnection)connUrl.openConnection();
					
					if (addAuthToken && apiv2)
						conn.setRequestProperty("X-AuthToken", authToken);
					
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", contentType);
					addAppHeaders(conn);
					conn.setInstanceFollowRedirects(false);
					
					OutputStream os = conn.getOutputStream();
			    	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	    			writer.write(data);
					// Closing the writer completes the body before getResponseCode asks for the
					// reply.
					writer.close();

					int status = conn.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						String response = convertStreamToString(in);
						in.close();
						
						Object json = null;
						if (response.trim().equals("") || response.trim().equals("1"))
							json = new JSONObject();
						else
							json = new JSONTokener(response).nextValue();

						if (json instanceof JSONObject) {
							JSONObject jobj = (JSONObject)json;
							JSONArray errors = jobj.optJSONArray("errors");
							if (errors != null && errors.length() > 0) {
								String errorMsg = errors.getString(0);
								listener.onError(status, errorMsg);
								return;
							}
						}
						listener.onSuccess(json, response);
					}
					else {
						InputStream errorStream = conn.getErrorStream();
						String errorMsg = convertStreamToString(errorStream);
						errorStream.close();
						listener.onError(status, errorMsg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						listener.onError(1000, e.getMessage());
					} catch (JSONException ex) { }
				} catch (Exception e) {
					e.printStackTrace();
					try {
						listener.onError(1001, "Exception detected during network request.");
					} catch (JSONException e2) { }
				}
				finally {
					if (conn != null)
						conn.disconnect();
				}
			}
				   	
   	 });
   }
	
	/**
	 * Sends each key of jobj as one multipart form part. Keys starting with "storage-" lose that
	 * 8-character prefix, and their Base64 value decodes to a UTF-8 path relative to
	 * files/Templates/Storage whose file bytes are sent; for example "storage-photo" becomes part
	 * "photo". All other values are Base64-decoded and sent as raw bytes.
	 */
	public void postForm(final String method, final boolean apiv2, final boolean addAuthToken, final JSONObject jobj, final JsonRequestListener listener) 
	{
	  	 threadPool.execute(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				String authToken = mApp.getAuthToken();
				HttpURLConnection conn = null;
				String apiHost = mContext.getString(R.string.app_api_host);
				
				String url;
				if (addAuthToken && !apiv2) {
					if (method.indexOf("?") == -1)
						url = String.format("%s/%s?authToken=%s", apiHost, method, urlEncode(authToken));
					else
						url = String.format("%s/%s&authToken=%s", apiHost, method, urlEncode(authToken));
				} else
					url = String.format("%s/%s", apiHost, method);
				
				// Built from the current milliseconds, so each request gets its own boundary.
				String boundary =  "------" + Long.toString(System.currentTimeMillis());
				
				String storagePath = String.format("%s/%s", String.format("%s/%s", mContext.getFilesDir().getAbsolutePath(), "Templates"), "Storage");

				
				DataOutputStream request = null;
				try {
					URL connUrl = new URL(url);
					conn = (HttpURLConnection)connUrl.openConnection();
					
					if (addAuthToken && apiv2)
						conn.setRequestProperty("X-AuthToken", authToken);
					
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
					addAppHeaders(conn);
					
					conn.setInstanceFollowRedirects(false);
    			    
    		    	request = new DataOutputStream(conn.getOutputStream());
    		    	Iterator<String> iter = jobj.keys();
    		    	while (iter.hasNext()) {
    		    		String name = iter.next();
    		    		String data = jobj.getString(name);
    		    		byte[] byteData;
    		    		if (name.startsWith("storage-")) {
    		    			name = name.substring(8);
    		    			byte[] keyArray = Base64.decode(data, Base64.DEFAULT);
    		    			String filePath = String.format("%s/%s", storagePath, new String(keyArray, "UTF-8"));
    		    			File file = new File(filePath);
    		    			// The file length is cast to int, and the whole file is read into one
    		    			// array of that size.
    		    			int length = (int)file.length();
    		    			byteData = new byte[length];
    		    			FileInputStream is = new FileInputStream(filePath);
    		    			try {
	    		    			is.read(byteData, 0, byteData.length);
    		    			} finally {
	    		    			is.close();
    		    			}
    		    		} else
    		    			byteData = Base64.decode(data, Base64.DEFAULT);
    		    		
    		    		request.writeBytes(LINE_START + boundary + LINE_END);
        		    	request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"");
        		    	request.writeBytes(LINE_END + LINE_END);
        		    	request.write(byteData);
        		    	request.writeBytes(LINE_END);
    		    	}

    		        // The closing delimiter adds "--" after the boundary to end the multipart
    		        // body.
    		        request.writeBytes(LINE_START + boundary + LINE_START + LINE_END);
    			    
					int status = conn.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						String response = convertStreamToString(in);
			    		// Unlike the other requests, the reply must parse as a JSONObject; an
			    		// empty body, "1" or an array throws and is reported as 1001.
			    		JSONObject json = new JSONObject(response);
						in.close();
						
						JSONArray errors = json.optJSONArray("errors");
						if (errors != null && errors.length() > 0) {
							String errorMsg = errors.getString(0);
							listener.onError(status, errorMsg);
						}
						else
							listener.onSuccess(json, response);
					}
					else {
						InputStream errorStream = conn.getErrorStream();
						String errorMsg = convertStreamToString(errorStream);
						errorStream.close();
						listener.onError(status, errorMsg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						listener.onError(1000, e.getMessage());
					} catch (JSONException ex) { }
				} catch (Exception e) {
					e.printStackTrace();
					try {
						listener.onError(1001, "Exception detected during network request.");
					} catch (JSONException e2) { }
				} finally {
					if (conn != null)
						conn.disconnect();
					// Closes the request stream after disconnecting, ignoring any close failure
					// beyond printing it.
					if (request != null) {
						try {
							request.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
	  	 });
	  }
	
	public interface LoginListener {
		public void onSuccess(String authToken, JSONObject user) throws JSONException;
		public void onError(int statusCode, String response) throws JSONException;
	}

	/**
	 * Posts data with the v1 token in the query and expects an object with "user" and "authToken";
	 * if either is missing, the JSONException is caught by postJsonFeed and turns into onError
	 * 1001.
	 */
	public void createLogin(String data, String contentType, final LoginListener listener) {
		postJsonFeed("createLogin", false, true, contentType, data, new JsonRequestListener() {

			@Override
			public void onSuccess(Object response, String responseString) throws JSONException {
				JSONObject jobj = (JSONObject)response;
				JSONObject user = jobj.getJSONObject("user");
				String authToken = jobj.getString("authToken");
				listener.onSuccess(authToken, user);
			}

			@Override
			public void onError(int statusCode, String response) throws JSONException {
				listener.onError(statusCode, response);
			}
			
		});
	}
	
	/**
	 * Sends form-encoded credentials without a token and reads the same two fields as createLogin.
	 */
	public void login(String username, String password, final LoginListener listener) {
		postJsonFeed("login", false, false, "application/x-www-form-urlencoded",
				String.format("username=%s&password=%s", urlEncode(username), urlEncode(password)), new JsonRequestListener() {

			@Override
			public void onSuccess(Object response, String responseString) throws JSONException {
				JSONObject jobj = (JSONObject)response;
				String authToken = jobj.getString("authToken");
				JSONObject user = jobj.getJSONObject("user");
				listener.onSuccess(authToken, user);
			}

			@Override
			public void onError(int statusCode, String response) throws JSONException {
				listener.onError(statusCode, response);
			}
			
		});
	}
	
	/**
	 * A GET with the cache disabled and cacheTime 0; createIfNotExists is sent as 1 or 0, and both
	 * tokens are URL-encoded into the query.
	 */
	public void loginVia(int userType, String authToken, String authTokenSecret, boolean createIfNotExists, final LoginListener listener) {
		loadJsonFeed(String.format("loginVia?userType=%d&authToken=%s&authTokenSecret=%s&createIfNotExists=%d", userType, urlEncode(authToken), urlEncode(authTokenSecret), createIfNotExists ? 1 : 0), false, false, 0, false, new JsonRequestListener() {

			@Override
			public void onSuccess(Object response, String responseString) throws JSONException {
					JSONObject jobj = (JSONObject)response;
					String token = jobj.getString("authToken");
					JSONObject user = jobj.getJSONObject("user");
					listener.onSuccess(token, user);
			}

			@Override
			public void onError(int statusCode, String response) throws JSONException {
				listener.onError(statusCode, response);
			}
		});
	}
	
	public interface NotificationListener {
		public void onSuccess(List<EnerfyNotification> notifications) throws JSONException;
		public void onError(int statusCode, String response) throws JSONException;
	}

	/**
	 * As a v2 call, the token goes in the X-AuthToken header; the response must be a JSON array,
	 * or the cast fails and the listener receives 1001.
	 */
	public void getNotifications(final NotificationListener listener) {
		loadJsonFeed("v2/Notifications", true, false, 0, true, new JsonRequestListener() {
			
			@Override
			public void onSuccess(Object response, String responseString) throws JSONException {
				JSONArray jarr = (JSONArray)response;
				List<EnerfyNotification> notifications = loadNotificationsFromJson(jarr);
				listener.onSuccess(notifications);
			}
			
			@Override
			public void onError(int statusCode, String response) throws JSONException {
				listener.onError(statusCode, response);
			}
		});
	}
	
	public interface ResourceListener {
		public void onSuccess(String localPath) throws JSONException;
		public void onError(int statusCode, String response) throws JSONException;
	}

	
	/**
	 * Returns a local file path for an image, downloading it only when no file exists at the path
	 * from createResourcePath; a cached file is reused with no expiry check.
	 */
	public void loadResource(final String externalUrl, final ResourceListener listener) {
		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					String imageHost = mContext.getString(R.string.app_image_host);
					String externalResource = null;
					// A leading slash is kept as it is, so "/a.png" and "a.png" both become the
					// image host followed by "/a.png".
					if (externalUrl.indexOf("/") == 0) // if it starts with a slash, then do not add a slash
						externalResource = String.format("%s%s", imageHost, externalUrl);
					else
						externalResource = String.format("%s/%s", imageHost, externalUrl);
					
					URL url = new URL(externalResource);
					String localPath = createResourcePath(url);
					
					// if it already exists in the cache, just return its local path
					File localFile = new File(localPath);
					if (localFile.exists()) {
						listener.onSuccess(localPath);
						return;
					}
					
					// load the file via HTTP
					conn = (HttpURLConnection)url.openConnection();
					int status = conn.getResponseCode();
					// getInputStream throws on an error status, which is reported as 1000 through
					// the IOException handler.
					InputStream in = conn.getInputStream();
					if (status == HttpURLConnection.HTTP_OK && in != null) {
						// downloaded beside it first, so that only a whole file stands at the cache path
						File partFile = File.createTempFile(localFile.getName(), ".part", localFile.getParentFile());
						FileOutputStream out = new FileOutputStream(partFile);
						try {
							copyStream(in, out);
							out.close();
							partFile.renameTo(localFile);
						} finally {
							out.close();
							in.close();
							// Removes the partial file, which still exists at this point only if
							// the copy or rename did not finish.
							partFile.delete();
						}
						listener.onSuccess(localPath);
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						listener.onError(1000, e.getMessage());
					} catch (JSONException ex) { }
				} catch (Exception e) {
					e.printStackTrace();
					try {
						listener.onError(1001, "Exception detected during network request.");
					} catch (JSONException e2) { }
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}		
		});
	}

	/**
	 * Expects a "packages" array whose entries each have "packageId" and "templates"; any missing
	 * key throws. The template list is attached to the package before it is filled, and because it
	 * is the same list object, the later additions show up in the package.
	 */
	private List<AppPackage> loadPackagesFromJson(JSONObject jobj) throws JSONException {
		List<AppPackage> packages = new ArrayList<AppPackage>();
		JSONArray jpackages = jobj.getJSONArray("packages");
		for (int i = 0; i < jpackages.length(); i++) {
			JSONObject jpackage = jpackages.getJSONObject(i);
			AppPackage p = new AppPackage();
			List<AppTemplate> templates = new ArrayList<AppTemplate>();
			p.setPackageId(jpackage.getInt("packageId"));
			p.setTemplates(templates);
			packages.add(p);
			
			JSONArray jtemplates = jpackage.getJSONArray("templates");
			for (int j = 0; j < jtemplates.length(); j++) {
				JSONObject jtemplate = jtemplates.getJSONObject(j);
				AppTemplate t = new AppTemplate();
				t.readFromJson(jtemplate);
				templates.add(t);
			}
		}
		return packages;
	}
	
	/**
	 * Builds one EnerfyNotification for each array element, in array order.
	 */
	private List<EnerfyNotification> loadNotificationsFromJson(JSONArray jobjs) throws JSONException {
		List<EnerfyNotification> notifications = new ArrayList<EnerfyNotification>();
		for (int i = 0; i < jobjs.length(); i++) {
			JSONObject jobj = jobjs.getJSONObject(i);
			EnerfyNotification n = new EnerfyNotification();
			n.readFromJson(jobj);
			notifications.add(n);
		}
		return notifications;
	}
	
	public interface TemplateListener {
		public void onSuccess(List<AppPackage> packages) throws JSONException;
		public void onError(int statusCode, String response) throws JSONException;
	}
	
	/**
	 * Posts a body such as isLive=1&appId=7&templateVersions=..., where isLive is 0 for test
	 * builds, and expects the result in the "packages" layout.
	 */
	public void loadAppViews(String versions, final TemplateListener listener) {
		int appId = mContext.getResources().getInteger(R.integer.app_id);
		String poststr = String.format("isLive=%d", mApp.isTestVersion() ? 0 : 1);
		poststr += String.format("&appId=%d", appId);
		poststr += "&templateVersions=" + urlEncode(versions);
		postJsonFeed("appTemplates", false, true, "application/x-www-form-urlencoded", poststr, new JsonRequestListener() {
			
			@Override
			public void onSuccess(Object response, String responseString) throws JSONException {
				JSONObject jobj = (JSONObject)response;
				List<AppPackage> packages = loadPackagesFromJson(jobj);
				listener.onSuccess(packages);
			}
			
			@Override
			public void onError(int statusCode, String response) throws JSONException {
				listener.onError(statusCode, response);
			}
		});
	}
	
	/**
	 * Looks up the type from the URL's file extension; returns null when no type is known for it.
	 */
	public static String getMimeType(String url) {
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}

	public interface FileUploadListener {
		public void onSuccess() throws JSONException;
		public void onError(int statusCode, String response) throws JSONException;
		/**
		 * per is the fraction sent so far, from 0 to 1, relative to the full multipart length.
		 */
		public void onProgress(float per) throws JSONException;
	}

	/**
	 * Streams one file as a multipart "file" part. fileType and category go into the query
	 * together with the v1 token, with a 15-second connect timeout and a 120-second read timeout.
	 */
	public void uploadFile(final String filePath, final int fileType, final String category, final FileUploadListener listener) throws JSONException {
		threadPool.execute(new Runnable() {

			@Override
			public void run() {
				String authToken = mApp.getAuthToken();
				String apiHost = mContext.getString(R.string.app_api_host);
				String url = String.format("%s/uploadFile?authToken=%s&type=%d&category=%s", apiHost, urlEncode(authToken), fileType, category);
				
				HttpURLConnection conn = null;
				OutputStream os = null;
				FileInputStream inputStream = null;
				try {
				    URL connectURL = new URL(url);
				    conn = (HttpURLConnection)connectURL.openConnection();
				    conn.setRequestMethod("POST");
				    conn.setConnectTimeout(15000);
				    conn.setReadTimeout(120000);
				    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				    addAppHeaders(conn);

					conn.setInstanceFollowRedirects(false);
				    
				    StringBuilder contentBuild = new StringBuilder();
				    String mimeType = getMimeType(filePath);
				    File file = new File(filePath);
				    String fileName = file.getName();
				    
				    String name = "file";
				    contentBuild.append(LINE_START).append(BOUNDARY).append(LINE_END);
				    contentBuild.append("Content-Disposition: form-data; name=\"").append(name).append("\";");
				    contentBuild.append(" filename=\"").append(fileName).append('"').append(LINE_END);
				    contentBuild.append("Content-Type: ").append(mimeType).append(LINE_END).append(LINE_END);
				    
				    byte[] headerData = contentBuild.toString().getBytes("UTF-8");
				    byte[] footerData = (LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END).getBytes("UTF-8");

				    int length = (int)file.length();
				    inputStream = new FileInputStream(filePath);

					// Fixed-length mode needs the exact count of bytes written: for example, a
					// 150-byte header, a 10000-byte file and the 13-byte footer give 10163.
					// Writing a different number of bytes makes the request fail.
					int contentLength = headerData.length + footerData.length + length;
					Log.d(TAG, "Content Length: " + String.valueOf(contentLength));
				    // Must be set before getOutputStream, which starts sending the body.
				    conn.setFixedLengthStreamingMode(contentLength);
				    conn.setDoOutput(true);
				    os = conn.getOutputStream();
				    os.write(headerData);
				    int sent = headerData.length;

				    // create a buffer of maximum size
				    byte[] buffer = new byte[MAX_BUFFER_SIZE];
				    int bytesRead = inputStream.read(buffer, 0, MAX_BUFFER_SIZE);
				    
				    // read file and write it into form...
				    while (bytesRead > 0) {
				      os.write(buffer, 0, bytesRead);
				      sent += bytesRead;
				      bytesRead = inputStream.read(buffer, 0, MAX_BUFFER_SIZE);
				      // Reports sent divided by contentLength; in the example above, a single
				      // chunk gives 10150 / 10163, about 0.9987, and the footer bytes are never
				      // reported.
				      listener.onProgress((float)sent / (float)contentLength);
				    }

				    os.write(footerData);
				    sent += footerData.length;

				    os.flush();
					Log.d(TAG, "Sent " + sent + " of " + contentLength);
				    
					int status = conn.getResponseCode();
					// A 200 response that contains an "errors" array becomes onError; any other
					// status is reported with an empty message.
					if (status == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						String response = convertStreamToString(in);
			    		JSONObject json = new JSONObject(response);
				    	JSONArray errors = json.optJSONArray("errors");
						if (errors != null && errors.length() > 0)
							listener.onError(status, errors.getString(0));
						else
							listener.onSuccess();
					}
					else {
						listener.onError(status, "");
					}
				} catch (IOException e) {
					e.printStackTrace();
					try {
						listener.onError(1000, e.getMessage());
					} catch (JSONException ex) { }
				} catch (Exception e) {
					e.printStackTrace();
					try {
						listener.onError(1001, "Exception detected during network request.");
					} catch (JSONException e2) { }
				} finally {
					// Closes the file and the request stream on every path, ignoring close
					// failures, before disconnecting.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) { }
					}
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) { }
					}
					if (conn != null)
						conn.disconnect();
				}
			}
		});
	}

}
