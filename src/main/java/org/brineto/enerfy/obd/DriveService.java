/*
 * Client for the app's backend: it builds HTTP requests that carry the app's identity headers,
 * uploads drive files with progress, queries partial drives, syncs travel data, fetches the OBD
 * computer list and downloads firmware. The constructor derives three base URLs from string
 * resources, and every request method builds on one of them. Upload and the partial-drive queries
 * use HttpURLConnection and also attach the last GPS fix as headers. The other calls use the
 * Apache DefaultHttpClient, which setupHttp creates fresh for each call and which is shut down in
 * that call's finally block. Failures reach callers as WebServiceException: non-200 statuses keep
 * their code, while I/O and JSON errors are wrapped.
 */
package org.brineto.enerfy.obd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.R;

public class DriveService {

    public static final String TAG = "DriveService";

    /**
     * Fixed address strings kept as public constants; the request methods build their URLs from
     * the resource-derived fields instead.
     */
    public static final String EmulatorToWcfAddress = "http://10.0.2.2:8080/API.GreaterThan/";

    public static final String EmulatorToAzureEmulatorAddress = "http://10.0.2.2:8080/";

    public static final String DeviceToWcfAddress = "http://192.168.1.11:80/API.GreaterThan/";

    public static final String DeviceToAzureEmulatorAddress = "http://192.168.1.11:80/";

    public static final String HostLoopbackIp = "10.0.2.2:8080";

    public static final String RealServerIp10 = "10.253.147.83:80";

    public static final String RealServerIp192 = "192.168.1.11:80";

    /**
     * Application singleton; supplies the malk and salk values that addAppHeaders sends.
     */
    private EnerfyApp mApp;

    private Context mContext;

    /**
     * Session token sent raw as X-AuthToken, URL-encoded as the authToken query parameter, or
     * HTML-encoded as Auth-token, depending on the endpoint.
     */
    private String mAuthToken;

    /**
     * Replaced by setupHttp at the start of each Apache-based call and shut down in that call's
     * finally block, so a client lives for exactly one request.
     */
    private DefaultHttpClient mHttpClient;

    private String mLastResponse;

    private LocationManager mLocation;

    /**
     * Pattern in the default locale and time zone; it formats the GPS fix time for the gps_time
     * header, e.g. "2020-01-31 14:05:09".
     */
    private SimpleDateFormat mDateFormat;



    /**
     * Base for the upload endpoint: drive host plus "/DriveService.svc/", so host H gives
     * "H/DriveService.svc/".
     */
    private String DRIVE_URL = "";

    /**
     * Base for the getOBDComputers and setLatestOBDComputer calls: the API host followed by "/".
     */
    private String API_URL = "";

    /**
     * Base for the v2/drive endpoints: the drive host followed by "/", without the service segment
     * that DRIVE_URL adds.
     */
    private String API_DRIVE_URL = "";

    /**
     * Connect timeout for the Apache client only; the HttpURLConnection methods set their own
     * 15,000 ms connect timeouts.
     */
    public static final int CONNECTION_TIMEOUT_MS = 30000;

    /**
     * Receives upload progress as a whole percentage computed from bytes written so far over the
     * total.
     */
    public interface UploadCallback {
        public void onProgress(int percent);
    }

    /**
     * Resolves the base URLs once from resources; changing the host resources affects only
     * instances created afterwards.
     */
    public DriveService(Context context, String authToken) {

        mContext = context;
        mApp = EnerfyApp.getSingleton(context);
        DRIVE_URL = context.getString(R.string.app_drive_host).concat("/DriveService.svc/");
        API_URL = context.getString(R.string.app_api_host).concat("/");
        API_DRIVE_URL = context.getString(R.string.app_drive_host).concat("/");

        mLocation = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mAuthToken = authToken;
    }

    /**
     * Percent-encodes with UTF-8 form encoding, so "a b&c" becomes "a+b%26c"; if the charset is
     * rejected, the input string is returned unchanged.
     */
    private String urlEncode(String str)  {
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return str;
    }

    public String getLastResponse() {
        return mLastResponse;
    }

    /**
     * Sets a 30 s connect timeout and a UTF-8 content charset; no socket read timeout is set here.
     */
    protected DefaultHttpClient createHttpClient() {
        final DefaultHttpClient client = new DefaultHttpClient();
        HttpParams hp = client.getParams();
        HttpConnectionParams.setConnectionTimeout(hp, CONNECTION_TIMEOUT_MS);
        HttpProtocolParams.setContentCharset(hp, "UTF-8");
        return client;
    }

    /**
     * Reads versionName from the package manager and falls back to "1.0" when the package lookup
     * throws NameNotFoundException.
     */
    private String getAppVersionName(Context context) {
        String version = "1.0";
        try {
            PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException ex){}
        return version;
    }

    /**
     * Identity headers for Apache requests. Most values come from resources, plus the OS release
     * and the default locale's language code.
     */
    protected void addAppHeaders(HttpRequestBase httpBase) {

        int appId = mContext.getResources().getInteger(R.integer.app_id);

        httpBase.setHeader("appName", mContext.getString(R.string.app_name));
        httpBase.setHeader("appVersion", mContext.getString(R.string.app_api_version));
        httpBase.setHeader("appVersion2", getAppVersionName(mContext));
        httpBase.setHeader("os", mContext.getString(R.string.app_os));
        httpBase.setHeader("osVersion", Build.VERSION.RELEASE);
        httpBase.setHeader("licenseKey", mContext.getString(R.string.app_license_key));
        httpBase.setHeader("languageCode", Locale.getDefault().getLanguage());
        httpBase.setHeader("appId", String.valueOf(appId));

        String agentLicenseKey = mContext.getString(R.string.agent_license_key);
        String malk = mApp.getMalk(), salk = mApp.getSalk();

        // License-key precedence: a non-empty app malk wins and is paired with salk only when salk
        // is non-empty; otherwise a non-empty agent license key is sent as malk; if both are
        // empty, neither header is sent.
        if (!malk.equals("") ) {
            httpBase.setHeader("malk", malk);
            if (!salk.equals(""))
                httpBase.setHeader("salk", salk);

        } else {
            if (!agentLicenseKey.equals(""))
                httpBase.setHeader("malk", agentLicenseKey);
        }
    }

    /**
     * Same header set and malk/salk precedence as the Apache overload, plus GPS headers taken from
     * the last known fix.
     */
    private void addAppHeaders(HttpURLConnection connection) {

        int appId = this.mContext.getResources().getInteger(R.integer.app_id);
        connection.setRequestProperty("appName", this.mContext.getString(R.string.app_name));
        connection.setRequestProperty("appVersion", this.mContext.getString(R.string.app_api_version));
        connection.setRequestProperty("appVersion2", getAppVersionName(this.mContext));
        connection.setRequestProperty("os", this.mContext.getString(R.string.app_os));
        connection.setRequestProperty("osVersion", Build.VERSION.RELEASE);
        connection.setRequestProperty("licenseKey", this.mContext.getString(R.string.app_license_key));
        connection.setRequestProperty("languageCode", Locale.getDefault().getLanguage());
        connection.setRequestProperty("appId", String.valueOf(appId));

        String agentLicenseKey = this.mContext.getString(R.string.agent_license_key);
        String malk = this.mApp.getMalk(), salk = this.mApp.getSalk();

        if (!malk.equals("") ) {
            connection.setRequestProperty("malk", malk);
            if (!salk.equals(""))
                connection.setRequestProperty("salk", salk);

        } else {
            if (!agentLicenseKey.equals(""))
                connection.setRequestProperty("malk", agentLicenseKey);
        }

        /* Add GPS location */
        try {
            // Uses the cached fix only, with no new location request, so headers can describe a
            // position from long ago or be absent entirely.
            Location location = mLocation.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location!=null) {
                Date date = new Date(location.getTime());
                connection.setRequestProperty("gps_time", mDateFormat.format(date));
                // Locale.US with %f gives a dot decimal and six places, e.g. 59.329323, whatever
                // the device locale.
                connection.setRequestProperty("gps_lat",
                        String.format(Locale.US, "%f", location.getLatitude()));
                connection.setRequestProperty("gps_long",
                        String.format(Locale.US, "%f", location.getLongitude()));
                connection.setRequestProperty("gps_speed",
                        String.format(Locale.US, "%f", location.getSpeed()));
                connection.setRequestProperty("gps_course",
                        String.format(Locale.US, "%f", location.getBearing()));
                connection.setRequestProperty("gps_alt",
                        String.format(Locale.US, "%f", location.getAltitude()));
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    private void setupHttp() {
        mHttpClient = createHttpClient();
    }

    /**
     * Copies in 1024-byte blocks until read returns a count of zero or less, then closes the input
     * first and the output second.
     */
    public void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Shifts a UTC epoch time by the current zone and DST offsets. For example, at UTC+1 during
     * DST, 3,600,000 + 3,600,000 ms are added. The offsets are taken for the present moment, not
     * for the given time.
     */
    private long toLocalTime(long milliseconds) {
        Calendar c = Calendar.getInstance();
        long localMilliseconds = milliseconds;
        localMilliseconds += c.get(Calendar.ZONE_OFFSET);
        localMilliseconds += c.get(Calendar.DST_OFFSET);
        return localMilliseconds;
    }

    /**
     * Decodes the stream as UTF-8 and rebuilds it line by line, so "a\r\nb" comes back as "a\nb\n"
     * with every line ending in "\n". The input stream is closed even when reading fails.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        // an answer without a body has no stream
        if (is == null) return "";

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();

        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }


    /**
     * Streams a drive file as the POST body and returns the parsed JSON reply. A body that is not
     * valid JSON yields an empty JSONObject instead of an error.
     */
    public JSONObject uploadFile(String fileName, Date startDate, boolean isFinal, UploadCallback onProgress) throws WebServiceException {

        JSONObject response = new JSONObject();

        // The Auth-token header gets the HTML-escaped token, unlike the raw X-AuthToken used by
        // the v2 endpoints.
        String encodedAuthToken = TextUtils.htmlEncode(mAuthToken);
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        OutputStream os = null;
        // Size is read before sending and used only as the denominator for progress percentages.
        long fileSize = new File(fileName).length();

        StringBuilder url_string = new StringBuilder();
        // Query carries the start time shifted to local milliseconds and finalChunk as 1 or 0,
        // e.g. "AddDrive4?driveStartTime=1580479509000&finalChunk=1".
        url_string.append(DRIVE_URL).append("AddDrive4?")
                .append(String.format("%s=%d&", "driveStartTime",
                        toLocalTime(startDate.getTime())))
                .append(String.format("%s=%d", "finalChunk", isFinal ? 1 : 0));

        try {
            URL url = new URL(url_string.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "text/plain");
            urlConnection.setRequestProperty("Auth-token", encodedAuthToken);
            urlConnection.setConnectTimeout(15000);
            // Long 120 s read timeout so the server has time to process a large body before it
            // answers.
            urlConnection.setReadTimeout(120000);
            addAppHeaders(urlConnection);
            // With redirects off, a 3xx reply is not followed and falls into the non-200 error
            // branch.
            urlConnection.setInstanceFollowRedirects(false);

            is = new FileInputStream(fileName);
            os = urlConnection.getOutputStream();

            // Progress is reported after each 4 KiB write; for example, after 8192 of 20480 bytes
            // it reports 8192*100/20480 = 40.
            byte[] buf = new byte[4096];
            long totalSent = 0;
            int count;

            while ((count = is.read(buf, 0, buf.length)) != -1 ) {
                totalSent += count;
                os.write(buf, 0, count);
                if (onProgress != null) {
                    onProgress.onProgress((int) (totalSent * 100 / fileSize));
                }
            }

            // Reading the response code completes the request; the status must be checked before
            // choosing the error stream or the input stream.
            int responseCode = urlConnection.getResponseCode();
            if ( responseCode != 200 ) {
                // getErrorStream can be null when the reply has no body; convertStreamToString
                // then returns "", so the exception message is empty.
                String error = convertStreamToString( urlConnection.getErrorStream() );
                throw new WebServiceException(error, responseCode);
            } else {
                String body = convertStreamToString( urlConnection.getInputStream() );
                try {
                    response = new JSONObject(body);
                } catch (JSONException e) {
                }
            }
        } catch (IOException ex) {
            Log.d(TAG, ex.toString());
            // Any I/O failure, including connect and read timeouts, becomes a WebServiceException
            // built from the cause rather than from a status code.
            throw new WebServiceException(ex);
        } finally {

            // Closes the file, then the request body, then releases the connection, whether the
            // upload succeeded or threw.
            if ( is != null )
                try {
                    is.close();
                } catch (IOException e) {}

            if ( os != null )
                try {
                    os.close();
                } catch (IOException e) {}

            if ( urlConnection != null )
                urlConnection.disconnect();
        }

        return response;
    }


    /**
     * GET v2/drive/lastpartial for one box; returns the parsed reply, or an empty JSONObject when
     * the body is not JSON.
     */
    public JSONObject getLastPartial(String serialNumber) throws WebServiceException {

        JSONObject result = new JSONObject();

        // The serial is HTML-escaped, not URL-encoded, before it is placed in the query.
        String sn = TextUtils.htmlEncode(serialNumber);
        HttpURLConnection urlConnection = null;
        StringBuilder url_string = new StringBuilder();
        url_string.append(API_DRIVE_URL).append("v2/drive/lastpartial?")
                .append(String.format("%s=%s", "boxId", sn));

        Log.i(TAG, String.format("getLastPartial", url_string.toString()));

        // Opening the connection has its own try so that failures before any request state exists
        // are wrapped the same way.
        try {
            URL url = new URL(url_string.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException ex) {
            Log.d(TAG, ex.toString());
            throw new WebServiceException(ex);
        }

        try {

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("X-AuthToken", mAuthToken);
            urlConnection.setConnectTimeout(15000);
            // Short 15 s read timeout, unlike the 120 s used for uploads, because this request
            // sends no body.
            urlConnection.setReadTimeout(15000);
            addAppHeaders(urlConnection);
            urlConnection.setInstanceFollowRedirects(false);

            int responseCode = urlConnection.getResponseCode();
            if ( responseCode != 200 ) {
                String error = convertStreamToString( urlConnection.getErrorStream() );
                throw new WebServiceException(error, responseCode);
            } else {
                String body = convertStreamToString( urlConnection.getInputStream() );
                try {
                    result = new JSONObject(body);
                } catch (JSONException e) {
                }
            }

        } catch (IOException ex) {
            Log.d(TAG, ex.toString());
            throw new WebServiceException(ex);
        } finally {

            if ( urlConnection != null )
                urlConnection.disconnect();
        }

        return result;
    }


    /**
     * Same flow as getLastPartial but against lastpartial2, with optional motion context instead
     * of a box id.
     */
    public JSONObject getLastPartial2(DetectedActivity activity, boolean isDriver)
            throws WebServiceException
    {

        JSONObject result = new JSONObject();

        HttpURLConnection urlConnection = null;
        StringBuilder url_string = new StringBuilder();
        // networkNames is always sent, and always empty, so the query starts
        // "lastpartial2?networkNames=".
        url_string.append(API_DRIVE_URL).append("v2/drive/lastpartial2?")
                .append(String.format("%s=%s", "networkNames", "") );

        // A null activity omits both activity fields. Otherwise its type and confidence are
        // appended as integers, e.g. "&activity=0&confidence=80&isDriver=true".
        if (activity != null)
        {
            url_string.append( String.format("&%s=%d", "activity", activity.getType()) );
            url_string.append( String.format("&%s=%d", "confidence", activity.getConfidence()) );
        }

        url_string.append( String.format("&%s=%s", "isDriver", isDriver ? "true" : "false" ) );

        Log.i(TAG, String.format("getLastPartial", url_string.toString()));

        try {
            URL url = new URL(url_string.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException ex) {
            Log.d(TAG, ex.toString());
            throw new WebServiceException(ex);
        }

        try {

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("X-AuthToken", mAuthToken);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            addAppHeaders(urlConnection);
            urlConnection.setInstanceFollowRedirects(false);

            int responseCode = urlConnection.getResponseCode();
            if ( responseCode != 200 ) {
                String error = convertStreamToString( urlConnection.getErrorStream() );
                throw new WebServiceException(error, responseCode);
            } else {
                String body = convertStreamToString( urlConnection.getInputStream() );
                try {
                    result = new JSONObject(body);
                } catch (JSONException e) {
                }
            }

        } catch (IOException ex) {
            Log.d(TAG, ex.toString());
            throw new WebServiceException(ex);
        } finally {

            if ( urlConnection != null )
                urlConnection.disconnect();
        }

        return result;
    }


    /**
     * Asks v2/drive/mini for the last travel id known for a serial number. Returns -1 when the
     * server answers 404; any other non-200 status throws.
     */
    public int getTravelData(String serialNumber) throws WebServiceException {

        int lastTravelId = -1;
        final String sn = urlEncode(serialNumber);

        setupHttp();

        String url = API_DRIVE_URL.concat("v2/drive/mini?serialNo=" + sn);
        HttpGet httpGet = new HttpGet(url);

        try {
            httpGet.setHeader("Accept", "application/json");
            addAppHeaders(httpGet);
            httpGet.setHeader("X-AuthToken", mAuthToken);

            HttpResponse response = mHttpClient.execute(httpGet);
            int status = response.getStatusLine().getStatusCode();

            if ( status == HttpStatus.SC_NOT_FOUND) {
                // not found
                lastTravelId = -1;

            } else if ( status == HttpStatus.SC_OK) {
                // extract data

                InputStream ips  = response.getEntity().getContent();
                String responseString = convertStreamToString(ips);
                // A 200 reply must be a JSON object with an integer lastTravelId; a missing or
                // non-numeric value throws JSONException, which is wrapped below.
                JSONObject obj = new JSONObject(responseString);

                ips.close();

                lastTravelId =  obj.getInt("lastTravelId");

            } else {
                throw new WebServiceException("HTTP error " + status, status);
            }
        } catch (IOException e) {
            throw new WebServiceException(e);
        } catch (JSONException e) {
            throw new WebServiceException(e);
        } finally {
            // Shutting down here releases the per-call client on every path, so the next call must
            // run setupHttp again.
            mHttpClient.getConnectionManager().shutdown();
        }

        return lastTravelId;
    }

    /**
     * POSTs {"serialNo": serial, "travels": [...]} to v2/drive/mini; only status 200 counts as
     * success and the reply body is not read.
     */
    public void postTravelData(
            String serialNumber,
            JSONArray travels) throws WebServiceException {

        final String token = urlEncode(mAuthToken);

        setupHttp();

        String url = API_DRIVE_URL.concat("v2/drive/mini");

        HttpPost httpPost = new HttpPost(url);

        try {
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/json");
            addAppHeaders(httpPost);
            httpPost.setHeader("X-AuthToken", mAuthToken);

            JSONObject json = new JSONObject();
            json.put("serialNo", serialNumber);

            json.put("travels", travels);

            // StringEntity is built without a charset argument, so the body uses the library's
            // default encoding even though the content type is JSON.
            StringEntity se = new StringEntity(json.toString());
            httpPost.setEntity(se);

            HttpResponse response = mHttpClient.execute(httpPost);

            int status = response.getStatusLine().getStatusCode();

            if ( status != HttpStatus.SC_OK) {
                throw new WebServiceException("HTTP error " + status, status);
            }

        } catch (IOException e) {
            throw new WebServiceException(e);
        } catch (JSONException e) {
            throw new WebServiceException(e);
        } finally {
            mHttpClient.getConnectionManager().shutdown();
        }
    }


    private DeviceItem parseComputer(JSONObject json) throws JSONException {

        int computerId = json.getInt("computerId");
        String descriptiveName = json.getString("descriptiveName");
        DeviceItem.NetworkType networkType = DeviceItem.NetworkType.valueOf(json.getInt("networkType"));
        String networkName = json.getString("networkName");
        String friendlyNetworkName = json.getString("friendlyNetworkName");
        String pinCode = json.getString("pinCode");
        DeviceItem.ProtocolType protocolType = DeviceItem.ProtocolType.ELM;
        String protocolNameString = json.getString("protocolType");
        if (protocolNameString.equals("ELM"))
            protocolType = DeviceItem.ProtocolType.ELM;
        else if (protocolNameString.equals("GoPoint"))
            protocolType = DeviceItem.ProtocolType.GoPoint;
        String imageUrl = json.getString("imageUrl");
        String description = json.getString("description");
        boolean computerUsed = json.getBoolean("computerUsed");
        int obdTimeout = json.getInt("obdTimeout");

        DeviceItem deviceItem = new DeviceItem(
                computerId,
                descriptiveName,
                networkType,
                networkName,
                friendlyNetworkName,
                pinCode,
                protocolType,
                imageUrl,
                description,
                computerUsed,
                obdTimeout);
        return deviceItem;
    }

    /**
     * Builds one DeviceItem per array element with the JSONObject constructor, keeping server
     * order; an empty array yields an empty list.
     */
    private ArrayList<DeviceItem> parseComputers(JSONArray travels) throws JSONException {

        ArrayList<DeviceItem> computers = new ArrayList<DeviceItem>();

        for (int i=0; i<travels.length(); i++) {
            JSONObject o = travels.getJSONObject(i);
            computers.add(new DeviceItem(o));
        }

        return computers;

    }

    /**
     * Fetches the OBD computer list. The token goes URL-encoded in the query and phoneBrand is
     * fixed at 2. Returns an empty list when the reply has no entity.
     */
    public ArrayList<DeviceItem> getDeviceItems() throws WebServiceException {

        final String token = urlEncode(mAuthToken);
        ArrayList<DeviceItem> computers = new ArrayList<DeviceItem>();

        setupHttp();

        StringBuilder url_string = new StringBuilder();
        url_string.append(API_URL)
                .append("getOBDComputers?")
                .append(String.format("authToken=%s", token))
                .append(String.format("&phoneBrand=%s", Integer.valueOf(2).toString()));

        HttpPost httpPost = new HttpPost(url_string.toString());

        try {
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            addAppHeaders(httpPost);

            HttpResponse response = mHttpClient.execute(httpPost);

            int status = response.getStatusLine().getStatusCode();

            if ( status != HttpStatus.SC_OK) {
                throw new WebServiceException("HTTP error " + status, status);
            }

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream in = entity.getContent();
                String responseString = convertStreamToString(in);
                JSONObject obj = new JSONObject(responseString);

                // json.errors
                JSONArray errors = obj.getJSONArray("errors");
                if (errors.length() > 0)
                {
                    String err = errors.getString(0);
                    throw new WebServiceException(err, 0);
                }

                // json.computers
                computers = parseComputers(obj.getJSONArray("computers"));
            }

        } catch (IOException e) {
            throw new WebServiceException(e);
        } catch (JSONException e) {
            throw new WebServiceException(e);
        } finally {
            mHttpClient.getConnectionManager().shutdown();
        }

        return computers;
    }


    /**
     * Sends the same getOBDComputers request as getDeviceItems, but saves the whole JSON reply to
     * fileName instead of parsing the device list.
     */
    public void loadObdExecToFile(String fileName) throws WebServiceException {

        final String token = urlEncode(mAuthToken);

        setupHttp();

        StringBuilder url_string = new StringBuilder();
        url_string.append(API_URL)
                .append("getOBDComputers?")
                .append(String.format("authToken=%s", token))
                .append(String.format("&phoneBrand=%s", Integer.valueOf(2).toString()));

        HttpPost httpPost = new HttpPost(url_string.toString());

        try {
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            addAppHeaders(httpPost);

            HttpResponse response = mHttpClient.execute(httpPost);

            int status = response.getStatusLine().getStatusCode();

            if ( status != HttpStatus.SC_OK) {
                throw new WebServiceException("HTTP error " + status, status);
            }

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream in = entity.getContent();
                String responseString = convertStreamToString(in);
                // The body is parsed only to check errors; a reply with errors throws before the
                // file is opened, so an existing file is left untouched.
                JSONObject obj = new JSONObject(responseString);

                // json.errors
                JSONArray errors = obj.getJSONArray("errors");
                if (errors.length() > 0) {
                    String err = errors.getString(0);
                    throw new WebServiceException(err, 0);
                }

                FileOutputStream fs = new FileOutputStream(fileName);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fs, "UTF-8"));
                try {
                    // Writes the text produced by convertStreamToString, so every line in the
                    // saved file ends in "\n" regardless of the server's line endings.
                    bw.write(responseString);
                } finally {
                    bw.close();
                    fs.close();
                }
            }

        } catch (IOException e) {
            throw new WebServiceException(e);
        } catch (JSONException e) {
            throw new WebServiceException(e);
        } finally {
            mHttpClient.getConnectionManager().shutdown();
        }

    }


    /**
     * Downloads a fixed binary from the image host over plain HTTP and stores it at fullpath.
     */
    public void loadObd2FirmwareToFile(String fullpath) throws WebServiceException {

        String url = String.format(
            "http://%s/obdsource/iOBD2_android_1.bin",
            mContext.getResources().getString(R.string.app_image_host));

        setupHttp();

        HttpGet httpGet = new HttpGet(url);
        try {

            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");
            addAppHeaders(httpGet);

            HttpResponse response = mHttpClient.execute(httpGet);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new WebServiceException("HTTP error " + status, status);
            }

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream in = entity.getContent();

                // Writes to a ".tmp" sibling first, so an interrupted download leaves fullpath
                // holding its previous contents.
                File tmpFile = new File( fullpath + ".tmp");
                FileOutputStream fs = new FileOutputStream(tmpFile);
                byte[] buffer = new byte[1024];
                int count = 0;

                try {
                    // Bytes are copied unchanged, without convertStreamToString, which would
                    // decode and alter binary data.
                    while( (count=in.read(buffer)) != -1 ) {
                        fs.write(buffer, 0, count);
                    }
                } finally {
                    fs.close();
                    in.close();
                }

                // The rename result only decides whether the debug line is logged; the method
                // returns normally either way.
                if (tmpFile.renameTo(new File(fullpath)))
                    Log.d(TAG, "Yes");
            }
        } catch (IOException e) {
            throw new WebServiceException(e);
        } finally {
            mHttpClient.getConnectionManager().shutdown();
        }
    }


    /**
     * Tells the API which computer is now the latest one. Success needs a 200 status and, when a
     * body is present, an empty errors array.
     */
    public void updateDeviceItem(int computerId) throws WebServiceException {

        final String token = urlEncode(mAuthToken);

        setupHttp();

        StringBuilder url_string = new StringBuilder();
        url_string.append(API_URL).append("setLatestOBDComputer?")
                .append(String.format("authToken=%s", token))
                .append(String.format("&computerId=%s", Integer.valueOf(computerId).toString()) );

        HttpPost httpPost = new HttpPost(url_string.toString());

        try {
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            addAppHeaders(httpPost);

            HttpResponse response = mHttpClient.execute(httpPost);

            int status = response.getStatusLine().getStatusCode();

            if ( status != HttpStatus.SC_OK) {
                throw new WebServiceException("HTTP error " + status, status);
            }

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream in = entity.getContent();
                String responseString = convertStreamToString(in);
                JSONObject obj = new JSONObject(responseString);

                // json.errors
                JSONArray errors = obj.getJSONArray("errors");
                if (errors.length() > 0)
                {
                    String err = errors.getString(0);
                    throw new WebServiceException(err, 0);
                }
            }

        } catch (IOException e) {
            throw new WebServiceException(e);
        } catch (JSONException e) {
            throw new WebServiceException(e);
        } finally {
            mHttpClient.getConnectionManager().shutdown();
        }

    }


    /**
     * InputStream wrapper that counts bytes read one at a time and reports progress to the
     * callback.
     */
    public class MyHttpFileStream extends InputStream {

        private InputStream mInputStream;
        private long mFileSize;
        private long mPosition;
        private UploadCallback mCallback;

        public MyHttpFileStream(InputStream stream, long fileSize, UploadCallback callback) {
            mInputStream = stream;
            mFileSize = fileSize;
            mPosition = 0;
            mCallback = callback;
        }

        @Override
        public int read() throws IOException {
            int ch = mInputStream.read();
            // The position advances on every call, including the one that returns -1 at end of
            // stream.
            mPosition++;
            // Reports only on exact 4096-byte boundaries. With mFileSize 16384, the call at
            // position 8192 reports 8192 / 16384 * 100 = 50.
            if ((mPosition % 4096) == 0) {
                int percentage = (int) ((float) mPosition / (float) mFileSize * 100);
                mCallback.onProgress(percentage);
            }
            return ch;
        }
    };

}
