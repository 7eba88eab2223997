/*
 * Talks JSON over HTTP POST to a licence and app-scan web service, keeping one shared client in
 * static fields that is rebuilt whenever the keycode, language, country or partner ID changes.
 * getInstance checks connectivity and the keycode, builds a ClientInfo that every request carries
 * as authRequest, and returns the cached client. Each public call serializes its body with Gson
 * and goes through postRequest, which tries the shuffled hosts in turn, checks an optional licence
 * status header, gathers response headers for drainHeaders, and parses the body. A pass in which
 * every host fails blocks further requests for fifteen minutes unless resetCongestion clears the
 * block.
 */
package com.obdator.engine.common.license;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obdator.engine.net.HttpClient;
import com.obdator.engine.common.CloudModels;
import com.obdator.engine.common.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class StradaClient {
    /**
     * Cached client plus the keycode, language, country and partner string it was built for;
     * getInstance compares a freshly built string against sessionKey to decide whether to discard
     * the instance.
     */
    private static StradaClient instance = null;
    private static String sessionKey = null;

    private static Gson gson = new Gson();

    // Settings: the service is reached on this machine (the licence server stand-in) unless set.
    private static String HTTPS_SCHEME = System.getProperty("engine.strada.scheme", "http://");
    private static String PORT_SUFFIX = System.getProperty("engine.strada.port", ":18443");

    /**
     * When non-null, buildHostList puts only this host in the list.
     */
    private static String customHost = System.getProperty("engine.strada.host", "127.0.0.1");

    /**
     * Base URLs that sendWithRetry tries in list order; the constructor shuffles them once, so the
     * order can differ between client instances.
     */
    private List<String> hosts = null;
    /**
     * Epoch milliseconds of the last pass in which every host failed; 0 means no block is active.
     */
    private long lastCongestionTime = 0L;

    private String apiKey = null;
    /**
     * Client identity placed in the authRequest field of every JSON body built in this class.
     */
    private StradaTypes.ClientInfo authRequest = null;

    /** HTTP response headers collected since the last drain */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Lets readResponse fill headers and drainHeaders copy and clear them without interleaving.
     */
    private final Object headerLock = new Object();

    public StradaClient(List<String> hostList, String apiKey, StradaTypes.ClientInfo authRequest) {
        this.hosts = hostList;
        this.apiKey = apiKey;
        this.authRequest = authRequest;
        // Collections.shuffle reorders hostList in place, so the caller must pass a modifiable
        // list and sees it reordered as well.
        shuffleHosts();
    }

    /**
     * Static method to return a client instance
     * @param context Context to use
     * @param keycode Keycode for login
     * @param deviceID The device ID
     * @param partnerID Partner ID for the client provider
     * @param keepCongestion Keep prior congestion state
     * @param resetLocale Use US English
     * @return A StradaClient instance
     * @throws MissingKeycodeException No keycode was given
     * @throws NoConnectionException No connection was available
     */
    public static StradaClient getInstance(Context context, String keycode, String deviceID, String
            partnerID, boolean keepCongestion, boolean resetLocale) throws MissingKeycodeException,
            NoConnectionException {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            String keyCode = null;
            if (keycode != null) {
                // Dashes are removed, so "AB-CD" becomes "ABCD"; a keycode made only of dashes
                // leaves an empty string and is rejected below.
                keyCode = keycode.replace("-", "");
            }
            if (keyCode == null || keyCode.length() < 1)
                throw new MissingKeycodeException("Communications aborted due to missing keycode");
            // With resetLocale, language and country are fixed to en and USA instead of being read
            // from the device locale.
            String lang = resetLocale ? "en" : Locale.getDefault().getLanguage();
            String loc = resetLocale ? "USA" : Locale.getDefault().getISO3Country();
            // Any change in keycode, language, country or partner ID drops the cached instance, so
            // the block below builds a client with a matching ClientInfo; a null partnerID appears
            // in the key as the text null.
            String totalKey = keyCode + lang + loc + partnerID;
            if (!totalKey.equals(sessionKey)) {
                sessionKey = totalKey;
                instance = null;
                LogUtil.info("Reset m_strada to null after a parameter replacement");
            }
            if (instance == null) {
                String version = "3.0.0.0";
                try {
                    version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.error("Could not retrieve package version", e);
                }
                String myversion = version;
                try {
                    String parts[] = version.split("\\.");
                    if (Integer.parseInt(parts[0]) < 3) {
                        myversion = "3.0.0.0";
                    }
                } catch (Exception e) {
                    myversion = "3.0.0.0";
                }
                // The OS version sent is the API level as text, e.g. "33".
                String osVersion = Build.VERSION.SDK_INT + "";
                StradaTypes.ClientInfo sai = new StradaTypes.ClientInfo(deviceID, partnerID, loc, myversion, osVersion, lang, keyCode);
                instance = new StradaClient(buildHostList(), "YOUR_API_KEY", sai);
            }
            // Unless keepCongestion is set, each successful call clears any congestion block, so
            // the next request is tried at once.
            if (instance != null && !keepCongestion) {
                instance.resetCongestion();
            }
            return instance;
        }
        // Without a connected network the cached client still has its block cleared before
        // NoConnectionException is thrown, so a later call after reconnecting is not refused.
        if (instance != null) {
            instance.resetCongestion();
        }
        throw new NoConnectionException("No connection to Internet");
    }

    private static List<String> buildHostList() {
        List<String> newHosts = new ArrayList<>();

        if (StradaClient.customHost == null) {
            newHosts.add(HTTPS_SCHEME + "hosta.api.example" + StradaClient.PORT_SUFFIX + "/StradaSvc/");
            newHosts.add(HTTPS_SCHEME + "hostb.api.example" + StradaClient.PORT_SUFFIX + "/StradaSvc/");
        } else {
            newHosts.add(HTTPS_SCHEME + StradaClient.customHost + StradaClient.PORT_SUFFIX + "/StradaSvc/");
        }

        return newHosts;
    }

    private void shuffleHosts() {
        Random rnd = new Random(System.nanoTime());
        Collections.shuffle(hosts, rnd);
    }

    public StradaTypes.ResponseEnvelope checkLicense(String uid, String password)
            throws CongestionException, AuthException, ServiceException {
        // Credentials are optional: if uid or password is null, only authRequest is sent.
        Map<String, Object> body = new HashMap<>();
        body.put("authRequest", this.authRequest);
        if (uid == null || password == null) {
            // No credentials supplied
        } else {
            body.put("username", uid);
            body.put("password", password);
        }
        return postRequest("CheckLicense?apiKey=" + apiKey, gson.toJson(body), false,
                StradaTypes.ResponseEnvelope.class);
    }

    public CloudModels.ScanResponse lookupApps(String[] md5s, boolean detectOnly, String scanType)
            throws CongestionException, AuthException, ServiceException {
        Map<String, Object> body = new HashMap<>();
        body.put("authRequest", this.authRequest);
        // Gson writes the md5s array as a JSON array and detectOnly as a JSON boolean.
        body.put("md5s", md5s);
        body.put("onlyDetections", detectOnly);
        body.put("scanType", scanType);
        return postRequest("2.0/LookupApps?apiKey=" + apiKey, gson.toJson(body), false,
                CloudModels.ScanResponse.class);
    }

    public CloudModels.ScanResponse scanApps(CloudModels.FileScanInfo[] info, boolean detectOnly)
            throws CongestionException, AuthException, ServiceException {
        Map<String, Object> body = new HashMap<>();
        body.put("authRequest", this.authRequest);
        body.put("apps", info);
        body.put("onlyDetections", detectOnly);
        return postRequest("2.0/ScanApps?apiKey=" + apiKey, gson.toJson(body), false,
                CloudModels.ScanResponse.class);
    }

    public StradaTypes.ResultStatus sendDeviceInfo(String body) throws CongestionException,
            AuthException, ServiceException {
        // The body is sent exactly as given, unlike the other calls that build JSON from a map, so
        // the caller supplies the whole JSON document.
        return postRequest("2.0/SendDeviceInfo?apiKey=" + this.apiKey, body, false, StradaTypes.ResultStatus.class);
    }

    /**
     * Shared path for every request: optional encoded licence header, send with host failover,
     * then Gson parse into responseClass; a null body yields a null result.
     */
    private <T> T postRequest(String method, String requestBody, boolean includeLicense, Class<T> responseClass)
            throws CongestionException, AuthException, ServiceException {
        String authReq = this.encodeAuthHeader(includeLicense);
        String responseBody = this.sendWithRetry(method, requestBody, authReq);
        return this.parseJson(responseBody, responseClass);
    }

    /**
     * Returns null unless includeLicense is set; otherwise the ClientInfo JSON in Base64 with
     * NO_WRAP, so it fits in a single header value.
     */
    private String encodeAuthHeader(boolean includeLicense) {
        String authReq = null;
        if (includeLicense)
            authReq = Base64.encodeToString(gson.toJson(this.authRequest).getBytes(), Base64.NO_WRAP);
        return authReq;
    }

    /**
     * A null body gives null rather than an error, and malformed JSON is rethrown as
     * ServiceException.
     */
    private <T> T parseJson(String responseBody, Class<T> responseClass) throws ServiceException {
        T result = null;
        try {
            if (responseBody != null) {
                result = gson.fromJson(responseBody, responseClass);
            }
        } catch (JsonSyntaxException e) {
            throw new ServiceException(e);
        }
        return result;
    }

    private String sendWithRetry(String method, String requestBody, String authReq)
            throws ServiceException, CongestionException, AuthException {
        // While an earlier block is active this throws before any host is contacted.
        checkCongestion();

        StringBuilder failures = new StringBuilder();
        // The first host that answers returns at once; later hosts are reached only after an
        // HttpException from the earlier ones.
        for (String host : this.hosts) {
            try {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                if (authReq != null) {
                    headers.put("WRSAM-LIC-REQ", authReq);
                }
                HttpClient client = new HttpClient();
                HttpClient.HttpResponse response = client.post(host + method, headers, requestBody);
                return readResponse(response);
            } catch (HttpClient.HttpException re) {
                // Record this, then try the next host
                failures.append(re.getLocalizedMessage());
                failures.append("; ");
            } catch (HttpClient.NetworkException | HttpClient.ResponseException ex) {
                // Network and response errors end the whole call as AuthException without trying
                // the remaining hosts.
                throw new AuthException(ex);
            } catch (Exception ex) {
                // Unexpected processing error; permanently fail the call
                throw new ServiceException(ex);
            }
        }

        // Reached only when every host threw HttpException; this starts a 15-minute block, e.g. a
        // failure at t=1,000,000 ms refuses calls until t=1,900,000 ms.
        if (failures.length() > 0) {
            lastCongestionTime = new Date().getTime();
            throw new CongestionException(failures.toString());
        }

        // No failures, but also no valid results; 'impossible' error
        throw new CongestionException("Retries failed for unknown reason");
    }

    private void checkCongestion() throws CongestionException{
        // 900000 ms is 15 minutes. With lastCongestionTime at 0 the sum lies far in the past, so
        // nothing is blocked; with a failure at 1,000,000 and now at 1,600,000, 300,000 ms remain
        // to wait.
        long eligibleTime = this.lastCongestionTime + 900000L;
        long now = new Date().getTime();
        long timeToWait = eligibleTime - now;
        if (timeToWait > 0L)
            throw new CongestionException("Network congestion; wait " + timeToWait + " milliseconds");
    }

    /**
     * getInstance calls this unless keepCongestion is set, and also when no network is connected.
     */
    protected void resetCongestion() {
        this.lastCongestionTime = 0L;
    }

    private String readResponse(HttpClient.HttpResponse response) throws AuthException {
        // The licence header is optional and only its first value is read; without it the response
        // is accepted with no status check.
        List<String> authHeaders = response.getHeaders().get("WRSAM-LIC-RESP");
        if (authHeaders != null && !authHeaders.isEmpty()) {
            String encodedResponse = authHeaders.get(0);
            String decodedResponse;
            try {
                // A header that doesn't decode as Base64 becomes AuthException carrying the raw
                // header value.
                decodedResponse = new String(Base64.decode(encodedResponse, Base64.DEFAULT));
            } catch (Exception e) {
                throw new AuthException("Strada auth failure: invalid license header=" + encodedResponse);
            }
            StradaTypes.LicenseStatus status;
            try {
                // Text that doesn't parse as LicenseStatus is handled the same way as a missing
                // status.
                status = gson.fromJson(decodedResponse, StradaTypes.LicenseStatus.class);
            } catch (Exception ex) {
                status = null;
            }
            if (status == null) {
                throw new AuthException("Strada auth failure: invalid license header=" + decodedResponse);
            }
            // A code of 0 or below passes; any positive code rejects the response even though the
            // HTTP call succeeded, and its headers are then not collected.
            if (status.code > 0) {
                throw new AuthException("Strada auth failure: license status code=" + status.code);
            }
        }

        // Only the first value of each named header is kept, and a later response overwrites a key
        // of the same name until drainHeaders empties the map.
        synchronized (headerLock) {
            Map<String, List<String>> newHeaders = response.getHeaders();
            Set<Map.Entry<String, List<String>>> entries = newHeaders.entrySet();
            for (Map.Entry<String, List<String>> nhEntry : entries) {
                String key = nhEntry.getKey();
                if (key == null)
                    continue;
                List<String> values = nhEntry.getValue();
                if (values != null && !values.isEmpty())
                    headers.put(key, values.get(0));
            }
        }

        return response.getBody();
    }

    /**
     * Gets a snapshot of the HTTP response headers collected since the last call, and clears
     * the class member.
     * @return A Map of the collected headers
     */
    public Map<String, String> drainHeaders() {
        // Copy and clear run under one lock, so each collected header is returned once and none
        // arrive unseen between the two steps.
        synchronized (headerLock) {
            Map<String, String> hdr = new HashMap<>();
            hdr.putAll(headers);
            headers.clear();
            return hdr;
        }
    }

    static class MissingKeycodeException extends Exception {
        public MissingKeycodeException(String msg) { super(msg); }
    }

    static class NoConnectionException extends Exception {
        public NoConnectionException(String msg) { super(msg); }
    }

    static class CongestionException extends Exception {
        public CongestionException(String msg) { super(msg); }
    }

    static class ServiceException extends Exception {
        public ServiceException(Throwable t) { super(t); }
    }

    /**
     * The Throwable constructor is private, so only code inside StradaClient can wrap a cause in
     * AuthException.
     */
    static class AuthException extends Exception {
        public AuthException(String msg) { super(msg); }
        private AuthException(Throwable t) { super(t); }
    }
}
