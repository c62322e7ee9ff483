/*
 * Runs an Android service that keeps one audio cache map in use, records which URIs are cached,
 * and drives downloading, loading, saving and merging of cache maps through helper services.
 * Requests arrive as start intents or as direct calls from bound clients. The work goes to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, whose results come back
 * as local broadcasts to four inner receivers; these update the current map and rebroadcast
 * AudioCache events. The field currentFile names the map in use, while savingFile and loadingFile
 * hold the save and load in flight so repeats of the same file are ignored. A download counter
 * keeps the service in the foreground with a progress notification until the counted downloads
 * end, and then any unsaved changes are saved.
 */
package com.fenvetor.newjersey;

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

/**
 * Implements the CacheSession callbacks by forwarding progress and status to the current map;
 * bound clients reach it through the binder returned by onBind.
 */
public class AudioCacheService extends Service implements CacheSession {
	/**
	 * Static, so registered maps outlive any one service instance and can be reached by static
	 * callers. registerCacheMap creates it lazily, so it stays null until the first registration
	 * and getCacheMap allows for that.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	/**
	 * Name of the cache file whose map is cacheMap, empty until a file is selected. Download
	 * results tagged with this name count as this instance's own.
	 */
	private String currentFile="";
	/**
	 * Names of the file being saved and being loaded, or empty when there is none. A second
	 * request for the same name is ignored while one is in flight, and result broadcasts for any
	 * other name are dropped.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * Load waiting for the running save to finish; it is cleared whenever that load starts.
	 */
	private String queuedFile="";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set in onCreate. Every receiver below is registered on it and every AudioCache event is sent
	 * through it.
	 */
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * URIs whose download is in progress. Every removal drops an empty set, so it is null rather
	 * than empty and readers go through isPending.
	 */
	private Set<String> pendingDownloads;
	private CacheSession.StatusListener listener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised by each download() call that is not already pending, and lowered when a pending or
	 * own download ends or when that call starts none. Reaching zero saves the current map and
	 * leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * CacheSession callbacks; both are ignored once onDestroy has cleared cacheMap.
	 */
	@Override
	public void setProgress(String key, int progress) {
		if (cacheMap!=null) cacheMap.setProgress(key,progress);
	}
	@Override
	public void onItemStatusChanged(String key,CacheItem.CacheState state) {
		if (cacheMap!=null) cacheMap.setStatus(key,state);
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
			// indicates that we want to call onRebind() the next time we bind instead of onBind()
	}
	/**
	 * Handles AudioCacheLoader results. A result carrying MERGE_AND_DELETE answers a
	 * mergeAndDelete request and folds another file into the current map. Any other result
	 * completes a normal load of currentFile or reports why it failed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.fenvetor.newjersey.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FILENAME");
				if (filename!=null && filename.length()>0) {
					if (intent.getBooleanExtra("com.fenvetor.newjersey.extra.MERGE_AND_DELETE",false)) {
						if (filename!=null && filename.length()>0) {
							// The file in use is never merged into itself.
							if ((!(filename.equals(currentFile)))) {
								// The loaded map is looked up in the registry by the loaded file's
								// name. If none is registered, nothing is merged, deleted or
								// broadcast.
								AudioCacheMap map=getCacheMap(filename);
								if (map!=null) {
									if (map!=null) {
										map.mapListener=mapListener;
										map.statusListener=mapStatusListener;
										// The entries of the current map are merged into the
										// loaded map, which then becomes current and is registered
										// under currentFile. In effect, the loaded file's entries
										// join the file in use.
										if (map!=cacheMap) {
											if (cacheMap!=null) map.mergeFrom(cacheMap);
										}
										cacheMap=map;
										registerCacheMap(currentFile,cacheMap);
									}
									// The merged file is deleted in the background and also
									// remembered as not found, so later mergeAndDelete calls for
									// that name skip it, even though the delete result is ignored.
									File file=getFileStreamPath(filename);
									final String deletePath=file.getAbsolutePath();
									if (file.exists()) {
										FileDeleteTask fileDelete=new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											@Override
											public void onDeleteResult(boolean success) {
											}
										});
										fileDelete.execute(deletePath);
									}
									markNotFound(AudioCacheService.this,filename);
									if (filename!=null && filename.length()>0) {
										if (cacheMaps!=null) {
											// Removes only the registry entry under the merged
											// file's name; the map remains registered under
											// currentFile.
											cacheMaps.remove(filename);
										}
									}
									// Marking a change makes hasUnsavedChanges true, so the next
									// saveCurrent writes out the merged content.
									lastChangeTime=System.currentTimeMillis();
									broadcastLoaded(filename);
								}
							}
						}
					} else {
						// A normal load only takes effect while its file is still current; a
						// result for a file that is no longer current is dropped.
						if (filename.equals(currentFile)) {
							// With bLoad true, a map registered under filename takes over with the
							// entries of the map used while loading merged in. If none is
							// registered, switchTo creates a new map holding those entries and
							// starts another load.
							switchTo(filename,true);
							// A queued load of the same file has just been satisfied, so it is
							// cleared.
							if (filename.equals(queuedFile)) queuedFile="";
							lastChangeTime=System.currentTimeMillis();
							broadcastLoaded(filename);
							// Cleared last, so that loadFile will accept a later request for the
							// same file.
							loadingFile="";
						}
					}
				}
			} else {
				// Cancel and failure reports are matched against loadingFile, so only the load in
				// flight is reported. Merge requests never set loadingFile.
				if ("com.fenvetor.newjersey.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FILENAME");
					if (filename!=null && filename.equals(loadingFile)) {
						broadcastCancelled(filename);
						loadingFile="";
					}
				} else {
					if ("com.fenvetor.newjersey.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
						String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FILENAME");
						// For a merge request, a missing file is only remembered as not found,
						// without an error broadcast.
						if (intent.getBooleanExtra("com.fenvetor.newjersey.extra.MERGE_AND_DELETE",false)) {
							markNotFound(AudioCacheService.this,filename);
						} else {
							if (filename!=null && filename.equals(loadingFile)) {
								broadcastGenericError();
								loadingFile="";
							}
						}
					} else {
						if ("com.fenvetor.newjersey.AudioCacheLoader.broadcast.ERROR".equals(action)) {
							String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FILENAME");
							// Errors from merge requests are ignored.
							if (!(intent.getBooleanExtra("com.fenvetor.newjersey.extra.MERGE_AND_DELETE",false))) {
								if (filename!=null && filename.equals(loadingFile)) {
									broadcastGenericError();
									loadingFile="";
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Each of the three outcomes clears savingFile so that a new
	 * save can start, and then starts any load waiting in queuedFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.fenvetor.newjersey.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FILENAME");
				if (filename!=null && filename.equals(savingFile)) {
					// This is the time that hasUnsavedChanges compares against. For example, a
					// change at 5000 ms and a save reported at 6000 ms leave no unsaved changes.
					lastSaveTime=System.currentTimeMillis();
					Intent myIntent=new Intent();
					myIntent.setAction("com.fenvetor.newjersey.AudioCache.broadcast.SAVED");
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					myIntent.putExtra("com.fenvetor.newjersey.extra.FILENAME",filename);
					localBroadcastManager.sendBroadcast(myIntent);
					savingFile="";
					if (queuedFile!=null && queuedFile.length()>0) {
						// loadFile clears queuedFile itself when the names match. The assignment
						// after it covers the case where loadFile ignores the request because that
						// file is already loading.
						loadFile(queuedFile);
						queuedFile="";
					}
				}
			} else {
				if ("com.fenvetor.newjersey.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FILENAME");
					if (filename!=null && filename.equals(savingFile)) {
						broadcastCancelled(filename);
						savingFile="";
						if (queuedFile!=null && queuedFile.length()>0) {
							loadFile(queuedFile);
							queuedFile="";
						}
					}
				} else {
					if ("com.fenvetor.newjersey.AudioCacheSaver.broadcast.ERROR".equals(action)) {
						String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FILENAME");
						if (filename!=null && filename.equals(savingFile)) {
							broadcastGenericError();
							savingFile="";
							if (queuedFile!=null && queuedFile.length()>0) {
								loadFile(queuedFile);
								queuedFile="";
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Handles FileDownloader broadcasts. A result is applied here when it is tagged with
	 * currentFile or when the current map already knows its URI. Finished downloads tagged with
	 * another cache file are also passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			boolean myDownload;
			String audioCacheFilename=intent.getStringExtra("com.fenvetor.newjersey.extra.AUDIO_CACHE_FILENAME");
			// download() tags each request with the currentFile of that moment, so myDownload is
			// true only for downloads started while the same file was current.
			myDownload=(audioCacheFilename!=null && audioCacheFilename.equals(currentFile));
			if ("com.fenvetor.newjersey.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FROM_URI");
				if (filename!=null && filename.length()>0) {
					if (myDownload || cacheMap.isKnown(filename)) {
						String toPath = intent.getStringExtra("com.fenvetor.newjersey.extra.TO_PATH");
						cacheMap.setStatus(filename, CacheItem.CacheState.DOWNLOADING);
						// Adding the URI to the pending set means its later end lowers
						// activeDownloads even when this instance did not start it. The clamp at
						// zero keeps the counter from going negative.
						addPending(filename);
						Intent myIntent = new Intent();
						myIntent.setAction("com.fenvetor.newjersey.AudioCache.broadcast.DOWNLOADING");
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						myIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", filename);
						myIntent.putExtra("com.fenvetor.newjersey.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(myIntent);
					}
				}
			}
			if ("com.fenvetor.newjersey.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FROM_URI");
				if (filename!=null && filename.length()>0) {
					if (myDownload || cacheMap.isKnown(filename)) {
						String toPath = intent.getStringExtra("com.fenvetor.newjersey.extra.TO_PATH");
						cacheMap.setCached(filename,true);
						cacheMap.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
						// Autoplay runs only when the request asked for it and carried an intent;
						// an intent that has been cancelled is ignored.
						if (intent.getBooleanExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent=intent.getParcelableExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT");
							if (autoplayIntent!=null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}
						// Computed before the URI leaves the pending set, because isPending would
						// be false afterwards.
						boolean downloadCountIsActive = myDownload || isPending(filename);
						if (pendingDownloads!=null) {
							pendingDownloads.remove(filename);
							if (pendingDownloads.isEmpty()) pendingDownloads=null;
						}
						broadcastDownloaded(filename, toPath);
						// Only counted downloads lower the counter. For example, with two
						// downloads running, the first DOWNLOADED leaves 1 and the service stays
						// in the foreground; the second reaches 0, which saves the map if it
						// changed and removes the notification.
						if (downloadCountIsActive) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is handed to AudioCacheUpdater
					// with all the original extras plus the cache file name, key and path. The
					// outcome comes back through AudioCacheUpdaterReceiver.
					if (!myDownload) {
						String toPath = intent.getStringExtra("com.fenvetor.newjersey.extra.TO_PATH");
						// The hand-off needs a cache file name, a URI and a target path, none of
						// them empty.
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
								&& filename != null && !filename.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							Intent myIntent = new Intent(
									"com.fenvetor.newjersey.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class
							);
							if (intent != null) {
								myIntent.putExtras(intent.getExtras());
							}
							myIntent.putExtra("com.fenvetor.newjersey.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							myIntent.putExtra("com.fenvetor.newjersey.extra.KEY", filename);
							myIntent.putExtra("com.fenvetor.newjersey.extra.PATH", toPath);
							ContextCompat.startForegroundService(
									AudioCacheService.this, myIntent
							);
						}
					}
				}
			} else {
				if ("com.fenvetor.newjersey.FileDownloader.broadcast.PROGRESS".equals(action)) {
					String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FROM_URI");
					if (filename!=null && filename.length()>0) {
						if (myDownload || cacheMap.isKnown(filename)) {
							// Missing byte counts default to 0. The int casts keep only the low 32
							// bits, so counts above Integer.MAX_VALUE wrap.
							long progressBytes = intent.getLongExtra("com.fenvetor.newjersey.extra.PROGRESS_BYTES", 0);
							long totalBytes = intent.getLongExtra("com.fenvetor.newjersey.extra.TOTAL_BYTES", 0);
							String name = "";
							// Only the last path segment is shown. The path is split on '/' first,
							// and on a backslash only when no '/' is present. For example,
							// "/data/audio/a.mp3" shows "a.mp3", and a missing path shows empty
							// text.
							String path = intent.getStringExtra("com.fenvetor.newjersey.extra.TO_PATH");
							if (path != null) {
								name = path;
								int ix = name.lastIndexOf('/');
								if (ix < 0) ix = name.lastIndexOf('\\');
								if (ix >= 0) name = name.substring(ix + 1);
							}
							Notification notification = ensureNotificationBuilder().
									setContentText(name).
									setProgress((int) totalBytes, (int) progressBytes, false).
									build();
							// Posting under the same id used by startForeground replaces the
							// foreground notification instead of adding a second one.
							notificationManager.notify(R.id.audio_download_notification, notification);
						}
					}
				} else {
					// A cancel ends a counted download in the same way as a finished one, but the
					// item is marked CANCELLED and no DOWNLOADED broadcast is sent.
					if ("com.fenvetor.newjersey.FileDownloader.broadcast.CANCELLED".equals(action)) {
						String filename = intent.getStringExtra("com.fenvetor.newjersey.extra.FROM_URI");
						if (filename != null && filename.length() > 0) {
							if (myDownload || cacheMap.isKnown(filename)) {
								cacheMap.setStatus(filename, CacheItem.CacheState.CANCELLED);
								if (myDownload || isPending(filename)) {
									if (pendingDownloads != null) {
										pendingDownloads.remove(filename);
										if (pendingDownloads.isEmpty())
											pendingDownloads = null;
									}
									--activeDownloads;
									if (activeDownloads <= 0) {
										activeDownloads = 0;
										saveCurrent();
										stopForeground(true);
									}
								}
							}
						}
					} else {
						if ("com.fenvetor.newjersey.FileDownloader.broadcast.ERROR".equals(action)) {
							String filename = intent.getStringExtra("com.fenvetor.newjersey.extra.FROM_URI");
							if (filename != null && filename.length() > 0) {
								if (myDownload || cacheMap.isKnown(filename)) {
									cacheMap.setStatus(filename, CacheItem.CacheState.ERROR);
									String errorMsg = intent.getStringExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE");
									// When a message is present, the error broadcast names the
									// URI; without one, a generic error with an empty file is
									// sent.
									if (errorMsg != null && errorMsg.length() > 0) {
										Intent myIntent = new Intent();
										myIntent.setAction("com.fenvetor.newjersey.AudioCache.broadcast.ERROR");
										myIntent.addCategory(Intent.CATEGORY_DEFAULT);
										myIntent.putExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE", errorMsg);
										myIntent.putExtra("com.fenvetor.newjersey.extra.FILE", filename);
										localBroadcastManager.sendBroadcast(myIntent);
									} else {
										broadcastGenericError();
									}
									if (myDownload || isPending(filename)) {
										if (pendingDownloads != null) {
											pendingDownloads.remove(filename);
											if (pendingDownloads.isEmpty())
												pendingDownloads = null;
										}
										--activeDownloads;
										if (activeDownloads <= 0) {
											activeDownloads = 0;
											saveCurrent();
											stopForeground(true);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to another cache file. Only
	 * results whose key is still pending lower the download counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.newjersey.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.fenvetor.newjersey.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.fenvetor.newjersey.extra.PATH");
					// Make sure to do the autoplay
					if (intent.getBooleanExtra("com.fenvetor.newjersey.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					// isPending returning true guarantees that pendingDownloads is non-null here.
					if (isPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
						broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						// Keys that are not pending still get a DOWNLOADED broadcast, so listeners
						// learn the path.
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.fenvetor.newjersey.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.fenvetor.newjersey.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.fenvetor.newjersey.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.fenvetor.newjersey.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * True when the last change is later than the last reported save. Both times start at 0, so a
	 * new instance has no unsaved changes until a status change or a load is applied.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime>lastSaveTime;
	}
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * A null map removes the entry, and a null or empty name is ignored. Any map already
	 * registered under the name is replaced.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if (filename!=null && filename.length()>0) {
			if (cacheMaps==null) cacheMaps=new ConcurrentHashMap<String,AudioCacheMap>();
			if (cacheMaps!=null) {
				if (map!=null) {
					cacheMaps.put(filename,map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null when the registry has not been created, when the name is null or empty, or when
	 * nothing is registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap result=null;
		if (filename!=null && filename.length()>0) {
			if (cacheMaps!=null) {
				result=cacheMaps.get(filename);
			}
		}
		return result;
	}
	/**
	 * Starts a save of currentFile only when something changed since the last save. startSaver
	 * still ignores the request when currentFile is empty or is already being saved.
	 */
	private void saveCurrent() {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaver(currentFile,cacheMap);
		}
	}
	/**
	 * Stores a flag in the AudioCacheService preferences under "notfound_" plus the file name,
	 * which mergeAndDelete reads. apply writes it to disk in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename!=null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor!=null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Registers the map under the file name, then starts AudioCacheSaver as a foreground service.
	 * savingFile is set before the start so the result broadcast can be matched. The call is
	 * ignored for an empty name, a null map, or a name already being saved.
	 */
	private void startSaver(String filename, AudioCacheMap value) {
		if (filename!=null && filename.length()>0 && value!=null && (!filename.equals(savingFile))) {
			Intent intent=new Intent(this,AudioCacheSaver.class);
			registerCacheMap(filename,value);
			intent.putExtra("com.fenvetor.newjersey.extra.FILENAME",filename);
			savingFile=filename;
			ContextCompat.startForegroundService(this,intent);
		}
	}
	/**
	 * Makes filename current. A registered map is adopted and given this service's listeners;
	 * otherwise a new map is created, registered and filled by a load. With bLoad, the entries of
	 * the map in use are merged into the new one; without it, the new map starts from only what it
	 * already holds or loads.
	 */
	private void switchTo(String filename,boolean bLoad) {
		AudioCacheMap newMap=getCacheMap(filename);
		if (newMap==null) {
			AudioCacheMap oldMap=cacheMap;
			// The map listener is passed in and the status listener set, so changes to the new map
			// reach this service.
			cacheMap =new AudioCacheMap(mapListener);
			cacheMap.statusListener=mapStatusListener;
			if (bLoad && oldMap!=null) cacheMap.mergeFrom(oldMap);
			registerCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			newMap.mapListener = mapListener;
			newMap.statusListener = mapStatusListener;
			if (bLoad && cacheMap!=null && (newMap!=cacheMap)) newMap.mergeFrom(cacheMap);
			cacheMap=newMap;
		}
		currentFile=filename;
	}
	/**
	 * Built once and reused, so text set by one caller stays until another caller replaces it;
	 * download() resets it to empty. It uses the audio_cache channel that onCreate creates.
	 */
	private NotificationCompat.Builder ensureNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat
					.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}
	/**
	 * Saves the current map under the given name, which need not be currentFile.
	 */
	private void saveToCache(String filename) {
		startSaver(filename,cacheMap);
	}
	/**
	 * Creates the set on first use; adding the same URI twice keeps a single entry.
	 */
	private void addPending(String uri) {
		if (pendingDownloads==null) pendingDownloads=new ArraySet<String>();
		pendingDownloads.add(uri);
	}
	/**
	 * Same as download with no overwrite, no autoplay and no autoplay intent.
	 */
	public boolean queueDownload(String uri) {
		return download(uri,false,false,null);
	}
	/**
	 * Only items that are QUEUED or DOWNLOADING are cancelled. The request goes to FileDownloader,
	 * and its outcome comes back as a CANCELLED broadcast to FileDownloaderReceiver.
	 */
	public void cancelDownload(String filename) {
		if (cacheMap!=null && filename!=null && filename.length()>0) {
			CacheItem.CacheState status=cacheMap.getStatus(filename);
			if (
					status == CacheItem.CacheState.QUEUED
							|| status == CacheItem.CacheState.DOWNLOADING
					) {
				Intent intent=new Intent("com.fenvetor.newjersey.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
				intent.putExtra("com.fenvetor.newjersey.extra.FROM_URI",filename);
				intent.putExtra("com.fenvetor.newjersey.extra.TIMESTAMP",System.currentTimeMillis());
				intent.putExtra("com.fenvetor.newjersey.extra.AUDIO_CACHE_FILENAME",currentFile);
				startService(intent);
			}
		}
	}
	/**
	 * Returns false when there is no map, the name is empty, downloads are not allowed, or the
	 * item is not cached. An existing file is deleted in the background, and the callback sets the
	 * status and sends the broadcast. A missing file is marked not cached and READY at once, with
	 * no broadcast. An empty path changes nothing, but the call still returns true.
	 */
	public boolean deleteCached(String filename) {
		boolean result=false;
		if (cacheMap!=null && filename!=null && filename.length()>0 && NetworkState.isDownloadAllowed() && cacheMap.isCached(filename)) {
			final String path=cacheMap.getPath(filename);
			if (path!=null && path.length()>0) {
				if (new File(path).exists()) {
					FileDeleteTask fileDelete=new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteResult(boolean success) {
							if (success) {
								cacheMap.setCached(filename, false);
								cacheMap.setStatus(filename, CacheItem.CacheState.READY);
								broadcastDeleted(filename, path);
							} else {
								broadcastFileError(filename, getString(R.string.unable_to_delete_file,path));
							}
						}
					});
					fileDelete.execute(path);
					return true;
				} else {
					cacheMap.setCached(filename, false);
					cacheMap.setStatus(filename, CacheItem.CacheState.READY);
				}
			}
			result=true;
		}
		return result;
	}
	/**
	 * After cacheMap is cleared, these lookups fall back to an empty item, false, or an empty
	 * path.
	 */
	public CacheItem getItem(String key) {
		if (cacheMap!=null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}
	public boolean isKnown(String key) {
		if (cacheMap!=null) return cacheMap.isKnown(key);
		return false;
	}
	public boolean isCached(String key) {
		if (cacheMap!=null) return cacheMap.isCached(key);
		return false;
	}
	public String getCachePath(String key) {
		if (cacheMap!=null) return cacheMap.getPath(key);
		return "";
	}
	/**
	 * Turns delete results reported by a map into DELETED or ERROR broadcasts. It is declared
	 * before cacheMap because field initializers run in order, so the map below is built with this
	 * listener already set.
	 */
	private AudioCacheMap.MapListener mapListener=new AudioCacheMap.MapListener() {
		@Override
		public void onDeleteResult(String uri, String path, boolean status) {
			if (status) {
				broadcastDeleted(uri, path);
			} else {
				broadcastFileError(uri,getString(R.string.unable_to_delete_file,path));
			}
		}
	};
	/**
	 * Built when the service object is constructed, before onCreate. Its status listener is still
	 * null at this point, since that field is initialized after this one; onCreate attaches it.
	 */
	AudioCacheMap cacheMap=new AudioCacheMap(mapListener);
	/**
	 * Each status change counts as an unsaved change, is broadcast as STATUS_CHANGE with the
	 * state's name, and is passed on to listener when one is set.
	 */
	private CacheSession.StatusListener mapStatusListener =new CacheSession.StatusListener() {
		@Override
		public void onStatusChanged(String name, CacheItem.CacheState status) {
			lastChangeTime=System.currentTimeMillis();
			Intent myIntent=new Intent();
			myIntent.setAction("com.fenvetor.newjersey.AudioCache.broadcast.STATUS_CHANGE");
			myIntent.addCategory(Intent.CATEGORY_DEFAULT);
			myIntent.putExtra("com.fenvetor.newjersey.extra.STATUS", status.name());
			myIntent.putExtra("com.fenvetor.newjersey.extra.FILE",name);
			localBroadcastManager.sendBroadcast(myIntent);
			if (listener!=null) listener.onStatusChanged(name,status);
		}
	};
	/**
	 * Starts AudioCacheLoader unless this file is already loading. loadingFile is set first so the
	 * result can be matched. A null or empty name is ignored.
	 */
	void loadFile(String filename) {
		if (filename!=null && filename.length()>0) {
			if (!(filename.equals(loadingFile))) {
				Intent intent=new Intent(this,AudioCacheLoader.class);
				intent.putExtra("com.fenvetor.newjersey.extra.FILENAME",filename);
				loadingFile=filename;
				startService(intent);
				if (filename.equals(queuedFile)) queuedFile="";
			}
		}
	}
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.fenvetor.newjersey.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.newjersey.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Selecting the current file does nothing, and the name must not be null. When no file was
	 * current, the map in use carries its entries into the new file. Otherwise the old map is
	 * registered and saved under the old name, and the new file starts from its own map.
	 */
	public void selectFile(String filename) {
		if (filename.length()>0) {
			if (cacheMap!=null) {
				if (filename.equals(currentFile)) return;
				if (currentFile==null || currentFile.length()<=0) {
					switchTo(filename,true);
					return;
				}
				registerCacheMap(currentFile, cacheMap);
				saveToCache(currentFile);
			}
			switchTo(filename,false);
		}
	}
	/**
	 * The result is handled by the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver, which
	 * folds the file into the current map and deletes it. The name must not be null.
	 */
	public void mergeAndDelete(String filename) {
		/*
		 * Skips the file that is currently in use and any file
		 * already remembered (in the shared preferences) as not found.
		 */
		if (filename.length()>0) {
			boolean notFound=false;
			if (filename.length()>0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound) {
				if (!filename.equals(currentFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.fenvetor.newjersey.extra.FILENAME", filename);
					intent.putExtra("com.fenvetor.newjersey.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}
	void broadcastFileError(String name, String errorText) {
		Intent intent=new Intent();
		intent.setAction("com.fenvetor.newjersey.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.newjersey.extra.ERROR_MESSAGE", errorText);
		intent.putExtra("com.fenvetor.newjersey.extra.FILE", name);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends an ERROR with an empty file and no message, for failures that have no specific text.
	 */
	void broadcastGenericError() {
		Intent intent=new Intent();
		intent.setAction("com.fenvetor.newjersey.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.newjersey.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastCancelled(String filename) {
		Intent intent=new Intent();
		intent.setAction("com.fenvetor.newjersey.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.newjersey.extra.FILENAME",filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastDeleted(String uri, String path) {
		Intent myIntent=new Intent();
		myIntent.setAction("com.fenvetor.newjersey.AudioCache.broadcast.DELETED");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI",uri);
		myIntent.putExtra("com.fenvetor.newjersey.extra.TO_PATH",path);
		localBroadcastManager.sendBroadcast(myIntent);
	}
	void broadcastDownloaded(String uri, String path) {
		Intent myIntent=new Intent();
		myIntent.setAction("com.fenvetor.newjersey.AudioCache.broadcast.DOWNLOADED");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI",uri);
		myIntent.putExtra("com.fenvetor.newjersey.extra.TO_PATH",path);
		localBroadcastManager.sendBroadcast(myIntent);
	}
	public void setDownloaded(String source, boolean downloaded) {
		if (cacheMap!=null) cacheMap.setCached(source,downloaded);
	}
	/**
	 * Safe to call with a null URI or before any download has been added.
	 */
	boolean isPending(String uri) {
		return (pendingDownloads!=null && uri != null && pendingDownloads.contains(uri));
	}
	/**
	 * Returns true when the file is already cached, already pending, or its download was started.
	 * Returns false when there is no map, the URI is empty, or downloads are not allowed. The
	 * counter is raised and the foreground entered before these checks, so every path that starts
	 * no download lowers the counter again.
	 */
	public boolean download(String uri, boolean bForce, boolean bAutoplay, PendingIntent autoplayIntent) {
		// A URI that is already pending is neither counted again nor restarted.
		if (isPending(uri)) return true;
		{
			Notification notification=ensureNotificationBuilder().
					setContentText("").
					build();
			++activeDownloads;
			startForeground(R.id.audio_download_notification,notification);
		}
		if (cacheMap!=null) {
			if (uri != null && uri.length() > 0) {
				// Unless forced, an item marked cached whose file still exists is reported as
				// ALREADY_IN_CACHE instead of being downloaded. A cached entry whose file is gone
				// is downloaded again.
				if (!bForce) {
					if (cacheMap.isCached(uri)) {
						final String path = cacheMap.getPath(uri);
						if (new File(path).exists()) {
							cacheMap.setStatus(uri, CacheItem.CacheState.READY);
							// Let whatever context needs the path know about it
							Intent myIntent = new Intent();
							myIntent.setAction("com.fenvetor.newjersey.AudioCache.broadcast.ALREADY_IN_CACHE");
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							myIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI",uri);
							myIntent.putExtra("com.fenvetor.newjersey.extra.TO_PATH",path);
							localBroadcastManager.sendBroadcast(myIntent);
							if (--activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
							return true;
						}
					}
				}
				if (NetworkState.isDownloadAllowed()) {
					// The request is tagged with the file current now, so FileDownloaderReceiver
					// can later tell whether the result belongs to the file then in use.
					String audioCacheFilename = currentFile;
					cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
					// The directory is created and a new path is stored on the item before the
					// downloader starts; TO_PATH is then read back from the map.
					new File(cacheMap.getDirectory()).mkdirs();
					String path = cacheMap.createPath(uri);
					cacheMap.setPath(uri, path);
					Intent myIntent = new Intent(this, FileDownloader.class);
					myIntent.putExtra("com.fenvetor.newjersey.extra.FROM_URI", uri);
					myIntent.putExtra("com.fenvetor.newjersey.extra.TO_PATH", cacheMap.getPath(uri));
					myIntent.putExtra("com.fenvetor.newjersey.extra.ACCEPT_HEADER", "audio/*");
					myIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY", bAutoplay);
					myIntent.putExtra("com.fenvetor.newjersey.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
					myIntent.putExtra("com.fenvetor.newjersey.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						myIntent.putExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// OVERWRITE is always false here; bForce only skips the cached check above.
					myIntent.putExtra("com.fenvetor.newjersey.extra.OVERWRITE", false);
					// Requests audio and lists text/html as unacceptable.
					ArrayList<String> unacceptable = new ArrayList<>();
					unacceptable.add("text/html");
					myIntent.putStringArrayListExtra("com.fenvetor.newjersey.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					startService(myIntent);
					// The URI stays counted until a DOWNLOADED, CANCELLED or ERROR result, or an
					// updater result, removes it from the pending set.
					addPending(uri);
					return true;
				}
			}
		}
		// Reached when nothing was started; this undoes the count taken at the top.
		if (--activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrent();
			stopForeground(true);
		}
		return false;
	}
	/*
		Android lifecycle methods
	*/
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any receiver is registered or any broadcast is sent.
		localBroadcastManager=LocalBroadcastManager.getInstance(this);
		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The channel id matches the builder's, and
		// low importance with no lights, vibration, badge or lock-screen view keeps the progress
		// notification quiet.
		if(Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A missing map or the shared EMPTY_MAP is replaced with a new map, then the status
		// listener that the field initializer could not set is attached.
		if (cacheMap==null || cacheMap== AudioCacheMap.EMPTY_MAP) cacheMap =new AudioCacheMap(mapListener);
		cacheMap.statusListener = mapStatusListener;
		// registerReceivers
		if (downloaderReceiver == null) {
			IntentFilter myFilter = new IntentFilter("com.fenvetor.newjersey.FileDownloader.broadcast.DOWNLOADED");
			myFilter.addAction("com.fenvetor.newjersey.FileDownloader.broadcast.DOWNLOADING");
			myFilter.addAction("com.fenvetor.newjersey.FileDownloader.broadcast.PROGRESS");
			myFilter.addAction("com.fenvetor.newjersey.FileDownloader.broadcast.CANCELLED");
			myFilter.addAction("com.fenvetor.newjersey.FileDownloader.broadcast.ERROR");
			myFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
					downloaderReceiver,
					myFilter
				);
			}
		}
		if (saverReceiver==null) {
			IntentFilter myFilter=new IntentFilter("com.fenvetor.newjersey.AudioCacheSaver.broadcast.SAVED");
			myFilter.addAction("com.fenvetor.newjersey.AudioCacheSaver.broadcast.CANCELLED");
			myFilter.addAction("com.fenvetor.newjersey.AudioCacheSaver.broadcast.ERROR");
			myFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver=new AudioCacheSaverReceiver();
			if (saverReceiver!=null) {
				localBroadcastManager.registerReceiver(saverReceiver,myFilter);
				// The service starts with no save in flight.
				savingFile="";
			}
		}
		if (loaderReceiver==null) {
			IntentFilter myFilter=new IntentFilter("com.fenvetor.newjersey.AudioCacheLoader.broadcast.LOADED");
			myFilter.addAction("com.fenvetor.newjersey.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			myFilter.addAction("com.fenvetor.newjersey.AudioCacheLoader.broadcast.CANCELLED");
			myFilter.addAction("com.fenvetor.newjersey.AudioCacheLoader.broadcast.ERROR");
			myFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver=new AudioCacheLoaderReceiver();
			if (loaderReceiver!=null) {
				localBroadcastManager.registerReceiver(loaderReceiver,myFilter);
				loadingFile="";
			}
		}
		if (updaterReceiver==null) {
			IntentFilter myFilter=new IntentFilter("com.fenvetor.newjersey.AudioCacheUpdater.broadcast.SAVED");
			myFilter.addAction("com.fenvetor.newjersey.AudioCacheUpdater.broadcast.CANCELLED");
			myFilter.addAction("com.fenvetor.newjersey.AudioCacheUpdater.broadcast.ERROR");
			myFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver=new AudioCacheUpdaterReceiver();
			if (updaterReceiver!=null) {
				localBroadcastManager.registerReceiver(updaterReceiver,myFilter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must be non-null. With START_NOT_STICKY, the system does not
		// recreate the service after killing it unless start intents are pending.
		String action=intent.getAction();
		// START and SET_ITEM do nothing beyond starting the service.
		if (action.equals("com.fenvetor.newjersey.AudioCache.action.START")) {
		} else if (action.equals("com.fenvetor.newjersey.AudioCache.action.SAVE_CACHE")) {
			String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FILENAME");
			// A missing name defaults to currentFile. With ONLY_IF_CHANGED set to true, the save
			// runs only if something changed; otherwise it always runs.
			if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) filename=currentFile;
			boolean bForce=!(intent.getBooleanExtra("com.fenvetor.newjersey.extra.ONLY_IF_CHANGED",false));
			if (bForce || hasUnsavedChanges()) {
				saveToCache(filename);
			}
		} else if (action.equals("com.fenvetor.newjersey.AudioCache.action.LOAD_CACHE")) {
			String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FILENAME");
			// A missing name reloads currentFile.
			if ((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
				loadFile(currentFile);
			} else {
				loadFile(filename);
			}
		} else if (action.equals("com.fenvetor.newjersey.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.fenvetor.newjersey.AudioCache.action.DOWNLOAD")) {
			String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FROM_URI");
			// OVERWRITE becomes bForce, which only skips the already-cached check.
			boolean bForce=intent.getBooleanExtra("com.fenvetor.newjersey.extra.OVERWRITE",false);
			boolean bAutoplay=intent.getBooleanExtra("com.fenvetor.newjersey.extra.AUTOPLAY",false);
			PendingIntent autoplayIntent=intent.getParcelableExtra("com.fenvetor.newjersey.extra.AUTOPLAY_INTENT");
			download(filename,bForce,bAutoplay,autoplayIntent);
		} else if (action.equals("com.fenvetor.newjersey.AudioCache.action.DELETE")) {
			String filename=intent.getStringExtra("com.fenvetor.newjersey.extra.FROM_URI");
			deleteCached(filename);
		}
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public void onDestroy() {
		// Receivers are removed first, so no result arrives during teardown. saveCurrent then
		// starts a save if one is needed, which leaves the map registered in the static registry
		// after this instance is gone.
		if (downloaderReceiver!=null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if (saverReceiver!=null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver=null;
			savingFile="";
		}
		if (loaderReceiver!=null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loadingFile="";
		}
		if (updaterReceiver!=null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver=null;
		}
		saveCurrent();
		// Listeners are detached because the map may stay in the registry; afterwards it no longer
		// calls back into this service.
		if (cacheMap!=null) {
			cacheMap.statusListener=null;
			cacheMap.mapListener=null;
		}
		cacheMap=null;
		super.onDestroy();
	}
}
