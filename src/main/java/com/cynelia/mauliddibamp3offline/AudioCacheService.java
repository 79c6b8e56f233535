/*
 * Keeps the audio cache map for the current cache file in memory, starts file downloads, and
 * reports each change to the rest of the app as local broadcasts. Load and save work runs in
 * separate services: AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader. Each
 * reports back through local broadcasts that the four inner receivers handle, and the receivers
 * then update currentCache and rebroadcast under AudioCache actions. savingFilename and
 * loadingFilename allow one save and one load to be tracked at a time. The static cacheByFile map
 * holds maps by file name, and other code reaches it through getCache and putCache. Each download
 * started here moves the service into the foreground and counts as one active download;
 * onDownloadFinished leaves the foreground once that count reaches zero, saving first if anything
 * changed.
 */
package com.cynelia.mauliddibamp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

	/**
	 * Name of the cache file that currentCache belongs to. It is sent to FileDownloader as
	 * AUDIO_CACHE_FILENAME, so the download receiver can tell whether a result belongs to this
	 * cache. It is also the fallback name for SAVE_CACHE and LOAD_CACHE intents that carry none.
	 */
	String currentFilename = "";
	/**
	 * Name of the file whose save is in progress, or empty. startSaver will not start a second
	 * save of the same name, and the saver receiver acts only on results whose name matches. It is
	 * null until onCreate sets it to an empty string.
	 */
	private String savingFilename;
	/**
	 * Name of the file whose load is in progress, or empty. loadCache will not start the same load
	 * twice, and the CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only when their name
	 * matches this one.
	 */
	private String loadingFilename;
	/**
	 * A load that waits for the current save to end. The saver receiver starts it after SAVED,
	 * CANCELLED or ERROR, and it is cleared once that load starts or the file has loaded.
	 */
	private String pendingLoadFilename = "";
	// Keys of downloads started or reported by this service that have not finished yet
	private Set<String> pendingDownloads;
	/**
	 * Static, so it is shared by every instance and outlives onDestroy within the process.
	 * putCache creates it lazily as a ConcurrentHashMap, and until then getCache returns null.
	 */
	private static Map<String, AudioCacheMap> cacheByFile;
	/**
	 * Raised by each download that download() starts and lowered by onDownloadFinished. It never
	 * drops below zero.
	 */
	private int activeDownloadCount;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Wall-clock times compared by hasChangesSinceSave. lastChangeTime is set on every item status
	 * change and after a load. saveStartTime is set when a save starts and becomes lastSaveTime
	 * when that save is confirmed.
	 */
	private long lastChangeTime = 0;
	private long lastSaveTime = 0;
	private long saveStartTime = 0;

	/**
	 * Turns the delete results that an AudioCacheMap reports into DELETED or ERROR broadcasts. It
	 * is attached to every map that becomes currentCache.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String filename, String path, boolean success) {
			if (success) {
				sendDeletedBroadcast(filename, path);
			}
			else {
				sendErrorBroadcast(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Created with the delete listener only; onCreate attaches itemListener.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(cacheListener);
	
	/**
	 * Receives each item status change from currentCache. It records the change time so the next
	 * conditional save writes it, broadcasts STATUS_CHANGE with the status name and key, and then
	 * forwards the change to listener when one is set.
	 */
	private AudioCache.ItemListener itemListener = new AudioCache.ItemListener() {
		@Override
		public final void onItemStatus(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.cynelia.mauliddibamp3offline.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.STATUS", status.name());
			statusIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.FILE", key);
			localBroadcastManager.sendBroadcast(statusIntent);
			if (listener != null) {
				listener.onItemStatus(key, status);
			}
		}
	};

	/**
	 * Optional extra receiver of item status changes; while it is null, itemListener only
	 * broadcasts.
	 */
	private AudioCache.ItemListener listener;
	/**
	 * Handles results from AudioCacheSaver and ignores any that name a file other than
	 * savingFilename. Every matched outcome clears savingFilename, so the same file can be saved
	 * again, and then starts any load that was queued during the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.cynelia.mauliddibamp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// The save counts from its start, so a change made while it ran keeps
					// hasChangesSinceSave true.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.cynelia.mauliddibamp3offline.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					// Clearing the name must come before loadCache, so that state matches a
					// finished save whatever that load does.
					savingFilename = "";
					// If we've queued loading a saved file while we were saving, start loading now
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.cynelia.mauliddibamp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendCancelledBroadcast(filename);
					savingFilename = "";
					// If we've queued loading a saved file while we were saving, start loading now
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.cynelia.mauliddibamp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename =  intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// A failed save broadcasts the generic error with an empty FILE extra.
					// lastSaveTime stays unchanged, so the changes still count as unsaved.
					sendErrorBroadcast();
					savingFilename = "";
					// If we've queued loading a saved file while we were saving, start loading now
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * A null cache removes the entry for the name; a null or empty name is ignored. The map is
	 * created on the first call.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheByFile == null) {
				cacheByFile = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheByFile != null) {
				if (cache != null) {
					cacheByFile.put(filename, cache);
				}
				else {
					cacheByFile.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, when no map has ever been stored, or when nothing is
	 * stored under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheByFile != null) {
			return cacheByFile.get(filename);
		}
		return null;
	}

	/**
	 * Checks whether a cache file has been marked as not found
	 * @param ctx Context to read the preferences from
	 * @param filename Name of file to check against missing files
	 * @return TRUE if this file was marked as not found, FALSE otherwise
	 */
	static boolean isNotFound(Context ctx, String filename) {
		boolean notFound = false;
		
		// A null filename throws NullPointerException here; an empty one returns false without
		// reading preferences. The key matches the one markNotFound writes, for example
		// "notfound_a" for file "a".
		if (filename.length() > 0) {
			SharedPreferences prefs
				= ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false); 
			}
		}

		return notFound;
	}
	
	/**
	 * Saves currentCache under currentFilename only when a change is newer than the last confirmed
	 * save. startSaver ignores the call if the name is empty or that file is already being saved.
	 */
	private void saveIfChanged() {
		if (hasChangesSinceSave()) {
			startSaver(currentFilename, currentCache);
		}
	}
	/**
	 * Handles results from AudioCacheLoader. A normal load switches to the loaded file only if it
	 * is still the current one. A merge-and-delete load folds the current map into the loaded map
	 * and then removes the loaded file from disk, preferences and memory. In merge-and-delete
	 * mode, errors are not reported.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * After loading, either switch to the loaded cache, or in merge-and-delete
		 * mode merge the current cache into it and delete the loaded file
		 * @param ctx Context from calling function
		 * @param intent Intent sent from loader (e.g. filename of page, success)
		 */
		@Override
		public void onReceive(Context ctx, Intent intent) {
			boolean handled = false;
			String action = intent.getAction();
			if ("com.cynelia.mauliddibamp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// If we are in MERGE_AND_DELETE mode, then merge if necessary, then delete
					// the file from disk!
					// Otherwise, if the loaded file is the current one, switch to it now
					if (intent.getBooleanExtra("com.cynelia.mauliddibamp3offline.extra.MERGE_AND_DELETE", false)) {
						if (filename != null && filename.length() > 0) {
							// Merging a file into itself is skipped, and so is a file whose map is
							// not in cacheByFile; in either case handled stays false and no LOADED
							// broadcast is sent.
							if (!filename.equals(currentFilename)) {
								AudioCacheMap cacheToMergeInto = getCache(filename);
								if (cacheToMergeInto != null) {
									if (cacheToMergeInto != null) {
										cacheToMergeInto.deleteListener = cacheListener;
										cacheToMergeInto.itemListener = itemListener;
										// Example: the current file is "a" and the loaded file is
										// "b". The map of "b" takes the entries of the current
										// map, becomes currentCache and is stored under "a". The
										// entry for "b" is removed below, and its file is deleted.
										if (cacheToMergeInto != currentCache && currentCache != null) {
											cacheToMergeInto.mergeFrom(currentCache);
										}
										currentCache = cacheToMergeInto;
										putCache(currentFilename, currentCache);
									}

									// Then... we delete the file we just loaded
									File file = AudioCacheService.this.getFileStreamPath(filename);
									String path = file.getAbsolutePath();
									if (file.exists()) {
										// The delete runs asynchronously and its result is
										// ignored. The file is marked not found below whether or
										// not the delete succeeds.
										FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
											@Override
											public final void onResult(boolean success) {
											}
										});
										deleter.execute(path);
									}
									markNotFound(AudioCacheService.this, filename);
									// After waiting for it to load, free the cached memory as well!
									if (filename != null && filename.length() > 0) {
										if (cacheByFile != null) {
											// Only the entry under the loaded name is dropped; the
											// same map object stays stored under currentFilename.
											cacheByFile.remove(filename);
										}
									}
									handled = true;
								}
								if (handled) {
									AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
									AudioCacheService.this.sendLoadedBroadcast(filename);
								}
							}
						}
					}
					else if (filename.equals(currentFilename)) {
						switchToFile(filename, true);
						// This file no longer needs a queued load
						if (filename.equals(pendingLoadFilename)) {
							pendingLoadFilename = "";
						}
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						sendLoadedBroadcast(filename);
						// Set loading filename to empty
						loadingFilename = "";
					}
				}
			}
			else if ("com.cynelia.mauliddibamp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					sendCancelledBroadcast(filename);
					loadingFilename = "";
				}
			}
			else if ("com.cynelia.mauliddibamp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME");
				// In merge mode a missing file is only recorded in preferences, so isNotFound
				// reports it later. No error is broadcast.
				if (intent.getBooleanExtra("com.cynelia.mauliddibamp3offline.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					sendErrorBroadcast();
					loadingFilename = "";
				}
			}
			else if ("com.cynelia.mauliddibamp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME");
				if (!intent.getBooleanExtra("com.cynelia.mauliddibamp3offline.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						sendErrorBroadcast();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * apply() writes the flag asynchronously. A null or empty name is ignored.
	 */
	private static void markNotFound(Context ctx, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Handles results from AudioCacheUpdater, which records downloads in cache files other than
	 * the current one. Each matched result that was also counted as a pending download here ends
	 * that download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles the results of AudioCacheUpdater for downloaded files
		 * @param ctx Context from calling function
		 * @param intent Intent sent from the updater (key and downloaded file path)
		 */
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.cynelia.mauliddibamp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.PATH");
					// They wanted autoplay of file, fire autoplay now 
					if (intent.getBooleanExtra("com.cynelia.mauliddibamp3offline.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.mauliddibamp3offline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ce) {
							}
						}
					}
					// Only keys tracked as pending lower the active download count. Untracked keys
					// still get the DOWNLOADED broadcast.
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						sendDownloadedBroadcast(key, path);
						onDownloadFinished();
					}
					else {
						sendDownloadedBroadcast(key, path);
					}
				}
			}
			else if ("com.cynelia.mauliddibamp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
			}
			else if ("com.cynelia.mauliddibamp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						onDownloadFinished();
					}
				}
			}
		}
	}
	
	/**
	 * Handles FileDownloader broadcasts. A result is applied to currentCache when it belongs to
	 * the current cache file, or when currentCache already reports the URL as downloaded. A
	 * finished download that belongs to another cache file is also handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * When download is complete, update file cache 
		 * to keep track of what's been downloaded
		 * @param ctx Context from calling function
		 * @param intent Intent sent from downloading (new downloaded file path)
		 */
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename 
				= intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing, so such results rely on the isDownloaded check
			// alone.
			boolean inCurrentCache 
				= audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
			if ("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI");
				if (url != null && url.length() > 0 
						&& (inCurrentCache || currentCache.isDownloaded(url))) {
					String path = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.TO_PATH");
					currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
					// Tracking the URL lets the later DOWNLOADED, CANCELLED or ERROR result
					// recognise it and end the download.
					trackPendingDownload(url);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.cynelia.mauliddibamp3offline.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI", url);
					downloadingIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			// This is a separate if rather than else-if, but since each broadcast carries one
			// action, at most one branch runs.
			if ("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (inCurrentCache || currentCache.isDownloaded(url)) {
						String path = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.TO_PATH");
						currentCache.setFlag(url, true);
						currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);
						// They wanted autoplay of file, fire autoplay now 
						if (intent.getBooleanExtra("com.cynelia.mauliddibamp3offline.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.mauliddibamp3offline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ce) {
								}
							}
						}
						// Read before removePendingDownload, which would otherwise make
						// isPendingDownload return false.
						boolean trackedDownload = inCurrentCache || isPendingDownload(url);
						removePendingDownload(url);
						sendDownloadedBroadcast(url, path);
						if (trackedDownload) {
							onDownloadFinished();
						}
					}
					// Let AudioCacheUpdater know a file has been downloaded; that will update the file to tell it what's been downloaded
					if (!inCurrentCache) {
						String path = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.TO_PATH");
						if (audioCacheFilename != null && audioCacheFilename.length() > 0
							&& url != null && url.length() > 0
							&& path != null && path.length() > 0) {
							Intent updateIntent
								= new Intent("com.cynelia.mauliddibamp3offline.AudioCacheUpdater.action.SET_DOWNLOADED"
									, null
									, AudioCacheService.this.getApplicationContext()
									, AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updateIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.KEY", url);
							updateIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url 
					= intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI");
				if (url != null && url.length() > 0
						&& (inCurrentCache || currentCache.isDownloaded(url))) {
					long numBytesCompleted 
						= intent.getLongExtra("com.cynelia.mauliddibamp3offline.extra.PROGRESS_BYTES", 0);
					long numBytesFinal
						= intent.getLongExtra("com.cynelia.mauliddibamp3offline.extra.TOTAL_BYTES", 0);
					String path
						= intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.TO_PATH");
					String contentText = "";
					if (path != null) {
						// Show only the file name part of the path
						int pos = path.lastIndexOf('/');
						if (pos < 0) {
							pos = path.lastIndexOf('\\');
						}
						contentText = path;
						if (pos >= 0) {
							contentText = contentText.substring(pos + 1);
						}
					}
					Notification notification
						= getNotificationBuilder()
						.setContentText(contentText)
						.setProgress((int)numBytesFinal, (int)numBytesCompleted, false)
						.build();
					// Uses the same id that startForeground used, so this updates the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI");
				if (url != null && url.length() > 0 
						&& (inCurrentCache || currentCache.isDownloaded(url))) {
					currentCache.setStatus(url, CacheItem.Status.CANCELLED);
					boolean trackedDownload = inCurrentCache || isPendingDownload(url);
					if (trackedDownload) {
						removePendingDownload(url);
						onDownloadFinished();
					}
				}
			}
			else if ("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI");
				if (url != null && url.length() > 0 
						&& (inCurrentCache || currentCache.isDownloaded(url))) {
					currentCache.setStatus(url, CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.ERROR_MESSAGE");
					// When a message is present, it travels in the FILE extra of the ERROR
					// broadcast; otherwise the generic error with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.cynelia.mauliddibamp3offline.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.FILE", errorMessage);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else {
						sendErrorBroadcast();
					}
					boolean trackedDownload = inCurrentCache || isPendingDownload(url);
					if (trackedDownload) {
						removePendingDownload(url);
						onDownloadFinished();
					}
				}
			}
		}
	}
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Built once and reused by download() and the progress handler. It targets the "audio_cache"
	 * channel, which onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * The set is created lazily. Adding a key that is already present leaves a single entry.
	 */
	private void trackPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}
	/**
	 * The set is dropped once it is empty, so isPendingDownload checks for null before using it.
	 */
	private void removePendingDownload(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}
	// Leaves the foreground state once no download is running anymore
	private void onDownloadFinished() {
		activeDownloadCount--;
		// Finish calls can come for downloads that download() did not count, such as results for
		// the current cache file that were never tracked. Clamping at zero keeps them from pushing
		// the count negative. At zero, pending changes are saved and the notification is removed
		// along with the foreground state.
		if (activeDownloadCount <= 0) {
			activeDownloadCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	/**
	 * Generic error carrying an empty FILE extra, used when no key or message is known.
	 */
	final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.mauliddibamp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.mauliddibamp3offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Saves whether or not anything changed. startSaver skips an empty name or a file that is
	 * already being saved.
	 */
	final void saveCache(String filename) {
		startSaver(filename, currentCache);
	}
	public final void setItemProgress(String key, int newProgress) {
		if (currentCache != null) {
			currentCache.setProgress(key, newProgress);
		}
	}
	
	public final void setItemStatus(String key, CacheItem.Status newStatus) {
		if (currentCache != null) {
			currentCache.setStatus(key, newStatus);
		}
	}
	final void sendDownloadedBroadcast(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.mauliddibamp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI", key);
        intent.putExtra("com.cynelia.mauliddibamp3offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Makes filename current. If its map is already in memory, that map is adopted and, when
	 * keepOrigCache is set, takes the current map's items. Otherwise a new empty map becomes
	 * current at once without the old items, is registered and is loaded from disk. Either way the
	 * listeners are moved to the new current map.
	 */
	final void switchToFile(String filename, boolean keepOrigCache) {
		// Use the cache already in memory for this file, or start a new one and load it
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			currentCache = new AudioCacheMap(cacheListener);
			currentCache.itemListener = itemListener;
			putCache(filename, currentCache);
			loadCache(filename);
		}
		else {
			newCache.deleteListener = cacheListener;
			newCache.itemListener = itemListener;
			if (keepOrigCache) {
				if (currentCache != null && newCache != currentCache) {
					newCache.mergeFrom(currentCache);
				}
			}
			currentCache = newCache;
		}
		currentFilename = filename;
	}
	
	@Override
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(key)) {
			return true;
		}
		if (currentCache != null 
			&& key != null && key.length() > 0) {
			if (!overwrite && currentCache.isCached(key)) {
				String filename = currentCache.getPath(key);
				File file = new File(filename);
				// If file already here, do not "re-download"
				if (file.exists()) {
					currentCache.setStatus(key, CacheItem.Status.READY);
					Intent alreadyIntent = new Intent();
					alreadyIntent.setAction("com.cynelia.mauliddibamp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI", key);
					alreadyIntent.putExtra("com.cynelia.mauliddibamp3offline.extra.TO_PATH", filename);
					localBroadcastManager.sendBroadcast(alreadyIntent);
					return true;
				}
			}
			// Without a network nothing is started and false is returned; the key keeps its
			// previous status.
			if (NetworkUtils.isAvailable()) {
				Notification downloadingStartedNotification
					= getNotificationBuilder()
					.setContentText("")
					.build();
				// Each download started here counts one active download and enters the
				// foreground. The empty content text clears any file name left on the shared
				// builder by progress updates.
				activeDownloadCount++;
				startForeground(R.id.audio_download_notification, downloadingStartedNotification);
				currentCache.setStatus(key, CacheItem.Status.QUEUED);
				File dir = new File(currentCache.getDirectory());
				// The result of mkdirs is ignored; the call only makes sure the cache directory
				// exists before the path is created.
				dir.mkdirs();
				// The path is stored before the intent is built, so the TO_PATH extra reads it
				// back from the map.
				String path = currentCache.createPath(key);
				currentCache.putPath(key, path);
				Intent intent 
					= new Intent(
						AudioCacheService.this
						, FileDownloader.class);
				intent.putExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI", key);
				intent.putExtra("com.cynelia.mauliddibamp3offline.extra.TO_PATH", currentCache.getPath(key));
				intent.putExtra("com.cynelia.mauliddibamp3offline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.cynelia.mauliddibamp3offline.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.cynelia.mauliddibamp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.cynelia.mauliddibamp3offline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.cynelia.mauliddibamp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.cynelia.mauliddibamp3offline.extra.OVERWRITE", false);
				// HTML responses are listed as unacceptable types for an audio download.
				ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.cynelia.mauliddibamp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(intent);
				// Tracked after the downloader is started, so a repeat call for the same key
				// returns early.
				trackPendingDownload(key);
				return true;
			}
		}
		return false;
	}

	/**
	 * Ignores a null or empty name and a file that is already loading. Only one loading name is
	 * kept, so starting a different load replaces it, and later CANCELLED or ERROR results for the
	 * earlier file no longer match.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingLoadFilename)) {
				pendingLoadFilename = "";
			}
		}
	}
	final void sendDeletedBroadcast(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.mauliddibamp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI", key);
        intent.putExtra("com.cynelia.mauliddibamp3offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
	}
	public final void setItemFlag(String key, boolean newFlag) {
		if (currentCache != null) {
			currentCache.setFlag(key, newFlag);
		}
	}
	final void sendErrorBroadcast(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.mauliddibamp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.mauliddibamp3offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cynelia.mauliddibamp3offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * False for a null key or when nothing is pending.
	 */
	final boolean isPendingDownload(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean queueDownload(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Returns false when there is no cache, the key is empty, no network is available or the key
	 * is not cached. If the file exists, it is deleted asynchronously and the flag and status are
	 * reset only if that succeeds. If the file is already gone, they are reset at once with no
	 * broadcast. True is returned even when the stored path is empty.
	 */
	public final boolean delete(final String key) {
		if (currentCache != null 
			&& key != null && key.length() > 0
			&& NetworkUtils.isAvailable() && currentCache.isCached(key)) {
			final String path = currentCache.getPath(key);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
						@Override
						public final void onResult(boolean success) {
							if (success) {
								currentCache.setFlag(key, false);
								currentCache.setStatus(key, CacheItem.Status.READY);
								// Now, report that we deleted the item
								sendDeletedBroadcast(key, path);
							}
							else {
								sendErrorBroadcast(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleter.execute(path);
					return true;
				}
				currentCache.setFlag(key, false);
				currentCache.setStatus(key, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * With no current cache, for example after onDestroy, this returns CacheItem.empty() instead
	 * of null.
	 */
	public final CacheItem getItem(String key) {
		return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty(); 
	}
	public final boolean isDownloaded(String key) {
		return (currentCache != null) && (currentCache.isDownloaded(key));
	}
	public final boolean isCached(String key) {
		return (currentCache != null) && (currentCache.isCached(key));
	}

	/**
	 * Returns an empty string when there is no current cache.
	 */
	public final String getItemPath(String key) {
		if (currentCache != null) {
			return currentCache.getPath(key);
		}
		return "";
	}
	
	/**
	 * Both values are wall-clock milliseconds, so a change in the millisecond a save starts counts
	 * as no change. lastSaveTime is set, to the save's start, only when the saver confirms, so a
	 * failed or cancelled save leaves the changes pending.
	 */
	private boolean hasChangesSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.mauliddibamp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The saver receives only the file name, so the map is stored in cacheByFile under that name
	 * first. Starting a save of a different name while one runs replaces savingFilename, so
	 * results of the earlier save are then ignored. saveStartTime becomes the confirmed save time
	 * when SAVED arrives.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 
			&& cache != null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				putCache(filename, cache);
				intent.putExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME", filename);
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}
	/**
	 * Used for both cancelled saves and cancelled loads; the broadcast does not say which.
	 */
	final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.mauliddibamp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
	}
	@Override
    public IBinder onBind(Intent intent) {
        // Binders get the service through ServiceBinder.
        return new ServiceBinder<AudioCacheService>(this);
    }
	@Override
	public void onCreate() {
        super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel 
				= new NotificationChannel("audio_cache"
				, getString(R.string.audio_manager_notification_channel)
				, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
        }
		// The shared EMPTY map is swapped for a new map of this service's own, so that listeners
		// are never attached to EMPTY.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(cacheListener);
		}
		currentCache.itemListener = itemListener;
		if (fileDownloaderReceiver == null) {
			IntentFilter downloaderFilter 
				= new IntentFilter(
					"com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.cynelia.mauliddibamp3offline.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
			}       
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
				"com.cynelia.mauliddibamp3offline.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.cynelia.mauliddibamp3offline.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.cynelia.mauliddibamp3offline.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				savingFilename = "";
			}       
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter 
				= new IntentFilter(
					"com.cynelia.mauliddibamp3offline.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.cynelia.mauliddibamp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.cynelia.mauliddibamp3offline.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.cynelia.mauliddibamp3offline.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.cynelia.mauliddibamp3offline.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.cynelia.mauliddibamp3offline.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.cynelia.mauliddibamp3offline.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
    }
	@Override
	public void onDestroy() {
		// The receivers are unregistered before saveIfChanged, so the result of the save it may
		// start no longer reaches this instance.
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The listeners are detached because the map may stay in cacheByFile after the service is
		// gone.
		if (currentCache != null) {
			currentCache.itemListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
        super.onDestroy();
	}

	@Override
	public void onLowMemory() {
        super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action is compared by calling equals on it, so an intent without an action throws
		// here. The START_NOT_STICKY result means the system does not recreate the service after
		// killing it.
		String action = intent.getAction();
		if (action.equals("com.cynelia.mauliddibamp3offline.AudioCache.action.START")) {
			// Nothing to do
		}
		else if (action.equals("com.cynelia.mauliddibamp3offline.AudioCache.action.SAVE_CACHE")) {
  			String filename = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME");
  			// An empty or missing name falls back to currentFilename; if that is empty too,
  			// saveCache ignores the request.
  			if ((filename == null || filename.length() == 0) 
  				&& (currentFilename != null && currentFilename.length() > 0)) {
  				filename = currentFilename;
  			}
  			boolean onlyIfChanged = intent.getBooleanExtra("com.cynelia.mauliddibamp3offline.extra.ONLY_IF_CHANGED", false);
  			// Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when
  			// hasChangesSinceSave is true.
  			boolean wantsSave = !onlyIfChanged || hasChangesSinceSave();
  			if (wantsSave) {
  				saveCache(filename);
  			}
  		}
  		else if (action.equals("com.cynelia.mauliddibamp3offline.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FILENAME");
			if ((filename == null || filename.length() == 0) 
				&& (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			loadCache(filename);
  		}
		else if (action.equals("com.cynelia.mauliddibamp3offline.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		}
  		else if (action.equals("com.cynelia.mauliddibamp3offline.AudioCache.action.DOWNLOAD")) {
  			// The download result is not reported back to the sender; its outcome arrives as
  			// AudioCache broadcasts.
  			download(
  				intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI")
  				, intent.getBooleanExtra("com.cynelia.mauliddibamp3offline.extra.OVERWRITE", false)
  				, intent.getBooleanExtra("com.cynelia.mauliddibamp3offline.extra.AUTOPLAY", false)
  				, intent.getParcelableExtra("com.cynelia.mauliddibamp3offline.extra.AUTOPLAY_INTENT"));
  		}
  		else if (action.equals("com.cynelia.mauliddibamp3offline.AudioCache.action.DELETE")) {
  			delete(intent.getStringExtra("com.cynelia.mauliddibamp3offline.extra.FROM_URI"));
  		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}



}
