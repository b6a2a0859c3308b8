/*
 * Keeps certificate status results as empty files in one directory, with each file's name holding
 * the key, status, thisUpdate and nextUpdate. init must set the directory before any other call,
 * since the methods read it directly. createCache first deletes every older file for the same key
 * and then writes a new one. After that it trims the directory if it holds too many files.
 * verifyCertFromCache finds the file for a key, parses its name through CacheInfo and returns the
 * stored status while the time window holds. The methods that create, delete, look up and trim
 * files run under the shared lockFileAccess monitor.
 */
package com.ixvano.android.ocsplib;

import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class CacheUtil {
	private static final String CACHE_FILE_EXTENSION = ".ocsp";
	private static final String CACHE_INFO_DELIMITER = "_";
	/**
	 * 7 days is 604,800,000 ms, which still fits in an int. It caps how far past creation time a
	 * stored nextUpdate may lie.
	 */
	private static final int MAX_CACHE_EXPIRE_PERIOD = 7 * 24 * 60 * 60 * 1000;  // ms
	private static final int CACHE_CLEANUP_THRESHOLD = 100;  // 上限件数
	private static final int CACHE_CLEANUP_COUNT = 50;  // クリーニング後の件数
	/**
	 * A name built from a generateCacheKey key, such as "hash_ff_0_500_900.ocsp", splits into
	 * [hash, ff, 0, 500, 900, ocsp]. That is why the positions below are 2, 3 and 4. A key with
	 * more dots or underscores would shift them.
	 */
	private static final String CACHE_INFO_SPLITTER_REGEX = "[\\._]"; 
	private static final int CACHE_INFO_POSITION_STATUS = 2;
	private static final int CACHE_INFO_POSITION_THIS_UPDATE = 3;
	private static final int CACHE_INFO_POSITION_NEXT_UPDATE = 4;
	
	/**
	 * NONE is never written into a file name. It is only returned when there is no usable cache
	 * entry.
	 */
	static final int CACHE_STATUS_NONE = 2;
	static final int CACHE_STATUS_GOOD = 0;
	static final int CACHE_STATUS_REVOKED = 1;
	
	/**
	 * Stays null until init runs.
	 */
	private static File cacheDir; 
	private static final Object lockFileAccess = new Object();

	private static final FilenameFilter FILENAME_FILTER_ALL = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			try {
				if (name.endsWith(CACHE_FILE_EXTENSION)) {
					return true;
				}
				return false;
			} catch (CacheUtilException e) {
				return false;
			}
		}
	
	};
	
	/**
	 * Sorts files by the nextUpdate in their names, latest first, so that getCacheFile can keep
	 * index 0. Math.signum folds the long difference to -1, 0 or 1 before the int cast. A gap of
	 * 5,000,000,000 ms would otherwise wrap around.
	 */
	public static class LongestLimitFileComparator implements Comparator, Serializable {
		private LongestLimitFileComparator() {
		}

		public int compare(Object arg0, Object arg1) {
			try {
				if (arg0 == null || arg1 == null) {
					return 0;
				}
				CacheUtil.CacheInfo info = new CacheUtil.CacheInfo(((File)arg0).getName());
				
				long nexUpdateFile1 = info.getNextUpdate();
				CacheUtil.CacheInfo info2 = new CacheUtil.CacheInfo(((File)arg1).getName());
				// 有効期限の長い順
				return (int) Math.signum(info2.getNextUpdate() - nexUpdateFile1);
			} catch (CacheUtilException e) {
				return 0;
			}
		}
	}

	/**
	 * Sorts files by last-modified time, newest first. shrinkCache keeps the first 50.
	 */
	public static class NewerFileComparator implements Comparator, Serializable {
		private NewerFileComparator() {
		}

		public int compare(Object arg0, Object arg1) {
			try {
				if (arg0 == null || arg1 == null) {
					return 0;
				}
				long lastModifiedFile1 = ((File)arg0).lastModified();
				long lastModifiedFile2 = ((File)arg1).lastModified();
				return (int)Math.signum(lastModifiedFile2 - lastModifiedFile1);
			} catch (CacheUtilException e) {
				return 0;
			}
		}
	}

	/**
	 * thisUpdate must be non-null. No file is written when the key is null, when the current time
	 * is outside [thisUpdate, nextUpdate], or when nextUpdate is missing.
	 */
	public static void createCache(String cacheKey, int cacheStatus, Date thisUpdate, Date nextUpdate) {
		
		if (cacheKey == null) {
			LogUtil.d("Cachekey is null. No cache file created.");
			return;
		}
		long now = System.currentTimeMillis();
		// A null nextUpdate gets past this check and is rejected by the next test.
		if (now < thisUpdate.getTime() || (nextUpdate != null && now > nextUpdate.getTime())) {
			LogUtil.d("Current time is out of range of validation period. No cache file created.");
			return;
		}
		if (nextUpdate == null) {
			LogUtil.d("nextUpdate not set. No cache file created.");
			return;
		}
				
		// キャッシュファイル名の生成
		long now2 = now + MAX_CACHE_EXPIRE_PERIOD;
		StringBuilder sb = new StringBuilder();
		sb.append(cacheKey);
		sb.append(CACHE_INFO_DELIMITER);
		sb.append(String.valueOf(cacheStatus));
		sb.append(CACHE_INFO_DELIMITER);
		sb.append(String.valueOf(thisUpdate.getTime()));
		sb.append(CACHE_INFO_DELIMITER);
		// The stored expiry is the earlier of nextUpdate and now plus 7 days. Example: key "h_ff",
		// status 0, thisUpdate 500, and nextUpdate 30 days ahead. The name becomes
		// "h_ff_0_500_<now+604800000>.ocsp".
		if (now2 < nextUpdate.getTime()) {
			sb.append(String.valueOf(now2));
		}
		else {
			sb.append(String.valueOf(nextUpdate.getTime()));
		}
		sb.append(CACHE_FILE_EXTENSION);
		
		LogUtil.d("Cache file name : " + sb.toString());
		
		// The delete and create run together under the lock, so this path leaves at most one file
		// per key before the trim.
		synchronized (lockFileAccess) {
			deleteCacheByKey(cacheKey);
			try {
				// The file stays empty, because everything verifyCertFromCache needs is in its
				// name.
				File f = new File(CacheUtil.cacheDir.getPath() + "/" + sb);
				f.createNewFile();
				
				LogUtil.d("Cache file created. " + sb.toString());
				
			} catch (IOException e) {
				LogUtil.d("Failed to create cache file. " + e.getMessage());
			} catch(NullPointerException e) {
				LogUtil.d("Failed to create cache file. " + e.getMessage());
			}
			shrinkCache();
		}
	}
	
	/**
	 * Removes every file with the cache extension in the directory, whatever its key.
	 */
	public static void deleteCache() {
		synchronized (CacheUtil.lockFileAccess) {
			File[] deletingFiles = CacheUtil.cacheDir.listFiles(FILENAME_FILTER_ALL);
			
			if (deletingFiles != null) {
				for (File f : deletingFiles) {
					LogUtil.d("Delete cache file. " + f.getName());
					f.delete();
				}
			}
		}
	}

	/**
	 * Called from createCache while the lock is held. listFiles returns null when the directory
	 * cannot be listed, and then nothing is deleted.
	 */
	private static void deleteCacheByKey(final String key) {
		File[] deletingFiles = getCacheFilesByKey(key);
		if (deletingFiles != null) {
			for (File f : deletingFiles) {
				LogUtil.d("Delete cache file. " + f.getName());
				f.delete();
			}
		}
	}

	/*
	 * CacheKeyの生成
	 * CacheKey文字列は、発行者名＋シリアル番号で構成される
	 * 発行者名はSHA-256のHash値を利用する。
	 */	
	public static String generateCacheKey(X509Certificate nextUpdateNodeCert) {
		// The key is the 64-character lowercase hex of the SHA-256 digest of the issuer's X.500
		// name in UTF-8, then "_", then the serial number in lowercase hex (for example, serial
		// 255 gives "ff"). The result is null if hashing or encoding fails.
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(nextUpdateNodeCert.getIssuerX500Principal().getName().getBytes("UTF-8"));
			String issuerHash = Hex.toHexString(md.digest());
			String serialNum = nextUpdateNodeCert.getSerialNumber().toString(16);
			LogUtil.d("CacheKey : " + issuerHash + CACHE_INFO_DELIMITER + serialNum);
			return issuerHash + CACHE_INFO_DELIMITER + serialNum;
		} catch (NoSuchAlgorithmException e) {
			LogUtil.d("Internal error : SHA-256 algorithm not found. " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			LogUtil.d("Internal error : Failed  to UTF-8 encoded. " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns null when the directory cannot be listed or has no match. With several matches it
	 * keeps the one with the latest nextUpdate and deletes the rest. Arrays.asList is backed by
	 * the array, so sorting the list in place works.
	 */
	private static File getCacheFile(final String key) {
		File[] files = getCacheFilesByKey(key);
		if (files == null) {
			LogUtil.d("Failed to get cache file. Please initialize library again.");
			return null;
		}
		
		if (files.length == 0) {
			return null;
		} else if (files.length == 1) {
			return files[0];
		} else {
			LogUtil.d("Deprecate cache files found.");
			List<File> fileList = Arrays.asList(files);
			Collections.sort(fileList, new LongestLimitFileComparator());
			for (int i = 1; i < fileList.size(); i++) {
				LogUtil.d("Delete old cache. " + fileList.get(i).getName());
				fileList.get(i).delete();
			}
			return fileList.get(0);
		}
	}

	private static File[] getCacheFilesByKey(final String key) {
		FilenameFilter FILENAME_FILTER = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				try {
					// 区切り文字まで一致させ、シリアル番号の前方一致による誤検出を防ぐ
					if (name.startsWith(key + CACHE_INFO_DELIMITER)) {
						return true;
					}
					return false;
				} catch (CacheUtilException e) {
					return false;
				}
			}
		};

		return cacheDir.listFiles(FILENAME_FILTER);
	}

	/**
	 * isInitialized also requires that this directory exists on disk.
	 */
	public static void init(File cacheDir) {
		CacheUtil.cacheDir = cacheDir;
	}

	public static boolean isInitialized() {
		return CacheUtil.cacheDir != null && CacheUtil.cacheDir.exists();
	}
	
	/**
	 * Runs only when there are more than 100 files. It sorts them newest first and deletes
	 * everything from index 50 on. Example: 120 files leaves 50 and deletes 70, while 100 files
	 * are left alone.
	 */
	private static void shrinkCache() {
		File[] files = cacheDir.listFiles(FILENAME_FILTER_ALL);
		if (files == null) {
			return;
		}
		
		// cleaning up
		if (files.length > CACHE_CLEANUP_THRESHOLD) {
			LogUtil.d("The number of cache files exceeded a threshold.");
			List<File> fileList = Arrays.asList(files);
			Collections.sort(fileList, new NewerFileComparator());
			
			for (int i = CACHE_CLEANUP_COUNT; i < fileList.size(); i++) {
				LogUtil.d("Delete cache file. " + fileList.get(i).getName());
				fileList.get(i).delete();
			}
		}		
	}

	
	public static class CacheInfo {

		private final int status;
		private final long thisUpdate;
		private final long nextUpdate;

		/**
		 * Example: "h_ff_1_500_900.ocsp" gives status 1, thisUpdate 500 and nextUpdate 900.
		 */
		public CacheInfo(String fileName) {
			String[] arr = fileName.split(CACHE_INFO_SPLITTER_REGEX);

			status = Integer.parseInt(arr[CACHE_INFO_POSITION_STATUS]);
			thisUpdate = Long.parseLong(arr[CACHE_INFO_POSITION_THIS_UPDATE]);
			nextUpdate = Long.parseLong(arr[CACHE_INFO_POSITION_NEXT_UPDATE]);
		}

		public long getNextUpdate() {
			return nextUpdate;
		}

		public int getStatus() {
			return status;
		}

		public long getThisUpdate() {
			return thisUpdate;
		}
	}
	
	/**
	 * Returns the stored GOOD or REVOKED status, or NONE.
	 */
	public static int verifyCertFromCache(final String certKey) {
		synchronized (lockFileAccess) {
			File cache = getCacheFile(certKey);
			
			if (cache == null) {
				LogUtil.d("No cache found.");
				return CACHE_STATUS_NONE;
			} else {
				LogUtil.d("Cache found. " + cache.getName());
			}

			
			CacheInfo cacheInfo = new CacheInfo(cache.getName());
			
			// check if the cache is valid.
			long now = System.currentTimeMillis();
			// Both bounds are strict, so a time equal to thisUpdate or nextUpdate counts as
			// expired and deletes the file. A hit refreshes the modified time so that
			// shrinkCache's newest-first order keeps entries that are in use.
			if (now > cacheInfo.getThisUpdate() && now < cacheInfo.getNextUpdate()) {
				cache.setLastModified(now);
				LogUtil.d("Cache is valid. status : " + cacheInfo.getStatus());
				return cacheInfo.getStatus();
			} else {
				LogUtil.d("Cache is expired. (delete) " + cache.getName());
				cache.delete();
				return CACHE_STATUS_NONE;
			}
		}
	}
}
