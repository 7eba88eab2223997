package com.obdator.engine;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class FileSystemWatcher {
	private Context context;
	public FileSystemWatcher(Context context) {
		this.context = context;
	}
	
	/**
	 * Static, so all instances share one set of observers. Null means nothing is being watched,
	 * and startWatchingDownloads only builds a new set while it is null.
	 */
	private static ArrayList<PathObserver> observers = null;
	// Pending delayed handling of files that were not detected as threats, by full path
	private static final Hashtable<String, Timer> pendingTimers = new Hashtable<String, Timer>();
	
	/**
	 * Stop any running file observers and start watching the download directories again.
	 * @return true if the observers were started
	 */
	public synchronized boolean restart() {
		stopWatching();
		return startWatchingDownloads();
	}
	
	/**
	 * Stop the file observer(s).
	 */
	public synchronized void stop() {
		stopWatching();
	}
	
	private void watchDirectory(File directory) {
		// A missing downloads directory is skipped and stays unwatched until the next restart.
		if (directory.exists()) {
			PathObserver observer = 
				new PathObserver (directory.getAbsolutePath()) {

					/**
					 * Handle the event the observer is watching for.
					 */
					@Override
					public void onEvent(int event, String path) {
						if (path == null) {
							return;
						}
						final String fullPath = getPath() + "/" + path;
						
						// If the file is being modified, cancel its pending timer.
						if ((event & FileObserver.MODIFY) !=0) {
							synchronized(pendingTimers) {
								if (pendingTimers.containsKey(fullPath)) {
									Timer oldTimer = pendingTimers.get(fullPath);
									oldTimer.cancel();
									pendingTimers.remove(fullPath);
								}
							}
						}
						
						// If a file is written and closed, or moved to a watched directory, call in for detection.
						if (((event & FileObserver.CLOSE_WRITE) != 0) ||
							((event & FileObserver.MOVED_TO) != 0)){								
							ThreatHandler.checkFile(context, fullPath);

							// If the file was not detected as a threat, hand it on after a short delay.
							if (MalwareFoundFileList.getByFilePath(FileSystemWatcher.this.context.getApplicationContext(), 
										fullPath) == null) {
								// One timer thread per candidate file. The 2000 ms delay gives
								// later MODIFY events the chance to cancel it.
								final Timer timer = new Timer();
								synchronized(pendingTimers) {
									Timer oldTimer = pendingTimers.put(fullPath, timer);
									if (oldTimer != null) {
										oldTimer.cancel();
									}
								}
								timer.schedule(
										new TimerTask() {
											@Override
											public void run() {
												// Removed from the map before processing, so a
												// cancel arriving now finds no entry.
												synchronized (pendingTimers) {
													pendingTimers.remove(fullPath);	
												}
												// The timer's thread ends once this, its only task, has run
												timer.cancel();
												FileQuarantine.processPendingFile(FileSystemWatcher.this.context, fullPath);
											}
										}, 
								2000);
							}
						}
					}
			};

			observer.startWatching();
			observers.add(observer);
		
			Logger.info("Starting FileSystem file observer, watching: " + directory.getAbsolutePath());
		}
	}
	
	/**
	 * Start watching the download directories.
	 * @return true if the observers were started, false if they were already running
	 */
	private boolean startWatchingDownloads() {
		if (observers == null) {
			observers = new ArrayList<PathObserver>();
			List<File> sdcards = DeviceUtils.getExternalStorageDirs();
			// With no external storage directories reported, fall back to the public Downloads
			// directory.
			if (sdcards.isEmpty()) {
				watchDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
			} else {
				for (File sdcard:sdcards) {
					watchDirectory(new File(sdcard, Environment.DIRECTORY_DOWNLOADS));
				}
			}
			// True whenever a new observer set was built, even if no directory existed.
			return true;
		}
		return false;
	}

	/**
	 * Stop observing files on the file system & clean up stored references on observer(s).
	 */
	private void stopWatching() {
		if (observers != null) {
			Logger.debug("Freeing FileSystem file observer");
			for( int i = 0; i < observers.size(); i++) {
				observers.get(i).stopWatching();
				observers.set(i, null);
			}
			observers = null;
		}
	}
	
    /**
     * A FileObserver that stores the observed path for retrieval.
     */
    private static abstract class PathObserver extends FileObserver {
        // The path being watched.
    	String path = null;
    	
    	/**
    	 * Constructor
    	 * @param path
    	 */
        public PathObserver(String path) {
        	// Kept so that getPath can build full event paths from it.
        	super(path);
        	this.path = path;
        }

        /**
         * Return the path
         * @return the watched path
         */
        public String getPath() {
            return path;
        }
    }
}
