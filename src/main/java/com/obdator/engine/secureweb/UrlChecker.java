/*
 * Decides whether a web address may be opened by consulting a chain of sources and returning the
 * first answer: a timed per-host allow map, the stored allow and block lists, a fixed set of hosts
 * that skip the check, a one-hour result cache, and finally a remote reputation lookup. check
 * turns the input into a host-and-path key, walks that chain, and purges stale cache entries at
 * most once an hour. Static maps shared by every instance hold the timed allow entries, the keys
 * being looked up and the cached results, each guarded by synchronizing on a map. The remote
 * lookup signs each request with a SHA-1 digest over a random nonce and a timestamp, and accepts a
 * reply only if the reply's own digest verifies and it echoes the request counter.
 */
package com.obdator.engine.secureweb;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import com.obdator.engine.net.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UrlChecker {
    
    /**
     * Maps a normalised key to the epoch millisecond time until which check allows it without any
     * lookup; shared by all instances and guarded by synchronizing on the map itself.
     */
    private static HashMap<String, Long> temporaryIgnoreList = new HashMap<String, Long>();

    // Hosts that skip the url check.
    private static final List<String> trustedHosts = Arrays.asList(new String[] {
            "downloads.mobilesecurity.example", "www.mobilesecurity.example", "mobilesecurity.example" });
    
    /**
     * Performs the network step only when the lists, trusted hosts and cache give no answer.
     */
    private UrlLookup lookup = new RemoteUrlChecker();

    public UrlChecker() {
        
    }

    /*
    * Simple class to hold the results of a URI check
    * - The integer result value is 5 by default, or one of:
    *	0 = Empty URI
    * 	8 = white list ID
    * 	9 = black list ID
    * -1 = failed lookup (application error)
    * - The categories list will contain a list of zero or more entries,
    * each containing a category id plus the confidence level
    * - The riskscore is an integer value, 100 by default
    * - A1 category (true/false)	
    */	
    class UrlCheckResult
    {
        /**
         * Filled from the reply's "result" field, so it holds whatever number the service sends,
         * not only the named constants.
         */
        public int result;
        public ArrayList<UrlCategory> categories;
        public int riskScore;
        public boolean a1Category;
        
        public UrlCheckResult()
        {
            // Stays DEFAULT when nothing decides, for example for a trusted host or a key already
            // being looked up by another call.
            result = SecureWebChecker.DEFAULT;
            categories = new ArrayList<UrlCategory>();
            riskScore = 100;
            a1Category = false;
        }
    }

    /**
     * Keys currently being looked up; a second concurrent call for the same key returns DEFAULT
     * rather than sending another request.
     */
    private static ArrayList<String> pendingUrls = new ArrayList<String>();
    /**
     * Last lookup result per key, written by performLookup and read by check; it and
     * resultCacheTime are both guarded by synchronizing on resultCache.
     */
    private static HashMap<String, UrlCheckResult> resultCache = new HashMap<String, UrlCheckResult>();
    /**
     * Epoch millisecond time each cache entry was stored; entries older than one hour are ignored
     * on read and later dropped by the purge.
     */
    private static HashMap<String, Long> resultCacheTime = new HashMap<String, Long>();
    /**
     * Starts at class load, so the first purge happens on the first check made more than an hour
     * after that.
     */
    private static Long lastPurgeTime = new Date().getTime();
    /**
     * Guards lastPurgeTime so only one thread decides to purge and updates the time.
     */
    private static Object purgeLock = new Object();

    public UrlCheckResult check(Context context,  String inputHost, int delay)
    {
        UrlCheckResult results = new UrlCheckResult();
        String host;

        // strip the scheme and query information from the URL.
        if(inputHost.contains("http") && inputHost.contains("://"))
            host = inputHost.substring(inputHost.indexOf("://") + 3);
        else
            host = inputHost;

        // Only the first '?' counts; everything after it is dropped.
        int idx = host.indexOf('?');
        if(idx >= 0)
        {
            host = host.substring(0, idx);  // strip any part of the URL after the first '?' character
        }
        
        // Only one trailing slash is removed, so "h//" becomes "h/".
        if( host.length() > 0 && host.charAt(host.length()-1) == '/')
            host = host.substring(0,host.length()-1);

        if( host.length() == 0 )
        {
            results.result = SecureWebChecker.EMPTY;		//Empty URI
            return results;
        }
        
        // check the temp ignore list first
        results = checkTemporaryIgnore(host, results);
        // checkTemporaryIgnore returns the same object and sets ALLOWED only for an unexpired
        // entry; otherwise the result is still DEFAULT and the chain continues.
        if(results.result == SecureWebChecker.ALLOWED)
        	return results;
        
        // The stored allow and block lists are queried with the raw input, not with the normalised
        // key.
        if( UrlIgnoreList.indexOf(context, inputHost) >= 0)
        {
            results.result = SecureWebChecker.ALLOWED;	//White List
            return results;
        }

        if( UrlBlockList.indexOf(context, inputHost) >= 0 )
        {
            results.result = SecureWebChecker.BLOCKED;	//Black List
            return results;
        }
        
        // Trusted hosts are matched on the part before the first '/', so every path on them skips
        // the check; "h/p" is tested as "h".
        String nonPathVersion = host;
        idx = host.indexOf('/');
        if(idx > 0)
            nonPathVersion = host.substring(0, idx);
        if(trustedHosts.contains(nonPathVersion))
        {
        	// Returns DEFAULT with no caching and no network request.
        	return results;
        }

        //skip URLs that are already being checked
        synchronized (pendingUrls) {
            if(pendingUrls.indexOf(host) >= 0)
            {
                WebLog.debug("Already checking: " + host);
                return results;
            }
            // Must be removed again in the finally block below, or every later check of this key
            // would return DEFAULT at once.
            pendingUrls.add(host);
        }

        try {
            boolean lookupRequired = true;
            synchronized(resultCache)
            {
                // A cache entry counts only if stored within the last hour (60*60*1000 ms); an
                // older one stays in the map until purged but is not used.
                if(resultCache.containsKey(host) && 
                        resultCacheTime.get(host) >= (new Date().getTime() - (60*60*1000)))
                {
                    WebLog.debug("Result for " + host + " found in cache");
                    lookupRequired = false;
                    results = resultCache.get(host);
                    
                    //a cached failed lookup is not reused, look the URL up again
                    if(results.result == SecureWebChecker.FAILED)
                        lookupRequired = true;
                }
            }
            // Runs outside the cache lock so other keys can be checked meanwhile; performLookup
            // itself writes the new result into the cache.
            if(lookupRequired)
                results = lookup.lookup(context, host, delay);
        } finally
        {
            synchronized (pendingUrls) {
                pendingUrls.remove(host);
            }
        }
        
        // The purge piggybacks on check calls: once more than an hour has passed since the last
        // purge, every entry older than an hour is dropped.
        Date currentDate = new Date();
        synchronized(purgeLock)
        {
            Long cutoff = (currentDate.getTime() - (60*60*1000));

            if(lastPurgeTime < cutoff)
            {
                WebLog.debug("purging URL result cache");
                synchronized (resultCache) {
                    // Keys are collected first and removed afterwards, because removing from the
                    // map while iterating its key set would throw ConcurrentModificationException.
                    ArrayList<String> purgeList = new ArrayList<String>();
                    //purge the cache
                    for(String url : resultCacheTime.keySet() )
                    {
                        if(resultCacheTime.get(url) < cutoff)
                        {
                            purgeList.add(url);
                            WebLog.debug("purging URL cache result for: " + url);
                        }
                    }
                    for(String url : purgeList)
                    {
                        resultCache.remove(url);
                        resultCacheTime.remove(url);
                    }
                }
                // Updated even when nothing was purged, so the next pass waits another full hour.
                lastPurgeTime = currentDate.getTime();
            }
        }
        return results;
    }
    
    /**
     * Returns the given result with ALLOWED set if the key's expiry time is still in the future,
     * removing the key's entry if it has expired. Only when the key is not allowed does it also
     * sweep every other expired entry out of the map. Example: an entry added with ignoreTime
     * 60000 at time T allows the key until T+60000 ms.
     */
    private UrlCheckResult checkTemporaryIgnore(String host, UrlCheckResult results) {
    	synchronized(temporaryIgnoreList)
    	{
    		Long ignoreTime = temporaryIgnoreList.get(host);
    		Long now = new Date().getTime();

    		if(ignoreTime != null)
    		{
				WebLog.debug("URL present in temporary ignore list");
    			if(now < ignoreTime)
    			{
    				WebLog.debug("url on temporary ignore list.");
        			results.result = SecureWebChecker.ALLOWED;	//white List
    				return results;
    			} else
    			{
    				WebLog.debug("temporary ignore expired, remove from list.");
    				temporaryIgnoreList.remove(host);
    			}
    		} else
    		{
    			WebLog.debug("URL not in temporary ignore list.");
    		}
    		
    		//clean up any stale entries in the list
    		Iterator<java.util.Map.Entry<String, Long>> ignores = temporaryIgnoreList.entrySet().iterator();
    		// Removal goes through the iterator so the map can change during the loop without
    		// ConcurrentModificationException.
    		while (ignores.hasNext()) {
			    if (now > ignores.next().getValue())
                    ignores.remove();
    		}
    	}
    	return results;
	}

	/**
	 * Allows the host for ignoreTime milliseconds from now, replacing any earlier expiry, so a
	 * second call restarts the window rather than adding to it. Only one trailing slash is
	 * stripped, so callers must pass a key without scheme or query to match what check looks up;
	 * an empty string throws StringIndexOutOfBoundsException.
	 */
	public static void addTemporaryIgnore(String newHost, Long ignoreTime) {
    	if(newHost.charAt(newHost.length()-1) == '/')
    		newHost = newHost.substring(0, newHost.length()-1);
    	
		WebLog.debug("adding " + newHost + " to temporary ignore list");
    	synchronized(temporaryIgnoreList)
    	{
    		Long existingTime = temporaryIgnoreList.get(newHost);
    		if(existingTime == null)
    			temporaryIgnoreList.put(newHost, new Date().getTime() + ignoreTime);
    		else
    			temporaryIgnoreList.put(newHost, new Date().getTime() + ignoreTime);
    	}
	}

    /**
     * Hides how the final lookup is done; check only needs a result for a key.
     */
    private interface UrlLookup
    {
        UrlCheckResult lookup(Context context, String host, int delay);
    }

    class RemoteUrlChecker implements UrlLookup
    {
        /**
         * Sent as "ver"; each request takes the next value and the reply must echo it. Each
         * RemoteUrlChecker starts again at 1.
         */
        private int requestCounter = 1;
        private Object lock = new Object();

        @Override
        public UrlCheckResult lookup(Context context, String host, int delay) {
            return performLookup(host, delay);
        }

        /**
         * Builds a fresh 32-byte random nonce and a UTC timestamp, signs them, sends the request
         * and caches whatever comes back, including a FAILED result, which check will not reuse.
         */
        private UrlCheckResult performLookup(String host, int delay)
        {
            int version;
            synchronized (lock) {
                version = requestCounter++;
            }

            byte[] byteArr = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(byteArr);

            //Generate auth
            //Calculate SHA1	(Perform for every request)
            //Generate timestamp
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.setTime(new Date());
            // Gives a 20-character UTC time with a 24-hour clock; Calendar.MONTH is zero-based, so
            // January is 0 and is sent as 01.
            String stringTS = String.format("%d-%02d-%02dT%02d:%02d:%02dZ",
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH)+1,
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY),  //note: use MILITARY time
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND));
            String stringDigest = computeDigest(byteArr, stringTS);

            // The nonce goes out as Base64 without line breaks and carries the same bytes that
            // were hashed.
            UrlCheckResult checkResult = sendRequest(stringTS, Base64.encodeToString(byteArr, Base64.NO_WRAP), stringDigest, host, version, delay);
            
            //todo: make sure the result is valid before putting it in the cache
            synchronized(resultCache)
            {
                // Keyed by the normalised key that check passed in, so later checks of the same
                // key find this entry.
                resultCache.put(host, checkResult);
                resultCacheTime.put(host, new Date().getTime());
            }

            return checkResult;
        }

        /**
         * Builds a buffer of the nonce bytes, then the timestamp characters, then the constant
         * string, each character cast to one byte, and returns its SHA-1 hash as Base64 without
         * wraps. The same function signs requests and checks replies, so any change to the order
         * breaks both. With a 32-byte nonce and a 20-character timestamp the buffer is 52 bytes
         * plus the constant's length. Returns an empty string if SHA-1 is unavailable.
         */
        private String computeDigest(byte[] byteArr, String stringTS)
        {
            //Generate Digest
            //concatenate nonce + timestamp + constant
            byte[] finalByte = new byte[byteArr.length + "YOUR_DIGEST_SECRET".length() + stringTS.length()];
            for(int i = 0; i < byteArr.length; i++)
            {
                finalByte[i] = byteArr[i];
            }
            // Timestamp bytes start right after the nonce; i - byteArr.length indexes the
            // timestamp from 0.
            for(int i = byteArr.length; i < byteArr.length + stringTS.length(); i++)
            {
                finalByte[i] = (byte) stringTS.charAt(i - byteArr.length);
            }

            // The constant fills the remaining positions at the end of the buffer.
            for(int i = stringTS.length() + byteArr.length ; i <  byteArr.length + stringTS.length() + "YOUR_DIGEST_SECRET".length(); i++)
            {
                finalByte[i] = (byte) "YOUR_DIGEST_SECRET".charAt(i - stringTS.length() -byteArr.length);
            }

            String sha1 = "";
            //get base-64 sha1 string
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA1");
                digest.update(finalByte);
                byte[] sha1Hash = digest.digest();
                sha1 = Base64.encodeToString(sha1Hash, Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                WebLog.error("No such algorithm SHA1", e);
            }
            return sha1;
        }

        /**
         * Builds a JSON body with a single url entry with id 1, posts it and parses the reply; any
         * exception from the post or the parse gives a FAILED result. Only the host is escaped, by
         * JSONObject.quote; the timestamp, nonce and digest are inserted as they are.
         */
        private UrlCheckResult sendRequest(String stringTS, String nonce, String stringDigest, String host, int version, int delay)
        {
            String urls = String.format("{\"id\":1,\"url\":%s}", JSONObject.quote(host));

            //Build JSON string here
            String sJson = String.format("{\"auth\":{\"ts\":\"%s\",\"nonce\":\"%s\",\"digest\":\"%s\"},\"type\":0,\"ver\":%d,\"urls\":[%s]}",
                stringTS, nonce, stringDigest, version, urls);

            WebLog.debug("URL checker request: " + sJson);

            if( !TextUtils.isEmpty(sJson))
            {
                // Setting: the URL reputation service is reached on this machine unless set.
                String strUrl = System.getProperty("engine.urlcheck.url", "http://127.0.0.1:18444/ptc/lookupurl");
                HashMap<String,String> headers = new HashMap<String, String>();
                headers.put("Content-type", "application/json");
                headers.put("Accept", "*/*");
                headers.put("User-Agent","MobileSecurityApp/2.0");  //todo: get the correct product and version from somewhere
                headers.put("Connection", "close");
                try
                {
                    // The whole reply body is parsed as one JSON object.
                    String responseData = new HttpClient().post(strUrl,headers, sJson).getBody();
                    return parseResponse(responseData, version);
                } catch(Exception e)
                {
                    WebLog.error("Exception checking URL", e);
                }
            }
            UrlCheckResult result = new UrlCheckResult();
            result.result = SecureWebChecker.FAILED;
            return result;
        }

        /**
         * Starts from FAILED and changes it only when the reply's digest verifies and its "ver"
         * matches this request's counter; only the first entry of "urls" is read. A missing field
         * throws JSONException, caught below, so fields set before the missing one keep their new
         * values.
         */
        private UrlCheckResult parseResponse(String responseJson, int version)
        {
            UrlCheckResult urlCheckResults = new UrlCheckResult();
            urlCheckResults.result = SecureWebChecker.FAILED;
            WebLog.debug("Response: " + responseJson);
            try
            {
                JSONObject json = new JSONObject(responseJson);
                
                if(verifyAuth(json.getJSONObject("auth")))
                {
                    int rxVersion = json.getInt("ver");
                    // A reply that echoes a different counter is discarded.
                    if(version == rxVersion)
                    {
                        JSONArray results = json.getJSONArray("urls");
                        if(results.length() > 0)
                        {
                            JSONObject result = (JSONObject) results.get(0);
                            urlCheckResults.result = result.getInt("result");
                            urlCheckResults.a1Category = (result.getInt("a1cat") == 1);
                            urlCheckResults.riskScore = result.getInt("bcri");
                            JSONArray categories = result.getJSONArray("categories");
                            if(categories.length() == 0)
                            {
                                urlCheckResults.categories.add(new UrlCategory(0,100));  //no categories: category 0 with 100% confidence
                            } else
                            {
                                // A bad category entry is logged and skipped so the remaining ones
                                // are still collected.
                                for(int idx = 0; idx < categories.length(); idx++)
                                {
                                    try {
                                        JSONObject category = categories.getJSONObject(idx);
                                        UrlCategory urlCat = new UrlCategory(category.getInt("catid"), category.getInt("conf"));
                                        urlCheckResults.categories.add(urlCat);
                                    } catch(JSONException json_e)
                                    {
                                        WebLog.error("Invalid category information in UrlChecker response(" + idx + "): " + responseJson, json_e);
                                    }
                                }
                            }
                        } else
                        {
                            WebLog.debug("No URL results from URL check, ignoring response");
                        }
                    } else
                    {
                        WebLog.debug("Version mismatch in URL check, ignoring result");
                    }
                } else
                {
                    WebLog.debug("Invalid auth value from URLCheck, ignoring result");
                }
            } catch (JSONException e) {
                WebLog.error("Error processing JSON response from URLCheck", e);
            }
            
            return urlCheckResults;
        }

        /**
         * Recomputes the digest from the reply's own nonce and timestamp and requires an exact
         * string match with its digest; a missing field or a nonce that is not valid Base64 is
         * caught and returns false.
         */
        private boolean verifyAuth(JSONObject json)
        {
            try
            {
                String stringTS = json.getString("ts");
                String nonce = json.getString("nonce");

                String digest = json.getString("digest");
                //integrity check

                String stringDigest = computeDigest(Base64.decode(nonce,Base64.DEFAULT), stringTS);
                return (digest.compareTo(stringDigest) == 0);
            } catch(Exception e)
            {
                WebLog.error("Exception retrieving URLCheck auth values", e);
            }
            return false;
        }
    }
}
