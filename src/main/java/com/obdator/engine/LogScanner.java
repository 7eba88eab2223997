/*
 * Reads the system log through a logcat child process, on whatever thread runs this, and turns
 * selected lines into protection events. run first writes a random marker and throws away every
 * line up to it, so only entries logged after start are handled. Each later line goes to
 * processLogLine, which updates ForegroundAppMonitor, checks for the master clear screen, checks
 * URLs on the devices matched by isAmazonKindleFire, and reports a refused removal of this package
 * while it has active device admin. stop sets the flag and writes another marker, which gives a
 * blocked readLine a line to return.
 */
package com.obdator.engine;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.obdator.engine.common.PreferenceStore;
import com.obdator.engine.secureweb.SecureWebChecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

class LogScanner implements Runnable {
	private Context context;
	private Handler handler;
	/**
	 * Set by stop on another thread and read by the loops in run and waitForMarker, so it must be
	 * volatile to be seen.
	 */
	private volatile boolean stopRequested = false;

	public LogScanner(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public synchronized void stop() {
		stopRequested  = true;
		writeMarker();
	}

	@Override
    public void run() {
        Logger.debug("ENTER: log scanner");

        java.lang.Process process = null;
        BufferedReader reader = null;
        try {
            // The filter keeps the listed tags at the given priorities and silences all others
            // with *:S. The marker tag is among them, so lines from writeMarker come back through
            // this stream.
            String[] cmd = new String[]{"logcat", "Controller:V ActivityManager:I SearchDialog:I webkit:V WebrootSecurityMarker:I PackageManager:W *:S"};
            process = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
            
            // Write a marker to the log and skip lines until it comes through, so that
            // older log entries are not processed.
            waitForMarker(reader);
            
            String line = null;
            Logger.debug("Log scanner starting main loop...");
            // The flag is only checked after readLine returns, so a stop takes effect at the next
            // line, which is why stop writes a marker. A null from readLine means logcat's output
            // ended.
            while((line = reader.readLine()) != null) {
                if (stopRequested) {
                    break;
                }
                processLogLine(line);
            }
            Logger.debug("Log scanner leaving main loop");
        } catch (IOException e) {
            Logger.debug("Failed to execute Log scanner", e);
        } finally {
            try {
		Logger.debug("Log scanner closing reader");
                if (reader != null) {
                    reader.close();                
                }
                Logger.debug("Log scanner closed reader");
            } catch (Exception e) {}
            try {
                Logger.debug("Kill logcat");
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {}
        }
        Logger.debug("EXIT: log scanner");
    }

    /**
     * The random int makes each marker distinct, for example "WSM:-:*-4821", so a marker written
     * by an earlier run or by stop is not taken for this one.
     */
    private String writeMarker() {
        Random rand = new Random();
        String markerString = String.format("WSM:-:*%d", rand.nextInt());
        Log.i("WebrootSecurityMarker", markerString);
        return markerString;
    }

    /**
     * Ends when the marker is seen, when stop is requested, or when the stream ends. Every line
     * read before that is discarded.
     */
    private void waitForMarker(BufferedReader reader) throws IOException {
    	boolean waitingForMarker = true;
    	String markerString = writeMarker();
    	String line;
    	while(waitingForMarker && (!stopRequested) && ((line = reader.readLine()) != null)) {
    		if (line.contains(markerString)) {
    			waitingForMarker = false;
    		}
    	}
    }
    
    /**
     * Activity events are handled for every line whatever the settings. Both preferences are read
     * again for each line, so a changed setting takes effect without restarting the scanner.
     */
    private void processLogLine(String logLine) {
        handleActivityEvent(context, logLine);
        boolean secureWebBrowsingEnabled = ActiveProtection.getSecureWebBrowsingEnabled(context);
        boolean deviceAdminEnabled = PreferenceStore.getBoolean(context, "PREF_DEVICE_ADMINISTRATION_ENABLED");
        if (secureWebBrowsingEnabled) {
            try {
                // With secure web browsing on, this master clear check runs for every line, not
                // only ActivityManager lines.
                checkForegroundChange();
                if (isAmazonKindleFire()) {
                    // When a URL was handled, the device admin check is skipped for this line.
                    if (handleUrlEvent(logLine)) return;
                }
            }catch(StringIndexOutOfBoundsException e) {
                Logger.debug("Unexpected format for string in log: " + logLine, e);
            }
        }
        // Device Admin-enabled protections...
        if (deviceAdminEnabled) {
        	checkDeviceAdmin(logLine);        	
        }
    }

	private void checkForegroundChange() {
		ActivityWatcher.detectMasterClear(context);
	}

	/**
	 * Matches the text logged when removal of this package is refused because it has an active
	 * device admin, then notifies the sink held by ProtectionListenerHolder.
	 */
	private void checkDeviceAdmin(String logLine) {
		if (  logLine.contains("Not removing package " + context.getPackageName() + ": has active device admin"))
			ProtectionListenerHolder.notifyListener();
	}

    public static boolean isAmazonKindleFire() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") &&
          (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.equalsIgnoreCase("KFTT"));
    }

    private boolean handleUrlEvent(String logLine) {
        // Lines containing this process's pid as text anywhere are ignored.
        if (!logLine.contains(android.os.Process.myPid()+"")) {
            if (logLine.contains("Intent {") &&
                logLine.contains("android.intent.action.VIEW") &&
                    logLine.contains("dat=http"))
            {
                String absoluteUrl = textAfter(logLine, "dat=");
                // The URL runs from after "dat=" to the first space. With no space, indexOf gives
                // -1 and the exception is caught in processLogLine.
                String url = absoluteUrl.substring(0, absoluteUrl.indexOf(" "));
                Logger.debug("Checking url: " + url);
                checkUrl(url);
            } else if (logLine.contains("android.intent.action.SEARCH") &&
                            logLine.contains("S.query=") &&
                        !logLine.contains("component=com.android.vending"))
            {
                String absoluteUrl = textAfter(logLine,"S.query=");
                // The query ends at ";S.user". A query containing a space is treated as search
                // words and not checked.
                String url = absoluteUrl.substring(0, absoluteUrl.indexOf(";S.user"));
                if (!url.contains(" ")) {
                    if (url.indexOf("http") == 0) {
                        // "%3A%2F%2F" is "://" percent-encoded and is 9 characters long. For
                        // example, "http%3A%2F%2Fhost%2Fpage" becomes "host%2Fpage", which
                        // Uri.decode turns into "host/page".
                        url = url.substring(url.indexOf("%3A%2F%2F") + 9);
                    }
                    Logger.debug("Checking url: " + url);
                    checkUrl(Uri.decode(url));
                }
            } else if (logLine.contains("guessURL before queueRequest:")) {
                // Everything after the key, up to the end of the line, is taken as the URL.
                String url = textAfter(logLine, "queueRequest: ");
                Logger.debug("Checking url: " + url);
                checkUrl(url);
            } else if (logLine.contains("Page Started Url =")) {
                String url = textAfter(logLine, "Page Started Url =");
                Logger.debug("Checking url: " + url);
                checkUrl(url);
            } else {
                return false;
            }
            // Returning true tells processLogLine that a URL was handled.
            return true;
        }
        return false;
    }

	/**
	 * A START line with no extractable component clears the foreground app with null.
	 * ActivityManager lines of any other kind leave it unchanged.
	 */
	private void handleActivityEvent(Context context, String logLine) {
        if (logLine.contains("ActivityManager")) {
            String component = extractComponent(logLine);
            if (component == null) {
                if (logLine.contains("START")) {
                    ForegroundAppMonitor.update(context, null);
                }
            } else {
                ForegroundAppMonitor.update(context, component);
            }
        }
	}

	/**
	 * Returns the rest of the line after the first occurrence of key.
	 */
	private static String textAfter(String logLine, String key) {
		return logLine.substring(logLine.indexOf(key) + key.length());
	}

	/**
	 * Reduces a line to a package or process name. For example, "cmp=com.a.b/.Main}" gives
	 * "com.a.b", and "Start proc com.a.b:remote for" gives "com.a.b". "Displayed activity " must
	 * be tested before "Displayed ", which it contains. The placeholder names give null.
	 */
	private String extractComponent(String logLine) {
		String component;
		if (logLine.contains("Starting activity: Intent {")) {
			component = textAfter(logLine, "cmp=");
			if (component.indexOf("/") > 0) {
				component = component.substring(0, component.indexOf("/"));
			}
		} else if (logLine.contains("Starting: Intent {")) {
			component = textAfter(logLine, "cmp=");
			if (component.indexOf("/") > 0) {
				component = component.substring(0, component.indexOf("/"));
			}
		} else if (logLine.contains("Start proc ")) {
			component = textAfter(logLine, "Start proc ");
			if (component.indexOf(" ") > 0) {
				component = component.substring(0, component.indexOf(" "));
				if (component.indexOf(":") > 0) {
					component = component.substring(0, component.indexOf(":"));
				}
			}
			if (component.equals("app.processName")) {
				component = null;
			}
		} else if (logLine.contains("Displayed activity ")) {
			component = textAfter(logLine, "Displayed activity ");
			if (component.indexOf("/") > 0) {
				component = component.substring(0, component.indexOf("/"));
			}
		} else if (logLine.contains("Displayed ")) {
			component = textAfter(logLine, "Displayed ");
			if (component.indexOf("/") > 0) {
				component = component.substring(0, component.indexOf("/"));
			}
			if (component.contains("shortComponentName:")) {
				component = null;
			}
		} else {
			component = null;
		}
		return component;
	}

    /**
     * Hands the URL, with the handler given at construction, to SecureWebChecker.
     */
    private void checkUrl(String url) {
    	SecureWebChecker.checkUrl(context, handler, url);
    }
}
