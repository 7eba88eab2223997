/*
 * Keeps an SQLite cache of per-file app details (CRC, MD5, SHA-256, manifest, certificates, scan
 * results) and answers queries over installed packages or running processes. A query first
 * rebuilds the appinfoextra table from the PackageManager or the process list. For each package it
 * refreshes that file's appinfocache row through the in-memory ArchiveInfoCache. It then returns a
 * cursor over a LEFT OUTER JOIN of the two tables. Every nested helper reaches the database
 * through the one lazily created AppInfoStore instance, so the store must be built through
 * getInstance before any table access.
 */
package com.obdator.engine.info;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;

import com.obdator.engine.util.HexUtils;
import com.obdator.engine.util.ProcessDumps;
import com.obdator.engine.util.ProcessList;
import com.obdator.engine.util.StringHelper;

public final class AppInfoStore {
	private static final Object lock = new Object();
	/**
	 * Created on first use by getInstance, under lock, and shared by every static helper below
	 * through its database field.
	 */
	private static AppInfoStore instance;
	private final DatabaseHelper helper;
	private SQLiteDatabase database;
	
	/**
	 * Every table method calls this with whatever Context it holds; only the first call's Context
	 * is used to build the database helper.
	 */
	private static AppInfoStore getInstance(Context context) {
		synchronized(lock) {
			if (instance == null) {
				instance = new AppInfoStore(context);
			}
			return instance;
		}
	}
	
	private AppInfoStore(Context context) {
		// Raising this version number makes onUpgrade drop and recreate both tables, so all cached
		// hashes, manifests and certificates are lost on a version change.
		helper = new DatabaseHelper(context, "appinfo.db", null, 15);
		openDatabase();
	}
	
	/**
	 * Closes the connection and clears the singleton, so a later getInstance call builds a fresh
	 * store and reopens the database.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			database.close();
			database = null;
			instance = null;
		} catch (Throwable t) {
		}
		super.finalize();
	}
	
	private void openDatabase() {
		try {
			// If a writable handle cannot be opened, a read-only one is used instead, and later
			// inserts, updates and deletes go through that read-only handle.
			database = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			database = helper.getReadableDatabase();
		}
	}
	
    public static String getManifest(Context context, String packagename, String filepath) {
		return ManifestReader.readManifest(context, packagename, filepath);
	}

    /**
     * Installed-package certificates take priority; the archive at filepath is read only when
     * packagename is empty or that lookup returns null. The result is null when neither source
     * yields a list.
     */
    public static ArrayList<Cert> getCerts(Context context, String packagename, String filepath) {
		ArrayList<Cert> cList = null;

		// Get certificates for installed packages
		if (StringHelper.isNotEmpty(packagename)) {
			cList = ApkCertificates.readPackageCertificates(context, packagename);
		}
		
		// Get certificates for archives
		if (cList == null && StringHelper.isNotEmpty(filepath)) {
			cList = ApkCertificates.readCertificates(filepath);
		}
		
		return cList;
	}
	
	public static boolean isSystemApp(Context context, String packagename) {
        return PackageUtils.isSystemApp(context, packagename);
	}

	public static Cursor queryInstalled(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return AppInfoTables.queryInstalled(context, projection, selection, selectionArgs, sortOrder);
	}
	
    public static Cursor queryRunning(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	return AppInfoTables.queryRunning(context, projection, selection, selectionArgs, sortOrder);
	}
	
	// Debug logging is a no-op
	private static void logDebug(String msg) {
	}
	
    /**
     * Memory cache of CachedInfo keyed by file path, backed by the appinfocache table. Entries are
     * checked against a cheap file checksum on each lookup and written back by save.
     */
    public static final class ArchiveInfoCache {
		private static ArchiveInfoCache instance = null;
		private Context context;
		/**
		 * Keyed by the exact file path string, so the same file reached through two different
		 * paths gets two entries.
		 */
		private final ConcurrentHashMap<String, CachedInfo> entries = new ConcurrentHashMap<String, CachedInfo>();

		private static ArchiveInfoCache getInstance(Context c) {
			if (instance == null) {
				instance = new ArchiveInfoCache(c);
			}
			return instance;
		}
		
		private ArchiveInfoCache(Context context) {
			// The application context is kept rather than the caller's, so the cache does not hold
			// on to a short-lived component.
			this.context = context.getApplicationContext();
		}

		private boolean remove(String filepath) {
			return entries.remove(filepath) != null;
		}
		
		private void put(String filepath, CachedInfo entry) {
			entries.put(filepath, entry);
		}
		
		/**
		 * Reads the stored row for filepath and turns it into a cache entry only if its stored CRC
		 * equals expectedChecksum. The callback returns false otherwise, and readCached then
		 * deletes the stale row.
		 */
		private void load(final String filepath, final long expectedChecksum) {
			AppInfoTables.readCached(context, filepath, new AppInfoTables.InfoCallback() {
                @Override
                public boolean onEntry(String filepath, String packagename, long checksum, String md5, int malwareType, int defVersion, boolean zipOK, String reputation, boolean sha256Pending, boolean certsPending, boolean manPending) {
                    boolean valid = false;
                    if (checksum == expectedChecksum) {
                        String resolvedName = packagename;
                        // Rows may have been written with an empty package name; the name is then
                        // read from the archive itself, and a null result rejects the row.
                        if (StringHelper.isEmpty(packagename)) {
                            resolvedName = PackageUtils.getArchivePackageName(context, filepath);
                        }
                        if (resolvedName != null) {
                            CachedInfo entry = new CachedInfo();
                            entry.checksum = checksum;
                            entry.md5 = md5;
                            entry.malwareType = malwareType;
                            entry.defVersion = defVersion;
                            entry.zipOk = zipOK;
                            entry.reputation = reputation;
                            entry.needsSha256 = sha256Pending;
                            entry.needsCerts = certsPending;
                            entry.needsManifest = manPending;
                            entry.packageName = resolvedName;
                            put(filepath, entry);
                            logDebug("Loaded: " + entry);
                            valid = true;
                        }
                    }
                    return valid;
                }
            });
		}
		
		/**
		 * Builds a quick change-detection CRC from the file's last-modified time, its first 100
		 * bytes and, for ZIP files longer than 100 bytes, its last 100 bytes. It returns 0 for
		 * files of 2 bytes or less, for non-ZIP files, when the file cannot be opened, or on any
		 * read error.
		 */
		private long computeChecksum(String filepath) {
			long check = 0;
			
			CRC32 crc = null;
			int len = 0;
			long flen = 0;
			int idx = 0;
			InputStream is = PackageUtils.openFileWithTimeout(filepath);
			if (is != null) {
				try {
					// Get the file length and last modified
					File tmp = new File(filepath);
					flen = tmp.length();
					// The modification time is hashed as its decimal string, so touching a file
					// changes the checksum even if its bytes are unchanged.
					String time = "" + tmp.lastModified();
					byte[] tarr = time.getBytes();
					
					if (flen > 2) {
						// Initialize CRC
						crc = new CRC32();
						
						// Update CRC with last modified
						crc.update(tarr, 0, tarr.length);
						
						// Update CRC with first 100 bytes
						int maxlen = (int) (flen > 100 ? 100 : flen);
						// The buffer is sized to the bytes hashed, so each read fills at most 100
						// bytes; a file of 60 bytes is hashed whole and never reaches the tail
						// step.
						byte[] farr = new byte[maxlen];
						do {
							len = is.read(farr);
							if (len > 0) {
								crc.update(farr, 0, len);
								idx += len;
							}
						} while ((len != -1) && (idx < maxlen));
						
						// Check for ZIP magic bytes
						if ((farr[0] == (byte) 80) && (farr[1] == (byte) 75)) {
							// Read last 100 bytes for CRC
							if (flen > maxlen) {
								// After the head loop idx equals maxlen, so this skips to the
								// start of the last maxlen bytes. For a 5000-byte file it skips
								// 5000 - 100 - 100 = 4800 bytes from position 100, landing at
								// 4900, and the next loop hashes bytes 4900 to 4999.
								is.skip(flen - maxlen - idx);
								idx = 0;
								do {
									len = is.read(farr);
									if (len > 0) {
										crc.update(farr, 0, len);
										idx += len;
									}
								} while ((len != -1) && (idx < maxlen));
							}
							
							// Save the CRC checksum
							check = crc.getValue();
						}
					}
				} catch (Exception e) {
					// A failed read yields 0, which lookup treats as "no entry" rather than as a
					// real checksum.
					check = 0;
				} finally {
					try {
						is.close();
					} catch (Exception ce) {}
				}
			}
			
			return check;
		}

		/**
		 * Returns the cache entry for a readable file, or null when the checksum is 0. It checks
		 * memory first, then the database via load. On a checksum mismatch with the memory copy,
		 * it drops both copies and builds a fresh entry from the archive.
		 */
		private CachedInfo lookup(String filepath) {
			CachedInfo result = null;
			
			// Make sure the filepath is valid and get CRC checksum
			if (StringHelper.isNotEmpty(filepath) && (new File(filepath).canRead())) {
				long check = computeChecksum(filepath);
				// A zero checksum means the file was unreadable, tiny or not a ZIP, so no entry is
				// looked up or created.
				if (check > 0) {
					result = entries.get(filepath);
					if (result == null) {
						load(filepath, check);
						result = entries.get(filepath);
					} else if (check != result.checksum) {
						// The database row is deleted only when a memory entry was present; a row
						// loaded with a wrong CRC is already deleted by readCached.
						if (remove(filepath)) {
							AppInfoTables.deleteCached(context, filepath);
						}
						result = null;
					}
					// Reached both for a file never seen before and after a stale entry was
					// discarded; the new entry starts dirty with all pending flags set.
					if (result == null) {
						result = createArchiveEntry(check, filepath);
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Creates an entry only when the PackageManager can parse the file as an APK and it has a
		 * package name; otherwise it returns null and nothing is cached.
		 */
		private CachedInfo createArchiveEntry(long checksum, String filepath) {
			CachedInfo info = null;
			PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(filepath, 0);
			if (pi != null) {
            	String pkgname = pi.packageName;
            	if ((checksum > 0) && StringHelper.isNotEmpty(pkgname)) {
	    			info = new CachedInfo();
	    			// Marked dirty so that the next save or refreshCache writes a row for this
	    			// file even though no scan field has been set yet.
	    			info.dirty = true;
	    			info.checksum = checksum;
	    			info.packageName = pkgname;
	    			put(filepath, info);
            	}
			}
			return info;
		}
		
		/**
		 * Writes every dirty entry to appinfocache in one transaction; clean entries are skipped.
		 */
		private void saveAll() {
			AppInfoTables.flushEntries(context, entries);
		}
		
		public static ScanInfoDetails getPackageDetails(Context context, CachedInfo entry, String filepath) {
			return AppInfoTables.buildDetails(context, entry, filepath);
		}
		
		/**
		 * Callers get the shared CachedInfo instance from the map, so changes made through its
		 * setters are seen by later saves.
		 */
		public static CachedInfo getInfo(Context context, String filepath) {
			return getInstance(context).lookup(filepath);
		}
		
		public static void save(Context context) {
			getInstance(context).saveAll();
		}

		/**
		 * One file's cached scan state. The dirty flag records whether the row must be written
		 * back. The three pending flags record which of the SHA-256, manifest and certificate
		 * columns have not yet been stored.
		 */
		public static final class CachedInfo {
			private long checksum = 0;
            private String md5 = null;
            private boolean zipOk = false;
            private String packageName = null;
            private int malwareType = 0;
            private String reputation = null;
            private int defVersion = 0;
            /**
             * Set by any setter that changes a value and by the clear methods; cleared only by
             * writeCached.
             */
            private boolean dirty;
            /**
             * True means the matching column was null in the database (or the entry is new), so
             * the value still has to be computed and stored.
             */
            private boolean needsSha256, needsManifest, needsCerts;
			
			/**
			 * New entries start with all three values pending and not dirty; createArchiveEntry
			 * then sets dirty itself.
			 */
			private CachedInfo() {
				resetPending(true);
				dirty = false;
			}
			
			protected long getChecksum() {
				return checksum;
			}
			
			public String getMd5() {
				return md5;
			}

			public boolean isZipOk() {
				return zipOk;
			}
			
			public String getPackageName() {
				return packageName;
			}
			
			public int getMalwareType() {
				return malwareType;
			}
			
			protected String getReputation() {
				return reputation;
			}

            public int getDefVersion() {
                return defVersion;
            }
			
			protected boolean isDirty() {
				return dirty;
			}
			
			/**
			 * Hashes the file only once per entry; later calls return the stored lowercase hex
			 * even if the file has changed since.
			 */
			public String computeMd5(String filepath) {
				if (md5 == null) {
					setMd5(HexUtils.md5Hex(filepath).toLowerCase());
				}
				return md5;
			}
			
			/**
			 * Marks the entry dirty on a first non-null value or on any case-insensitive change;
			 * for example, "ABC" replacing "abc" leaves dirty unchanged.
			 */
			private void setMd5(String md5) {
				// If the value has not yet been set
				if (this.md5 == null) {
					if (md5 != null) {
						dirty = true;
					}
				// If the value has been set and does not match the new value
				} else if (!this.md5.equalsIgnoreCase(md5)) {
					dirty = true;
				}
				this.md5 = md5;
			}
			
			/**
			 * Like the other setters, it flags the entry dirty only when the value really changes,
			 * so setting the same value twice does not force a write.
			 */
			public void setMalwareType(int malwareType) {
				if (this.malwareType != malwareType) {
					dirty = true;
				}
				this.malwareType = malwareType;
			}
			
			public void setZipOk(boolean zipOk) {
				if (this.zipOk != zipOk) {
					dirty = true;
				}
				this.zipOk = zipOk;
			}

            public void setDefVersion(int defVersion) {
                if (this.defVersion != defVersion) {
                    dirty = true;
                }
                this.defVersion = defVersion;
            }
			
			/**
			 * Passing true makes every detail column count as missing again; passing false marks
			 * all three as stored.
			 */
			protected void resetPending(boolean state) {
				needsSha256 = state;
				needsCerts = state;
				needsManifest = state;
			}
			
			protected boolean hasPendingSha256() {
				return needsSha256;
			}
			
			protected boolean hasPendingCerts() {
				return needsCerts;
			}
			
			protected boolean hasPendingManifest() {
				return needsManifest;
			}
			
			/**
			 * Also marks the entry dirty so that refreshCache's dirty check passes and the freshly
			 * computed column in its ContentValues gets written.
			 */
			protected void clearSha256Pending() {
				needsSha256 = false;
				dirty = true;
			}
			
			protected void clearManifestPending() {
				needsManifest = false;
				dirty = true;
			}
			
			protected void clearCertsPending() {
				needsCerts = false;
				dirty = true;
			}
			
			/**
			 * Used by writeCached once the row has been stored.
			 */
			protected void setDirty(boolean dirty) {
				this.dirty = dirty;
			}

            @Override
            public String toString() {
                return "pkg=" + this.packageName + "; md5=" + this.md5;
            }
		}
	}
	
	public static abstract class AppInfoBase {

	}
	
	/**
	 * Static helpers for the two tables. appinfocache holds per-file scan data that persists
	 * across queries; appinfoextra is a scratch table rebuilt on every query.
	 */
	private static final class AppInfoTables extends AppInfoBase {

		/**
		 * Receives the columns of one appinfocache row. A false return asks readCached to delete
		 * that row.
		 */
		private interface InfoCallback {
			boolean onEntry(String filepath, String packagename, long checksum, String md5, int malwareType, int defVersion, boolean zipOK, String reputation, boolean sha256Pending, boolean certsPending, boolean manPending);
		}
		
		/**
		 * Default projection for installed-package queries. Only _id and filepath come from a
		 * single table each; the rest are unique to one of the two joined tables.
		 */
		private static final String[] columns = new String[] {
			"_id",
			"packagename",
			"filepath",
			"md5",
			"sha256",
			"manifest",
			"certs",
			"reputation",
			"malwaretype",
			"appname",
			"origin",
			"issystemapp",
			"firstseen",
			"lastupdated",
			"sizeinbytes",
			"versioncode",
			"versionname"
		};
		private static enum QueryScope { RUNNING, INSTALLED };

		private static void createTables(SQLiteDatabase db) {
			// The UNIQUE constraint on filepath is what lets refreshCache use replace to overwrite
			// an existing row for the same file.
			db.execSQL("create table if not exists appinfocache (filepath text not null default '', shortcrc integer not null default 0, md5 text, malwaretype integer not null default 0, defversion integer not null default 0, zipok integer not null default 0, reputation text, sha256 text, manifest text, certs text, packagename text not null default '', UNIQUE(filepath));");
			// filepathx holds the package's source path and is the join key against
			// appinfocache.filepath.
			db.execSQL("create table if not exists appinfoextra (_id INTEGER PRIMARY KEY AUTOINCREMENT,filepathx text not null default '', appname text, origin text, issystemapp integer not null default 0, versioncode text, versionname text, sizeinbytes integer not null default 0, firstseen integer not null default 0, lastupdated integer not null default 0, processname text, packagelist text, procdump text, netdump text, processid  integer not null default 0, userid  integer not null default 0 );");
		}
		
		/**
		 * Called only on upgrade, so cached data is discarded rather than migrated.
		 */
		private static void dropTables(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS appinfocache");
			db.execSQL("DROP TABLE IF EXISTS appinfoextra");
		}
		
		// A null column list stands for all columns
		private static boolean containsColumn(String[] columns, String key) {
			boolean result = true;
			if (columns != null) {
				result = false;
				for (String s : columns) {
					if (key.equals(s)) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
		
		/**
		 * True if any key is requested. With a null column list it returns true on the first key,
		 * because containsColumn treats null as all columns.
		 */
		private static boolean containsAny(String[] columns, String[] keys) {
			boolean result = false;
			for (String key : keys) {
				if (containsColumn(columns, key)) {
					result = true;
					break;
				}
			}
			return result;
		}
		
		private static String[] getColumns() {
			return columns;
		}
		
		/**
		 * Default projection for running-process queries: the installed columns plus the
		 * per-process columns of appinfoextra.
		 */
		private static String[] getExtraColumns() {
			List<String> colList = new ArrayList<String>(Arrays.asList(columns));
			colList.add("processname");
			colList.add("packagelist");
			colList.add("procdump");
			colList.add("netdump");
			colList.add("processid");
			colList.add("userid");
			return colList.toArray(new String[0]);
		}
		
		private static boolean isRunning(QueryScope scope) {
			return scope == QueryScope.RUNNING;
		}
		
		/**
		 * Returns the JSON text for one user id, or null when no flows were gathered or none exist
		 * for that id.
		 */
		private static String jsonFor(HashMap<Integer, JSONArray> map, int key) {
			JSONArray val = null;
			if ((map != null) && ((val = map.get(key)) != null)) {
				return val.toString();
			}
			return null;
		}
		
		/**
		 * Makes sure the appinfocache row for filepath holds every detail column the query asks
		 * for, computing missing SHA-256, manifest and certificate values on demand. It does
		 * nothing if no cache column is requested.
		 */
		private static void refreshCache(Context context, String filepath, String packagename, String[] columns) {
			// The list includes shortcrc, defversion and zipok, which are not in either default
			// projection, so an explicit projection of only those still triggers a refresh.
			if (containsAny(columns, new String[] { "filepath", "shortcrc", "md5", "malwaretype", "defversion", "zipok", "reputation", "sha256", "manifest", "certs", "packagename" })) {
				// Get the cache entry
				ArchiveInfoCache.CachedInfo entry = ArchiveInfoCache.getInfo(context, filepath);
				// A null entry means the file has no nonzero checksum or is not a parseable APK,
				// so the fallback branch below stores only minimal data.
				if (entry != null) {
					// Get the MD5 hash
					entry.computeMd5(filepath);
					
					// Get the package name
					String pkgname = entry.getPackageName();
					
					// Check for required items
					ContentValues values = new ContentValues();
					// Each detail is computed only when it is both requested and still pending. A
					// failed hash or manifest is stored as an empty string so that it is not
					// retried on the next query.
					if (containsColumn(columns, "sha256") && entry.hasPendingSha256()) {
						String hash = HexUtils.sha256Hex(filepath);
						values.put("sha256", (hash == null ? "" : hash));
						entry.clearSha256Pending();
					}
					if (containsColumn(columns, "manifest") && entry.hasPendingManifest()) {
						String manifest = getManifest(context, pkgname, filepath);
						values.put("manifest", (manifest == null ? "" : manifest));
						entry.clearManifestPending();
					}
					if (containsColumn(columns, "certs") && entry.hasPendingCerts()) {
						// The certificate list is stored as its JSON string form.
						values.put("certs", Cert.convertCertsToJsonString(getCerts(context, pkgname, filepath)));
						entry.clearCertsPending();
					}
					
					// Check for changes
					if (entry.isDirty()) {
						// Writes the core entry fields plus any freshly computed detail columns,
						// then clears dirty; untouched detail columns keep their stored values.
						writeCached(context, entry, filepath, values);
						logDebug("Flushed: " + values);
					}
				// Make sure the filepath is valid
				} else if (StringHelper.isNotEmpty(filepath)) {
					// Files without a cache entry still get a row keyed by path so that the join
					// can match them.
					ContentValues values = new ContentValues();
					values.put("filepath", filepath);
					values.put("packagename", packagename);
					
					// Check for required items
					if (containsColumn(columns, "manifest")) {
						String manifest = getManifest(context, packagename, filepath);
						values.put("manifest", (manifest == null ? "" : manifest));
					}
					
					// replace deletes any row with the same filepath before inserting, so earlier
					// scan fields for that path are lost here. A negative return means the replace
					// failed, and a plain insert is tried.
					SQLiteDatabase db = getInstance(context).database;
					
					// Note: replace method uses uniqueness constraint on appinfocache(filepath)
					if (db.replace("appinfocache", null, values) < 0) {
						db.insert("appinfocache", null, values);
					}
				}
			}
		}
		
		/**
		 * Fills values with the appinfoextra columns for one package. The caller reuses the same
		 * ContentValues across packages, so the keys set here are removed first to stop a previous
		 * package's data from leaking into this row.
		 */
		@SuppressWarnings("deprecation")
		private static void fillPackageValues(Context context, String filepath, String pkgname, String[] columns, ContentValues values) {
			// Cleanup old values
			values.remove("filepathx");
			values.remove("appname");	
			values.remove("origin");
			values.remove("issystemapp");
			values.remove("versioncode");
			values.remove("versionname");
			values.remove("sizeinbytes");
			values.remove("firstseen");
			values.remove("lastupdated");

			
			// Get application package info
			PackageManager pkgMgr = context.getPackageManager();
			PackageInfo pkgInfo = null;
			// A package the PackageManager does not know keeps version name "" and version code 0.
			String vname=""; int vcode=0;
			try {
				pkgInfo = pkgMgr.getPackageInfo(pkgname, 0);
				vname = pkgInfo.versionName;
				vcode = pkgInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Always set, whatever the projection, because the join relies on it.
			values.put("filepathx", filepath);
			
			// Add to application name
			if (containsColumn(columns, "appname")) {
				try { values.put("appname", pkgMgr.getApplicationLabel(pkgMgr.getApplicationInfo(pkgname, 0)).toString()); } catch (Exception e) {}
			}
			
			// Add the installer package name
			if (containsColumn(columns, "origin")) {
				// Stores the installer's package name; the returned value is stored unchecked, so
				// a null becomes a null column.
				values.put("origin", pkgMgr.getInstallerPackageName(pkgname));
			}
			
			// Indicate whether or not we are a system package
			if (containsColumn(columns, "issystemapp")) {
				values.put("issystemapp", PackageUtils.isSystemApp(context, pkgname));
			}
			
			// Add the version code
			if (containsColumn(columns, "versioncode")) {
				values.put("versioncode", vcode);
			}
			
			// Add the version name
			if (containsColumn(columns, "versionname")) {
				values.put("versionname", vname);
			}
			
			// Default to the file's last modified date and size
			long firstSeen = 0, lastUpdated = 0, fsize = 0;
			try {
                File f = new File(filepath);
                lastUpdated = f.lastModified();
                fsize = f.length();
            } catch (SecurityException e) {}
			// Try to get the last updated date
			try {
                // Read by reflection. When pkgInfo is null or the field is absent the call throws,
                // lastUpdated keeps the file time, and firstSeen falls back to lastUpdated.
                lastUpdated = PackageInfo.class.getField("lastUpdateTime").getLong(pkgInfo);
            } catch (Exception e) {}
			// Try to get the first installation date
			try {
                firstSeen = PackageInfo.class.getField("firstInstallTime").getLong(pkgInfo);
            } catch (Exception e) { firstSeen = lastUpdated; }
			// Make sure the last updated date is not earlier than the installation date
			if (lastUpdated < firstSeen) {
				// Keeps the two dates ordered; for example, an install time of 5000 with a last
				// update time of 3000 stores 5000 for both.
				lastUpdated = firstSeen;
			}
			// Add to the install date
			if (containsColumn(columns, "firstseen")) {
				values.put("firstseen", firstSeen);
			}
			// Add to the last updated date
			if (containsColumn(columns, "lastupdated")) {
				values.put("lastupdated", lastUpdated);
			}
			// Add to the file size
			if (containsColumn(columns, "sizeinbytes")) {
				values.put("sizeinbytes", fsize);
			}
		}
		
		/**
		 * Updates the row for filepath with the entry's core fields plus whatever detail columns
		 * the caller placed in values, or inserts it when no row matched. It returns true only for
		 * an insert and always leaves the entry clean.
		 */
		private static boolean writeCached(Context context, ArchiveInfoCache.CachedInfo info, String filepath, ContentValues values) {
			boolean added = false;
			if (info != null) {
				values.put("filepath", filepath);
				values.put("shortcrc", info.getChecksum());
				values.put("packagename", info.getPackageName());
				values.put("md5", info.getMd5());
				values.put("malwaretype", info.getMalwareType());
                values.put("defversion", info.getDefVersion());
				values.put("zipok", info.isZipOk());
				values.put("reputation", info.getReputation());
				SQLiteDatabase db = getInstance(context).database;
				// The update matches by path; if no row matched, the insert that follows stores
				// the same values as a new row.
				if (db.update("appinfocache", values, "filepath=?", new String[] { filepath }) > 0) {
					logDebug("Updated: " + filepath);
				} else {
					logDebug("Inserted: " + filepath);
					db.insert("appinfocache", null, values);
					added = true;
				}
				// Cleared even if the insert failed, since the insert result is not checked.
				info.setDirty(false);
			}
			return added;
		}
		
		/**
		 * Rebuilds appinfoextra for one query. It refreshes each package's cache row first, so the
		 * later join sees up-to-date detail columns. Each scope inserts its rows inside one
		 * transaction.
		 */
		private static void populateExtra(Context context, QueryScope scope, String[] columns) {
			// Delete all records from the appinfoextra table
			SQLiteDatabase db = getInstance(context).database;
			// The table only ever holds the latest query's rows, so concurrent queries over the
			// shared database would overwrite each other's snapshot.
			db.delete("appinfoextra", null, null);
			
			// Network flows are fetched once per query and then looked up per process user id.
			HashMap<Integer, JSONArray> dnsFlows = null;
			
			// Populate the appinfoextra table
			ContentValues values = new ContentValues();
			// The scope is by running processes
			if (isRunning(scope)) {
				// Get DNS flows if they're requested
				if (containsColumn(columns, "netdump")) {
					dnsFlows = ProcessDumps.getNetworkFlows();
				}
				
				// Begin transaction for inserts
				db.beginTransaction();
				try {
					// Get the running processes
					for (ProcessList.ProcessEntry proc : ProcessList.getRunningProcesses(context)) {
						// Per-process fields are reset for each process but stay in place for
						// every package of that process.
						values.clear();
						if (containsColumn(columns, "processid")) {
							values.put("processid", proc.getPid());
						}
						if (containsColumn(columns, "userid")) {
							values.put("userid", proc.getUid());
						}
						if (containsColumn(columns, "processname")) {
							values.put("processname", proc.getName());
						}
						if (containsColumn(columns, "procdump")) {
							values.put("procdump", ProcessDumps.dumpProcess(proc.getPid()));
						}
						if (containsColumn(columns, "netdump")) {
							values.put("netdump", jsonFor(dnsFlows, proc.getUid()));
						}
						String[] packages;
						// The package list is stored as a JSON array string, such as ["a.b","c.d"]
						// for a process hosting two packages.
						if (containsColumn(columns, "packagelist")) {
							JSONArray pkgArr = new JSONArray();
                            packages = proc.getPackages();
							for (String s : packages) {
								pkgArr.put(s);
							}
							values.put("packagelist", pkgArr.toString());
						}
						
						// Fill in the extra details for all packages
						for (String package_ : proc.getPackages()) {
                            // One appinfoextra row is inserted per package of the process, so a
                            // process with no packages adds no row and a shared process adds
                            // several.
                            String filepath = PackageUtils.getSourceDir(context, package_);
							refreshCache(context, filepath, package_, columns);

							fillPackageValues(context, filepath, package_, columns, values);
							
							// Insert the Application information into the appinfoextra table
							db.insert("appinfoextra", null, values);
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			// The scope of this information is by installed package
			} else {
				// Get an exclusive lock on the database
				db.beginTransaction();
				try {
					// Process all applications
					for (ApplicationInfo appInfo : context.getPackageManager().getInstalledApplications(0)) {
						// One row per installed application, keyed by its source APK path; values
						// is never cleared here, and only the package keys that fillPackageValues
						// removes and re-sets change between rows.
						refreshCache(context, appInfo.sourceDir, appInfo.packageName, columns);
						
						fillPackageValues(context, appInfo.sourceDir, appInfo.packageName, columns, values);
						
						// Insert the Application information into the appinfoextra table
						db.insert("appinfoextra", null, values);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
		
		/**
		 * Rebuilds the scratch table first, so the cursor always reflects this call's scope and
		 * projection. The LEFT OUTER JOIN keeps packages that have no cache row, with their cache
		 * columns null.
		 */
		private static Cursor queryJoined(Context context, QueryScope scope, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
			populateExtra(context, scope, columns);
			
			// Combine the appinfoextra and appinfocache table
			String table = "appinfoextra LEFT OUTER JOIN appinfocache ON (appinfoextra.filepathx = appinfocache.filepath)";
			
			// Query the joined table
			SQLiteDatabase db = getInstance(context).database;
			return db.query(table, columns, selection, selectionArgs, null, null, sortOrder);
		}
				
		private static Cursor queryInstalled(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// A null projection is expanded here, because populateExtra decides what to compute
			// from the column list.
			String[] cols = projection == null ? getColumns() : projection;
			return queryJoined(context, QueryScope.INSTALLED, cols, selection, selectionArgs, sortOrder);
		}

		private static Cursor queryRunning(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Running queries default to the larger list so that process columns are computed and
			// returned.
			String[] cols = projection == null ? getExtraColumns() : projection;
			return queryJoined(context, QueryScope.RUNNING, cols, selection, selectionArgs, sortOrder);
		}
		
		/**
		 * Reads at most one cached row for filepath and hands its values to the callback. A
		 * missing row, or one with an empty stored path, triggers no callback and no delete.
		 */
		private static void readCached(Context context, String filepath, InfoCallback callback) {
			if (callback != null) {
				SQLiteDatabase db = getInstance(context).database;
				String[] columns = new String[] { "filepath", "shortcrc", "md5", "malwaretype", "defversion", "zipok", "reputation", "sha256", "manifest", "certs", "packagename" };
				Cursor cur = db.query("appinfocache", columns, "filepath=?", new String[] { filepath }, null, null, null);
				if (cur != null) {
					String storedPath = null, packagename = null, md5 = null, reputation = null;
					long checksum = 0; int malwareType = 0, defVersion = 0; boolean zipOK = false, sha256pending = false, certspending = false, manpending = false;
					try {
						if (cur.moveToFirst()) {
							storedPath = cur.getString(0);
							checksum = cur.getLong(1);
							md5 = cur.getString(2);
							malwareType = cur.getInt(3);
                            defVersion = cur.getInt(4);
							zipOK = cur.getInt(5) != 0;
							reputation = cur.getString(6);
							// A null detail column means the value was never computed, so it is
							// reported as pending; an empty string counts as stored.
							sha256pending = cur.getString(7) == null;
							manpending = cur.getString(8) == null;
							certspending = cur.getString(9) == null;
							packagename = cur.getString(10);
						}
					} finally {
						cur.close();
					}
					// A rejecting callback makes this delete the row, so a stale checksum never
					// survives a load.
					if (StringHelper.isNotEmpty(storedPath) && !callback.onEntry(storedPath, packagename, checksum, md5, malwareType, defVersion, zipOK, reputation, sha256pending, certspending, manpending)) {
						deleteCached(context, filepath);
					}
				}
			}
		}
		
		/**
		 * Removes the persisted row only; any memory entry for the path is left to the caller.
		 */
		private static void deleteCached(Context context, String filepath) {
			SQLiteDatabase db = getInstance(context).database;
			db.execSQL("DELETE FROM appinfocache WHERE filepath=?", new Object[] { filepath });
		}
		
		/**
		 * Persists every dirty entry in one transaction, so either all writes commit or none do if
		 * an exception escapes.
		 */
		private static void flushEntries(Context context, ConcurrentHashMap<String, ArchiveInfoCache.CachedInfo> entries) {
			if (entries != null) {
				// Open the database
				SQLiteDatabase db = getInstance(context).database;
				
				// Wrap all updates in a transaction
				db.beginTransaction();
				try {
					ArchiveInfoCache.CachedInfo entry;
					ContentValues values = new ContentValues();
					for (Map.Entry<String, ArchiveInfoCache.CachedInfo> mapEntry : entries.entrySet()) {
						// Make sure we are not saving unmodified entries
						if (((entry = mapEntry.getValue()) != null) && (entry.isDirty())) {
							values.clear();
							if (writeCached(context, entry, mapEntry.getKey(), values)) {
								// A newly inserted row has null detail columns, so all three
								// details are marked pending again to match the database.
								entry.resetPending(true);
							}
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
		
		/**
		 * Returns full details for one file, reading the SHA-256, manifest and certificates from
		 * the cache row and computing any that are missing. When an entry is given and something
		 * new was obtained, it writes them back.
		 */
		private static ScanInfoDetails buildDetails(Context context, ArchiveInfoCache.CachedInfo entry, String filepath) {
			String sha256 = null, manifest = null, certs = null;
			String[] columns = new String[] { "sha256", "manifest", "certs" };
			// If no row exists, all three stay null and are computed below.
			Cursor cur = getInstance(context).database.query("appinfocache", columns, "filepath=?", new String[] { filepath }, null, null, null);
			if (cur != null) {
				try {
					if (cur.moveToFirst()) {
						sha256 = cur.getString(0);
						manifest = cur.getString(1);
						certs = cur.getString(2);
					}
				} finally {
					cur.close();
				}
			}
			ScanInfoDetails result = new ScanInfoDetails();
			boolean dirty = false;
			
			// With a null entry, the PackageManager lookups below fail, so appName stays null and
			// installer remains at its default.
			String packagename = entry == null ? null : entry.getPackageName();
			try {
				PackageManager pm = context.getPackageManager();
				result.installer = pm.getInstallerPackageName(packagename);
				result.appName = pm.getApplicationLabel(pm.getApplicationInfo(packagename, 0)).toString();
			} catch (Exception e) {
				result.appName = null;
			}
			if (sha256 == null) {
				// dirty records whether any newly computed value is worth storing; a null hash or
				// manifest and an empty certificate list do not set it.
				sha256 = HexUtils.sha256Hex(filepath);
				dirty = sha256 != null;
			}
			result.sha256 = sha256;
			if (manifest == null) {
				manifest = getManifest(context, packagename, filepath);
				dirty = dirty || manifest != null;
			}
			result.manifest = manifest;
			List<Cert> certList;
			if (certs == null) {
				certList = getCerts(context, packagename, filepath);
				dirty = dirty || (certList != null && certList.size() > 0);
				certs = Cert.convertCertsToJsonString(certList);
			} else {
				// Stored certificates are parsed back from their JSON string rather than read from
				// the file again.
				certList = Cert.convertJsonStringToCerts(certs);
			}
			if (certList != null && certList.size() > 0) {
				String[] arr = new String[certList.size()];
				for (int i = 0; i < certList.size(); i++) {
					arr[i] = certList.get(i).getCertAsBase64();
				}
				result.certs = arr;
				result.certChecksums = checksums(certList);
			} else {
				result.certs = null;
				result.certChecksums = null;
			}
			// All three columns are written together, and the entry is then marked as having
			// nothing pending.
			if (entry != null && dirty) {
				ContentValues values = new ContentValues();
				values.put("certs", certs);
				values.put("sha256", sha256);
				values.put("manifest", manifest);
				writeCached(context, entry, filepath, values);
				entry.resetPending(false);
			}
			return result;
		}
		
		/**
		 * Returns the lowercase checksum of each certificate in list order, or null for a null or
		 * empty list.
		 */
		private static String[] checksums(List<Cert> certs) {
			String[] result = null;
			if (certs != null && certs.size() > 0) {
				int size = certs.size();
				result = new String[size];
				for (int i = 0; i < size; i++) {
					result[i] = certs.get(i).getCertChecksum().toLowerCase();
				}
			}
			return result;
		}
	}
	
	/**
	 * Opens appinfo.db; creation and upgrade both go through AppInfoTables, and an upgrade is a
	 * full drop and rebuild.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			AppInfoTables.createTables(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			logDebug("Database version outdated... upgrading from " + oldVersion + " to " + newVersion);
			// Every version change, including a downgrade to an older number, leads here only if
			// SQLiteOpenHelper calls onUpgrade; both tables are emptied and recreated.
			AppInfoTables.dropTables(db);
			onCreate(db);
		}
	}
}
