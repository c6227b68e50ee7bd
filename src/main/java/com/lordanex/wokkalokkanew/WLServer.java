/*
 * Sends JSON requests to the chat service over HttpURLConnection and keeps one login session for
 * the whole process in static state. init installs a shared cookie store and reads the network
 * state once. Each request then checks the network flag and, unless the call is itself the login,
 * logs in first with the stored credentials. If the server answers with status AUTHREQ, it logs in
 * again and repeats the request. onNetworkChanged updates the network flag from outside, and
 * requestVersion separately scrapes the store page for the published app version.
 */
package com.lordanex.wokkalokkanew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WLServer {
    final static String LOG_TAG = "WLServer";
    public final static String host = System.getProperty("wl.server.host", "https://api.chatservice.example");
    final static String storeUrl = System.getProperty("wl.store.url", "https://play.google.com/store/apps/details?id=com.lordanex.wokkalokkanew&hl=en");
    static final boolean DEBUG_LOG = false;
    /**
     * Holds the session cookie set by the login reply. Because it is installed as the default
     * handler, every later HttpURLConnection sends that cookie back, which is what keeps isAuth
     * meaningful.
     */
    private static CookieManager cookieManager=new CookieManager();
    /**
     * Set only by reauth. A failed request never clears it, so an expired session is noticed only
     * through an AUTHREQ reply.
     */
    static private boolean isAuth=false;
    static private boolean _hasNetwork=false;
    static private boolean _isInit=false;

    public static void init()
    {
        // Every request calls init, so after the first run this returns at once.
        if(_isInit==true) return;
        CookieHandler.setDefault(cookieManager);
        System.setProperty("http.keepAlive","true"); // for Android
        // The network flag is read only here; after this, only onNetworkChanged changes it.
        onNetworkChanged(hasNetwork(getContext()));
        _isInit=true;
    }

    /**
     * Logs in with the stored login and password and records the outcome in isAuth. It passes
     * isAuthTry=true so that request skips its own login check, which would otherwise call reauth
     * again. With no context it returns false and leaves isAuth unchanged; blank credentials set
     * isAuth to false.
     */
    static private boolean reauth(){
        boolean auth;
        Context context = getContext();
        if(context==null) {
            return false;
        }
        String login = PrefHelper.Companion.getLogin();
        String pass = PrefHelper.Companion.getPassword();
        if(StringUtils.isBlank(login) || StringUtils.isBlank(pass)){
            WLog.d(LOG_TAG,"No login or pass. Reauth fail");
            isAuth=false;
            return false;
        }
        WLog.d(LOG_TAG,"reauth");
        JSONObject res = null;
        try {
            // The credentials go in the POST body: a URL is kept in server and proxy logs.
            res = request("/auth/login?service=1", new JSONObject().put("login", login).put("password", pass), true);
        } catch (JSONException e) {
            WLog.e(LOG_TAG, e);
        }
        // A null reply counts as a failed login. That covers no network, a failed connection or a
        // JSON error.
        auth=isOK(res);
        WLog.d(LOG_TAG,"reauth: "+auth);
        isAuth= auth;
        return auth;
    }

    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only when the reply's "status" field is exactly "OK". A null reply or a missing status
     * gives false.
     */
    public static boolean isOK(JSONObject answer){
        if(answer==null) return false;
        String status = answer.optString("status");
        return "OK".equals(status);
    }

    static public void sendSipDuration(int duration){
        WLog.d(LOG_TAG, "sendSipDuration = "+duration);
        // The reply is dropped, so a failed send shows only in the log.
        request("/my/setsipduration?sipDuration=" + duration);
    }

    public static JSONObject request(String url){
        return request(url, null,false);
    }

    public static JSONObject request(String url, JSONObject args){
        return request(url, args,false);
    }

    /**
     * Returns the parsed reply, or null when offline, when the login fails, or when connecting,
     * reading or parsing throws. A non-null args sends a JSON POST; null sends a plain GET.
     * isAuthTry=true skips the login check.
     */
    public static JSONObject request(String url, JSONObject args, boolean isAuthTry){
        init();
        if(_hasNetwork!=true) {
            WLog.d(LOG_TAG,"request hasNetwork="+_hasNetwork);
            return null;
        }
        if(isAuthTry==false)
        {
            if(isAuth!=true)
            {
                boolean reauth = reauth();
                if(reauth!=true)
                {
                    WLog.d(LOG_TAG,"request reauth="+reauth);
                    return null;
                }
            }
        }

        HttpURLConnection urlConnection = null;
        JSONObject res = null;
        try {
            // url is appended to host unchanged, so callers must encode query values themselves,
            // as stopSipCallRequest does with encodeParam.
            URL u = new URL(host+url);
            urlConnection = (HttpURLConnection) u.openConnection();
            if(args!=null){
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("content-type", "application/json; charset=utf-8");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                OutputStream out = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                writer.write(args.toString());
                writer.flush();
                // Closing the writer finishes the body before getInputStream sends the request and
                // reads the response.
                writer.close();
            }
            // On an HTTP error status getInputStream throws. The catch below then logs it, and
            // null is returned.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            String answer= convertInputStreamToString(in);
            WLog.d(LOG_TAG,"request"+" Answer:"+ host+":"+answer);
            res = new JSONObject(answer);
            String status = res.optString("status");
            // For example, an expired session answers {"status":"AUTHREQ"}. If reauth succeeds,
            // the same url and args are sent again with the new cookie. If it fails, the AUTHREQ
            // reply itself is returned, which isOK treats as failure.
            if("AUTHREQ".equals(status)){
                WLog.d(LOG_TAG,"request Returned "+status);
                boolean reAuth = reauth();
                if(reAuth){
                    //reauth ok
                    res = request(url, args,false);
                }
            }

        } catch (Exception e) {
            WLog.e(LOG_TAG,e);
        }finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return res;

    }

    /**
     * Synchronized on the class, so only one stop action is in flight at a time. Unlike request,
     * it returns the raw reply text, encodes login into the query, and does not retry on AUTHREQ.
     */
    synchronized static public String stopSipCallRequest(String login, boolean isAuthTry){
        init();
        if(_hasNetwork!=true) return null;
        if(isAuthTry==false){
            if(isAuth!=true){
                boolean reauth = reauth();
                if(reauth!=true){
                    //reauth fail
                    return null;
                }
            }
        }

        try {
            URL u = new URL(host+"/chat/action?to="+encodeParam(login)+"&action=stopSipVideoCall");
            HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("content-type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                return convertInputStreamToString(in);
            } catch (FileNotFoundException e) {
                WLog.e(LOG_TAG, e);
                return null;
            } finally {
                urlConnection.disconnect();
            }
        } catch (ConnectException e){
            WLog.e(LOG_TAG,e);
            return null;
        } catch (Exception e) {
            WLog.e(LOG_TAG,e);
            return null;
        }
    }

    /**
     * Fetches the store page and returns the first text in an element of class "htlgb" that
     * matches three single digits separated by single characters, such as "2.4.1". It returns null
     * when nothing matches or the fetch fails. It skips init and the network check, and waits at
     * most 30 seconds.
     */
    public static String requestVersion(){
        WLog.d(LOG_TAG,"----//ver requestVersion ");
        String res = null;
        try {


            Connection con = Jsoup.connect(storeUrl)
                    .timeout(30 * 1000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com");

            Element doc = con.get();
            Elements docformated = doc.getElementsByClass("htlgb");
            // Only a text that reads as a version is taken; none leaves null.
            for(int i=0;i<docformated.size();i++){
                String text = docformated.get(i).text();
                // Each part must be one digit, so "10.2.1" is rejected and the loop moves on.
                if(Pattern.matches("^[0-9]{1}.[0-9]{1}.[0-9]{1}$",text)) { res = text; break; }
            }
            WLog.d(LOG_TAG,"----//ver request Answer: "+res);
        }catch (Exception e){
            WLog.e(LOG_TAG,e);
        }
        return res;
    }

    /**
     * Joins the lines without their line breaks, which leaves a one-document JSON reply parseable.
     * The reader uses the default charset.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line;
        StringBuilder result = new StringBuilder();
        while((line = bufferedReader.readLine()) != null)
            result.append(line);

        inputStream.close();
        return result.toString();

    }

    /**
     * While this flag is false, request and stopSipCallRequest return null without connecting.
     */
    static  public void onNetworkChanged(boolean isConnected){
        _hasNetwork=isConnected;
    }

    /**
     * Returns null until the application context is set; reauth then reports failure.
     */
    static private Context getContext(){
        if(WLApplication.context!=null){
            return WLApplication.context;
        }else{
            WLog.e(LOG_TAG,"No context");
        }
        return null;
    }

    /**
     * A network that is still connecting counts as available, so an early request may fail and be
     * logged instead of skipped.
     */
    static public boolean hasNetwork(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMgr==null) return false;
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if(activeInfo==null) return false;

        boolean res = activeInfo.isConnectedOrConnecting();
        return res;

    }
}
