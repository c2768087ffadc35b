/*
 * Sends crash reports and fetches app settings as form-encoded HTTP POSTs to a configurable base
 * URL, then stores a watch time taken from each reply. postErrorLog gathers device details saved
 * in SharedPreferences, adds the caller's error context, encodes every field and posts the result
 * to posterror.php. getAppSetting posts only the app id to getAppSetting.php. Both go through
 * toNetworkPost, which first checks isConnected. Both then hand the reply text to saveSetting,
 * which may write the "anr_watch_time" preference.
 */
package com.lansario.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class NetworkClient {

    /**
     * Read once per instance from the "crash.reports.url" system property, falling back to a
     * default. Endpoint file names are appended directly, so the value must end with '/'.
     */
    private final String URL = System.getProperty("crash.reports.url", "https://crash-reports.example/wits/crash/");
    /**
     * Used only to look up the connectivity service in isConnected.
     */
    private Context mContext = null;

    public NetworkClient(Context context){
        mContext = context;
    }

    /**
     * Returns true once the POST gets a reply, even if storing the returned setting then fails.
     * Returns false on any exception from building the URL or from the request.
     */
    public boolean postErrorLog(
            SharedPreferences sp,
            String errorLog,
            String utcTime,
            String timeZone,
            String errorType,
            String sceneName,
            String loadedLevel,
            String unlockedLevels,
            int launchCount,
            long sessionTime,
            long sceneSessionTime
            ){

        boolean isSuccessful = false;
        // Each missing preference falls back to a placeholder ("-1", "Unknown", "0.0" or "_"), so
        // every field is always present in the body.
        String appId = sp.getString("appId","-1");
        String appVersion = sp.getString("appVersion","Unknown");
        String buildCode = sp.getString("buildCode","-1");
        String osVersion = sp.getString("osVersion","-1");
        String deviceModel = sp.getString("deviceModel","-1");
        String manufacture = sp.getString("manufacture","-1");
        String deviceType = sp.getString("deviceType","-1");
        String osLocale = sp.getString("osLocale","-1");
        String uniqueDeviceId = sp.getString("uniqueDeviceId","-1");
        String sysMemory = sp.getString("sysMemory","-1");
        String processorCount = sp.getString("processorCount","-1");
        String processorType = sp.getString("processorType","-1");

        String swidth = sp.getString("swidth","-1");
        String sheight = sp.getString("sheight","-1");
        String sdpi = sp.getString("sdpi","0.0");

        String gDeviceName = sp.getString("gDeviceName","_");
        String gDeviceVendor = sp.getString("gDeviceVendor","_");
        String gMemory = sp.getString("gMemory","-1");
        String maxTextureSize = sp.getString("maxTextureSize","-1");


        // The 29 placeholders are filled in order from the array built by encoded, so the two
        // lists must keep the same order and count. For example, launchCount 3 becomes "3" through
        // String.valueOf. The leading '&' makes the body start with an empty pair.
        String parameters = String.format(
                "&appId=%s" +
                        "&appVersion=%s" +
                        "&buildCode=%s" +
                        "&osVersion=%s" +
                        "&deviceModel=%s" +
                        "&manufacture=%s" +
                        "&deviceType=%s" +
                        "&osLocale=%s" +
                        "&uniqueDeviceId=%s" +
                        "&sysMemory=%s" +
                        "&processorCount=%s" +
                        "&processorType=%s" +
                        "&swidth=%s" +
                        "&sheight=%s" +
                        "&sdpi=%s" +
                        "&gDeviceName=%s" +
                        "&gDeviceVendor=%s" +
                        "&gMemory=%s" +
                        "&maxTextureSize=%s" +
                        "&error_log=%s" +
                        "&utcTime=%s" +
                        "&timeZone=%s" +
                        "&errorType=%s" +
                        "&sceneName=%s" +
                        "&launchCount=%s" +
                        "&sessionTime=%s" +
                        "&sceneSessionTime=%s" +
                        "&loadedLevel=%s" +
                        "&unlockedLevels=%s",
                encoded(appId,
                appVersion,
                buildCode,
                osVersion,
                deviceModel,
                manufacture,
                deviceType,
                osLocale,
                uniqueDeviceId,
                sysMemory,
                processorCount,
                processorType,
                swidth,
                sheight,
                sdpi,
                gDeviceName,
                gDeviceVendor,
                gMemory,
                maxTextureSize,
                errorLog,
                utcTime,
                timeZone,
                errorType,
                sceneName,
                launchCount,
                sessionTime,
                sceneSessionTime,
                loadedLevel,
                unlockedLevels)
        );

        try {
            URL url = new URL(URL+"posterror.php");
            String result = toNetworkPost(url, parameters);
            Global.Log("ANRS",result);
            // Set before saveSetting runs, so a parse failure there still reaches the catch but
            // leaves the result true.
            isSuccessful = true;

            saveSetting(sp, result);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccessful;
    }

    /**
     * Returns false only when the request itself fails. Errors while storing the reply are caught
     * separately below.
     */
    public boolean getAppSetting(SharedPreferences sp){
        boolean isSuccessful = true;
        String appId = sp.getString("appId","-1");
        String parameters = String.format("&appId=%s", appId);
        String result;
        try {
            URL url = new URL(URL+"getAppSetting.php");
            result = toNetworkPost(url, parameters);
            Global.Log("ANRS",result);
        } catch (Exception e) {
            isSuccessful = false;
            e.printStackTrace();
            return isSuccessful;
        }

        // A failure while storing the settings still counts as a successful request
        try {
            saveSetting(sp,result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccessful;
    }

    /**
     * Returns the whole response body with line breaks removed, because readLine strips
     * terminators ("1500\n" becomes "1500"). It throws "No Network" without opening a connection
     * when isConnected is false.
     */
    public String toNetworkPost(URL url, String parameters) throws Exception{
        // Performs blocking network I/O; must not be called on the main thread.

        String outputs= "";

        if(!isConnected()){
            throw new Exception("No Network");
        } else {

            try {
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                // The connect timeout is 20 seconds.
                conn.setConnectTimeout(20000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("USER-AGENT", "Mozilla/5.0");
                conn.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low byte of each char. That is lossless here because
                // the encoded values are plain ASCII.
                wr.writeBytes(parameters);
                wr.flush();
                wr.close();

                String line = "";
                // For an HTTP 404 response, getInputStream throws FileNotFoundException, which is
                // reported below as "Invalid URL."
                InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                outputs = sb.toString();
                reader.close();
            }
            catch (UnknownHostException e) {
                throw new Exception("No Network, or slow network");
            } catch (FileNotFoundException ef){
                throw new Exception("Invalid URL.");
            }
        }

        return  outputs;

    }

    /**
     * Only Wi-Fi or cellular transports count as connected, so an active network on any other
     * transport, such as Ethernet, gives false. API 23 and above uses NetworkCapabilities; older
     * releases use NetworkInfo types.
     */
    public boolean isConnected(){
        boolean connected = false;

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (cm == null){ return  connected; }
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(
                    cm.getActiveNetwork());
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    connected = true;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    connected = true;
                }
            }
        } else {
            if ( cm == null ) { return  connected; }
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if( activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    connected = true;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    connected = true;
                }
            }
        }
        return  connected;
    }

    /**
     * Only the first ';'-separated token of the reply is used. For example, "1500;abc" stores
     * 1500, while "500;abc" or "abc;1500" changes nothing.
     */
    private void saveSetting(SharedPreferences sp, String str){

        if(str != "" && str != "0") {
            StringTokenizer st = new StringTokenizer(str, ";");
            if (st.hasMoreTokens()) {
                String s = st.nextToken();
                // isInteger does not bound length, so an overlong digit string makes parseLong
                // throw NumberFormatException. That exception is not caught here, so it reaches
                // the caller's catch.
                if (isInteger(s)) {
                    long anrWatchTime = Long.parseLong(s);
                    // Values of 800 or less are ignored, and any previously stored watch time
                    // stays in place.
                    if (anrWatchTime > 800) {
                        try {
                            // commit writes synchronously on the calling thread.
                            sp.edit().putLong("anr_watch_time", anrWatchTime).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public boolean isInteger(String str) {
        // Radix 10 is assumed.
        return isInteger(str, 10);
    }

    /**
     * Accepts an optional leading '-' followed by at least one digit valid in the radix. For
     * example, "-12" gives true, while "-", "" and "1a" give false. A null argument throws
     * NullPointerException at isEmpty.
     */
    public boolean isInteger(String str, int radix) {
        if (str.isEmpty()) return false;
        for (int i = 0; i < str.length(); i++) {
            if (i == 0 && str.charAt(i) == '-') {
                if (str.length() == 1) return false;
                else continue;
            }
            // Character.digit returns -1 for any char that is not a digit in this radix, which
            // rejects the whole string.
            if (Character.digit(str.charAt(i), radix) < 0) return false;
        }
        return true;
    }

    /** The values form-encoded (UTF-8), so that a '&', '=', '+' or space in a stack trace stays in its field. */
    private Object[] encoded(Object... values) {
        Object[] encoded = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            try {
                // String.valueOf turns null into "null" and numbers into decimal text before
                // encoding. For example, "a b&c" becomes "a+b%26c".
                encoded[i] = URLEncoder.encode(String.valueOf(values[i]), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported by the platform, so this wrap turns an exception that
                // cannot occur into an unchecked one.
                throw new IllegalStateException(e);
            }
        }
        return encoded;
    }

}
