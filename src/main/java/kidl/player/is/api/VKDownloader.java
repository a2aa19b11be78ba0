/*
 * Runs a background Android service that downloads queued audio tracks one at a time, either to a
 * folder path or to a document-tree URI, and shows progress in an ongoing notification. Callers
 * enqueue a track through the static add method, which starts the service with the track
 * serialized in an "audio" extra. onStartCommand parses that extra, skips ids already queued and,
 * once write permission is held, starts one worker thread. The worker moves tracks from the shared
 * static audios and ids lists into activeAudio, retries link and network failures after refreshing
 * the track through VKApi, and posts UI work through UI.post. Other code reads the static fields
 * to learn a track's status and listens for the AppCenter count, list and progress events.
 */
package kidl.player.is.api;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import kidl.player.is.ActivityHelper;
import kidl.player.is.AppCenter;
import kidl.player.is.AppSettings;
import kidl.player.is.Application;
import kidl.player.is.BaseActivity;
import kidl.player.is.Helper;
import kidl.player.is.DirActivity;
import kidl.player.is.PermissionHelper;
import kidl.player.is.UI;
import kidl.player.is.api.models.VKAudio;

@SuppressWarnings("deprecation")
public class VKDownloader extends Service {

	//DOWNLOAD STATUSES
	private static final int DOWNLOAD_ERROR_URL = 1;
	/**
	 * Together with DOWNLOAD_ERROR_URL, these are the result codes of download. goDownload tries
	 * again only after DOWNLOAD_ERROR_URL or DOWNLOAD_ERROR_VK, and stops at every other code,
	 * including DOWNLOAD_DONE.
	 */
	private static final int DOWNLOAD_ERROR_PERMISSION = 2;
	private static final int DOWNLOAD_ERROR_VK = 3;
	private static final int DOWNLOAD_DONE = 4;
	private static final int DOWNLOAD_ERROR_SAVE = 5;
	private static final int DOWNLOAD_ERROR_SPACE = 6;
	private static final int DOWNLOAD_ERROR_NAME = 7;
	private static final int DOWNLOAD_ERROR_FOLDER = 8;
	private static final int DOWNLOAD_ERROR_ALL = 9;

	/**
	 * These are the values getStatus returns for a track id: queued, being downloaded now, or
	 * neither.
	 */
	public static final int STATUS_DEFAULT = 0;
	public static final int STATUS_DOWNLOAD = 1;
	public static final int STATUS_QUEUE = 2;

	//LAST VALUES
	public static ArrayList<VKAudio> audios = new ArrayList<>();
	/**
	 * Mirrors the item ids of audios so that duplicate checks need only a string lookup. A queued
	 * track is in both lists, and nextActive removes it from both when the track becomes active.
	 */
	private static ArrayList<String> ids = new ArrayList<>();
	/**
	 * startDownload only launches work while this is false. It is cleared by downloadFinish, by
	 * the worker's failure handler and after each file's transfer.
	 */
	public static boolean isDownload = false;
	/**
	 * Holds the track being downloaded, or null between tracks. getSize counts it together with
	 * the queue.
	 */
	public static VKAudio activeAudio = null;

	/**
	 * Holds the last percentage reported by updateNotification. It is reset to 0 once a file's
	 * bytes are read.
	 */
	public static int PROGRESS = 0;

	/**
	 * The read loop asks for at most 1024 bytes of this buffer on each call.
	 */
	private static final int BUFFER_SIZE = 128 * 1024;
	/**
	 * The notification and the progress event are refreshed only after more than 1000 ms have
	 * passed since the last refresh.
	 */
	private static final long MIN_UPDATE_TIME = 1000;

	/**
	 * Static and reused for the one ongoing notification with notificationId. Error notifications
	 * build their own notifications under random ids, so they do not replace this one.
	 */
	private static NotificationCompat.Builder mBuilder;
	private static NotificationManager mNotifyManager;
	private final int notificationId = 15;
	private PendingIntent contentIntent;
	private DownloadThread thread;

	@Override
	public void onCreate() {
		// The static queue ids, active track and flag are reset here, because static fields live
		// as long as the process and can still hold values from an earlier service instance.
		super.onCreate();
		ids = new ArrayList<>();
		activeAudio = null;
		isDownload = false;
		thread = null;
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(VKDownloader.this);
		Intent notificationIntent = new Intent(VKDownloader.this, BaseActivity.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0. Tapping the
		// notification opens BaseActivity.
		contentIntent = PendingIntent.getActivity(VKDownloader.this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Ongoing, so the user cannot swipe it away while work runs. downloadFinish cancels it.
		mBuilder.setOngoing(true).setSmallIcon(android.R.drawable.stat_sys_download);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound. State is shared through the static fields and AppCenter
		// events.
		return null;
	}

	/**
	 * The queue is checked first, then the active track. For example, an id that is in ids gives
	 * STATUS_QUEUE, the id of activeAudio gives STATUS_DOWNLOAD, and any other id gives
	 * STATUS_DEFAULT.
	 */
	public static int getStatus(String itemId) {
		if (ids.indexOf(itemId) != -1) return STATUS_QUEUE;
		else {
			if (activeAudio != null && activeAudio.getItemId().equals(itemId)) return STATUS_DOWNLOAD;
			else return STATUS_DEFAULT;
		}
	}

	/**
	 * Called from the worker thread, and the parameters are final so the posted Runnable can
	 * capture them. The notification number is getSize, the queue plus the active track. If
	 * activeAudio has been cleared by the time the post runs, the NullPointerException is caught
	 * and logged.
	 */
	private void updateNotification(final int progress, final String bigText, final String text) {
		Log.e("VKDownloader", "updateNotification: progress = " + String.valueOf(progress));
		UI.post(new Runnable() {
			@Override
			public void run() {
				try {
					PROGRESS = progress;
					AppCenter.getInstance().sendEvent(AppCenter.DOWNLOAD_PROGRESS, PROGRESS, activeAudio.getItemId());
					mBuilder.setNumber(getSize()).setProgress(100, progress, false).setContentTitle(bigText).setContentText(text).setContentIntent(contentIntent);
					mNotifyManager.notify(notificationId, mBuilder.build());
				} catch (Throwable e) {
					Log.e("VKDownloader", "updateNotification: " + e);
				}
			}
		});
	}

	/**
	 * Each failure gets its own notification under a random id from Helper.rand, so several failed
	 * tracks stay listed, and a short toast is shown as well.
	 */
	private void showVKError(final String name) {
		UI.post(new Runnable() {
			@Override
			public void run() {
				try {
					Intent notificationIntent = new Intent(VKDownloader.this, BaseActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(VKDownloader.this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(VKDownloader.this);
					builder.setSmallIcon(android.R.drawable.stat_notify_error)
							.setContentText("Вконтакте лагает. Мы пытались как могли, но ВК глючит :(").setContentIntent(contentIntent).setContentTitle(name);
					mNotifyManager.notify(Helper.rand(), builder.build());
					Toast.makeText(VKDownloader.this, "Попробуйте позже", Toast.LENGTH_SHORT).show();
				} catch (Throwable e) {
					Log.e("VKDownloader", "showVKError: " + e);
				}
			}
		});
	}

	/**
	 * Runs on the UI thread, empties both queue lists and the active track, then interrupts the
	 * worker. When the worker itself calls this, it returns right after, so the interrupt only
	 * marks a thread that is ending. A null thread throws, and the throw is ignored. The final
	 * count event reports 0.
	 */
	private void downloadFinish() {
		UI.post(new Runnable() {
			@Override
			public void run() {
				isDownload = false;
				activeAudio = null;
				ids = new ArrayList<>();
				audios = new ArrayList<>();
				try {
					thread.interrupt();
				} catch (Throwable ignored) {
				}
				mNotifyManager.cancel(notificationId);
				AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());
			}
		});
	}

	/**
	 * The permission result arrives through PermissionHelper. On a grant, the count is announced
	 * and work starts exactly as when the permission was already held.
	 */
	private void requestPermission() {
		Toast.makeText(VKDownloader.this, "Разрешите доступ к файлам", Toast.LENGTH_SHORT).show();
		PermissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionListener() {
			@Override
			public void onPermissionResult(boolean success) {
				if (success) {
					AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());
					startDownload();
				} else {
					Toast.makeText(VKDownloader.this, "Нужно разрешить доступ к файлам", Toast.LENGTH_SHORT).show();
					// A refusal is not asked again; the queue is dropped, so the tracks can be
					// queued anew once the permission is granted.
					downloadFinish();
				}
			}
		});
	}

	/**
	 * Parts are added from each threshold on. For example, 3725 seconds gives 1 hour, 2 minutes
	 * and 5 seconds, and 3600 gives 1 hour, 0 minutes and 0 seconds.
	 */
	private String duration(int seconds) {
		String result = "";
		if (seconds >= 86400) {
			int day = seconds / 86400;
			result += Helper.declOfNum(day, new String[]{"день", "дня", "дней"}) + " ";
		}
		if (seconds >= 3600) {
			// The modulo keeps whole days out of the hours. For example, 90061 seconds gives 1
			// day, 90061 % 86400 = 3661 gives 1 hour, 90061 % 3600 = 61 gives 1 minute, and 1
			// second is left.
			int hours = (seconds % 86400) / 3600;
			result += Helper.declOfNum(hours, new String[]{"час", "часа", "часов"}) + " ";
		}
		if (seconds >= 60) {
			int minutes = (seconds % 3600) / 60;
			result += Helper.declOfNum(minutes, new String[]{"минута", "минуты", "минут"}) + " ";
		}
		int second = seconds % 60;
		result += Helper.declOfNum(second, new String[]{"секунда", "секунды", "секунд"});
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A sticky restart can deliver a null intent, and a null intent is ignored.
		if (intent != null && intent.hasExtra("audio")) {
			VKAudio audio = VKAudio.parse(intent.getStringExtra("audio"));
			// A track is accepted only if it parses, has a non-empty url and has a non-zero
			// owner_id.
			if (audio != null && !TextUtils.isEmpty(audio.url) && audio.owner_id != 0) {
				if (ids.indexOf(audio.getItemId()) == -1) {
					audios.add(audio);
					ids.add(audio.getItemId());
					// The track is queued before the permission check, so the permission callback
					// finds it when the grant arrives.
					if (ContextCompat.checkSelfPermission(VKDownloader.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());
						startDownload();
					} else requestPermission();
				} else Toast.makeText(VKDownloader.this, "Песня уже загружается", Toast.LENGTH_SHORT).show();
			} else Toast.makeText(VKDownloader.this, "Эту песня невозможно скачать", Toast.LENGTH_SHORT).show();
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * Repeated calls do nothing while isDownload is set. A RUNNABLE worker is kept and will take
	 * new tracks from the shared queue. A worker in any other live state, for example sleeping in
	 * download, is interrupted and replaced.
	 */
	private void startDownload() {
		Log.e("VKDownloader", "startDownload: " + String.valueOf(isDownload));
		if (!isDownload) {
			createNotification();
			isDownload = true;
			if (thread != null) {
				if (thread.getState() == Thread.State.TERMINATED) thread = null;
				else {
					if (thread.getState() != Thread.State.RUNNABLE) {
						thread.interrupt();
						thread = null;
					}
				}
			}
			if (thread == null) {
				thread = new DownloadThread();
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
			}
		}
	}

	/**
	 * With no active track yet, this only sends UPDATE_LIST. Otherwise it shows an indeterminate
	 * bar with the track name.
	 */
	public void createNotification() {
		if (activeAudio == null) AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
		else {
			UI.post(new Runnable() {
				@Override
				public void run() {
					try {
						String name = activeAudio.artist + " - " + activeAudio.title;
						mBuilder.setProgress(100, 0, true).setContentTitle(name).setContentText("Начинаю загрузку").setContentIntent(contentIntent);
						mNotifyManager.notify(notificationId, mBuilder.build());
					} catch (Throwable e) {
						Log.e("VKDownloader", "createNotification: " + e);
						AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
					}
				}
			});
		}
	}

	/**
	 * Counts the queued tracks plus the active one. For example, 2 queued tracks and an active
	 * track give 3.
	 */
	private int getSize() {
		int size = audios.size();
		if (activeAudio != null) size++;
		return size;
	}

	private String createFileName() {
		String fileName = activeAudio.artist + " " + "-" + " " + activeAudio.title;
		// Characters are removed after Helper.truncate(fileName, 24), so a name with dots or
		// colons can end up shorter than that.
		fileName = Helper.truncate(fileName, 24);
		fileName = fileName
				.replaceAll("\\.", "").replaceAll("\\*", "").replaceAll(":", "").replaceAll("<", "").replaceAll(">", "").replaceAll("\\?", "")
				.replaceAll("\\|", "").replaceAll("\\+", "").replaceAll(",", "").replaceAll(";", "").replaceAll("=", "").replaceAll("\\[", "")
				.replaceAll("]", "").replaceAll("\"", "").replaceAll("/", "");

		// If every character was stripped, the name falls back to owner and id. For example, "..."
		// becomes empty and then "123_456". Otherwise owner and id follow the name, so tracks whose
		// names agree in the first 24 characters get files of their own.
		if (TextUtils.isEmpty(fileName)) fileName = activeAudio.owner_id + "_" + activeAudio.id;
		else fileName += " " + activeAudio.owner_id + "_" + activeAudio.id;
		return fileName;
	}

	/**
	 * The track travels as String.valueOf(audio) and is read back by VKAudio.parse in
	 * onStartCommand, so the two formats must agree. Without write permission, the service is
	 * started only after a grant.
	 */
	public static void add(final VKAudio audio) {
		if (ContextCompat.checkSelfPermission(Application.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			try {
				Intent intent = new Intent(Application.context, VKDownloader.class);
				intent.putExtra("audio", String.valueOf(audio));
				Application.context.startService(intent);
			} catch (Throwable e) {
				Toast.makeText(Application.context, "Невозможно скачать эту песню", Toast.LENGTH_SHORT).show();
			}
		} else {
			PermissionHelper.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionListener() {
				@Override
				public void onPermissionResult(boolean success) {
					if (success) {
						try {
							Intent intent = new Intent(Application.context, VKDownloader.class);
							intent.putExtra("audio", String.valueOf(audio));
							Application.context.startService(intent);
						} catch (Throwable e) {
							Toast.makeText(Application.context, "Невозможно скачать эту песню", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(Application.context, "Нужно разрешить доступ к файлам", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Runs the queue until it is empty. It leaves without calling downloadFinish when it is
	 * interrupted, because startDownload then hands the queue to a new thread.
	 */
	class DownloadThread extends Thread {

		@Override
		public void run() {
			try {
				while (true) {
					// The worker ends when there is no queued and no active track.
					if (audios.size() == 0 && activeAudio == null) {
						downloadFinish();
						return;
					} else {
						// A track can already be active if it was taken before this thread
						// started.
						if (activeAudio == null) {
							boolean isNext = nextActive();
							if (!isNext) {
								downloadFinish();
								return;
							}
						}
						createNotification();
						goDownload();
						if (isInterrupted()) return;
						boolean isNext = nextActive();
						if (!isNext) {
							downloadFinish();
							return;
						}
					}
				}
			} catch (Throwable e) {
				Log.e("VKDownloader", "errorThread: " + e);
				showVKError("Проблемы с ВК");
				isDownload = false;
			}
		}

		private void goDownload() {
			String pathPhone = AppSettings.instance().folder();
			if (!pathPhone.startsWith("content://")) {
				try {
					new File(pathPhone).getParentFile().mkdirs();
				} catch (Throwable ignored) {
				}
				pathPhone = new File(pathPhone, createFileName() + ".mp3").getAbsolutePath();
				try {
					new File(pathPhone).getParentFile().mkdirs();
				} catch (Throwable ignored) {
				}
			}
			Log.e("VKDownloader", String.valueOf(pathPhone));
			// Passes 0 to 5 run real attempts, and pass 6 makes download return
			// DOWNLOAD_ERROR_ALL, which ends the loop. Only link and network errors reach the next
			// pass.
			for (int i = 0; i < 7; i++) {
				int result = download(pathPhone, i);
				if (result == DOWNLOAD_DONE) {
					// The file is recorded in VKStorage before the events, so listeners that
					// handle UPDATE_AUDIO can find it.
					VKStorage.getInstance().addFile(activeAudio);
					AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, activeAudio.getItemId());
					UI.post(new Runnable() {
						@Override
						public void run() {
							try {
								AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, activeAudio.getItemId());
							} catch (Throwable ignored) {
							}
							try {
								// Asks the media scanner to index the new file. If that call
								// throws, a scan broadcast for the track's Uri is sent instead.
								MediaScannerConnection.scanFile(VKDownloader.this, new String[]{activeAudio.file}, null, new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
									}
								});
							} catch (Throwable ignored) {
								try {
									Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
									mediaScanIntent.setData(activeAudio.getUri());
									Application.context.sendBroadcast(mediaScanIntent);
								} catch (Throwable ignored1) {
								}
							}
						}
					});
					break;
				}
				if (result == DOWNLOAD_ERROR_URL || result == DOWNLOAD_ERROR_VK) {
					// A broken link is refreshed by asking VKApi for the same owner and id again.
					// A null reply ends the retries and shows an error.
					VKAudio newAudio = VKApi.instance().getAudio(activeAudio.owner_id, activeAudio.id);
					if (newAudio == null) {
						showVKError(activeAudio.artist + " - " + activeAudio.title);
						break;
					} else activeAudio = newAudio;
					AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, activeAudio.getItemId());
				} else break;
			}
		}

		/**
		 * Takes the head of the queue as the active track and removes its id, then announces the
		 * track and the new count. An empty queue, or a failure while doing this, returns false.
		 */
		private boolean nextActive() {
			boolean result;
			if (audios.size() == 0) {
				AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());
				result = false;
			} else {
				try {
					activeAudio = audios.remove(0);
					ids.remove(activeAudio.getItemId());
					AppCenter.getInstance().sendEvent(AppCenter.UPDATE_AUDIO, activeAudio.getItemId());
					AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());
					result = true;
				} catch (Throwable e) {
					AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());
					result = false;
				}
			}
			return result;
		}

		@SuppressWarnings("ResultOfMethodCallIgnored")
		private int download(String pathPhone, int attempt) {

			int result;

			// Attempt 6 only ends the retry loop in goDownload and starts no download.
			if (attempt > 5) return DOWNLOAD_ERROR_ALL;

			try {
				// A random pause from Helper.rand(400, 1200) comes before every attempt.
				Thread.sleep(Helper.rand(400, 1200));
			} catch (InterruptedException e) {
				// startDownload replaced this thread while it slept, and the new one takes the track
				// over, so this one stops.
				interrupt();
				return DOWNLOAD_ERROR_ALL;
			}

			RandomAccessFile fileStream = null;
			OutputStream documentFileStream = null;
			BufferedInputStream bufferedInput = null;

			try {
				Log.e("VKDownloader", "DownloadUrl: " + activeAudio.url);
				long total = 0;

				// A link that points to err404.php counts as broken, so goDownload refreshes it.
				if (!activeAudio.url.contains("err404.php")) {

					URL url = new URL(activeAudio.url);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(14000);
					connection.setReadTimeout(20000);
					// The API User-Agent is sent only on the first attempt.
					if (attempt == 0) connection.setRequestProperty("User-Agent", VKApi.USER_AGENT);

					connection.connect();

					String location = "";

					try {
						// A redirect to err404.php also counts as a broken link. A missing header
						// makes contains throw, and that throw is ignored.
						location = connection.getHeaderField("Location");
						Log.e("VKDownloader", "location: " + location);
						if (location == null) location = connection.getHeaderField("location");
						if (location.contains("err404.php")) return DOWNLOAD_ERROR_URL;
					} catch (Throwable ignored) {
					}

					// total is still 0 here, so this is just the content length. getContentLength
					// gives -1 when the length is unknown.
					long fileLength = total + connection.getContentLength();

					InputStream input = connection.getInputStream();
					activeAudio.size = fileLength;
					boolean isUri;
					bufferedInput = new BufferedInputStream(input);

					String finishPath;

					Log.e("VKDownloader", "pathPhone: " + pathPhone);

					if (pathPhone.startsWith("content://")) {
						// Creates the .mp3 inside the folder tree the user picked and writes
						// through the content resolver. The document Uri becomes the file path of
						// the track.
						DocumentFile pickedDir = DocumentFile.fromTreeUri(Application.context, Uri.parse(pathPhone));
						DocumentFile music = pickedDir.createFile("audio/mp3", createFileName() + ".mp3");
						documentFileStream = getContentResolver().openOutputStream(music.getUri());
						finishPath = String.valueOf(music.getUri());
						isUri = true;
					} else {
						File targetFile = new File(pathPhone);
						boolean useDefaultFolder = false;

						// Если нет доступа к папке, то используем папку по умолчанию
						if (!targetFile.canWrite()) {
							useDefaultFolder = true;
						}
						// если файла или папки нет, то пытаемся создать
						if (!targetFile.exists()) {
							if (targetFile.mkdir()) {
								useDefaultFolder = false;
							} else {
								useDefaultFolder = true;
							}
						}

						// Falls back to a "VK Music" folder at the storage root. If that folder is
						// newly created, it is also saved as the folder setting.
						if (useDefaultFolder && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							String state = Environment.getExternalStorageState();
							if (Environment.MEDIA_MOUNTED.equals(state)) {
								File rootExternal = Environment.getExternalStorageDirectory();
								File defaultFolder = new File(rootExternal.getAbsolutePath() + "/VK Music");
								if (!defaultFolder.exists()) {
									if (defaultFolder.mkdir()) {
										AppSettings.instance().setFolder(defaultFolder.getAbsolutePath());
										targetFile = new File(defaultFolder, targetFile.getName());
									}
								} else {
									if (defaultFolder.canWrite()) targetFile = new File(defaultFolder, targetFile.getName());
								}
							}
						}

						try {
							if (targetFile.exists() && targetFile.delete())
								Log.e("VKDownloader", "delete old File #1");
						} catch (Throwable ignored) {
						}

						String contentRange = connection.getHeaderField("content-range");
						if (contentRange != null) {
							// The first number after the prefix becomes the start offset. For
							// example, "bytes=100-999/1000" gives total = 100, and the file is
							// then written from position 100.
							total = Long.valueOf(contentRange.substring("bytes=".length()).split("-")[0]);
						}
						if (contentRange == null) {
							if (targetFile.exists()) {
								if (targetFile.delete()) {
									Log.e("VKDownloader", "delete old File #2");
								}
							}
						}

						fileStream = new RandomAccessFile(targetFile, "rw");
						fileStream.seek(total);

						finishPath = targetFile.getAbsolutePath();
						isUri = false;
					}

					Log.e("VKDownloader", "finishPath: " + finishPath);

					byte data[] = new byte[BUFFER_SIZE];
					int read;
					int progress = 1;
					int progressCount = 1;
					long sumProgress = 1;
					long lastUpdate = System.currentTimeMillis();
					long end = System.currentTimeMillis();
					long start = System.currentTimeMillis();
					while ((read = bufferedInput.read(data, 0, 1024)) != -1) {
						if (progress == 100) break;
						total += read;
						progressCount += read;
						sumProgress += read;
						end = System.currentTimeMillis();
						if (end - lastUpdate > MIN_UPDATE_TIME) {
							// For example, 2,500,000 bytes read of 5,000,000 gives 50 percent.
							progress = (int) ((total * 100) / fileLength);
							Log.e("VKDownloader", "progress: " + String.valueOf(progress));
							int value = (int) ((progressCount * 8) / (end - lastUpdate));
							// Seconds left equal the remaining bytes times the elapsed milliseconds
							// over the bytes read so far, then divided by 1000. For example,
							// 3,000,000 bytes left at 500 bytes/ms gives 6000 ms, shown as 6
							// seconds. sumProgress starts at 1, so a slow link never divides by 0.
							int time = (int) (((fileLength - total) * (end - start) / sumProgress) / 1000);
							progressCount = 0;
							String progressText = String.valueOf(progress) + "% | " + Helper.size(fileLength) + " | Осталось " + duration(time);
							updateNotification(progress, activeAudio.artist + " - " + activeAudio.title, progressText);
							lastUpdate = end;
						}

						if (isUri) {
							if (documentFileStream != null) {
								documentFileStream.write(data, 0, read);
							}
						} else {
							fileStream.write(data, 0, read);
						}
						progress = (int) ((total * 100) / fileLength);
					}

					activeAudio.file = finishPath;
					Log.e("VKDownloader", "activeAudio: " + activeAudio);
					isDownload = false;
					PROGRESS = 0;

					// On a plain path, a missing file after the transfer returns
					// DOWNLOAD_ERROR_VK, so goDownload refreshes the link and tries again.
					if (!isUri && !activeAudio.isFile()) {
						Log.e("VKDownloader", "error file");
						final String name = activeAudio.artist + " - " + activeAudio.title;
						UI.post(new Runnable() {
							@Override
							public void run() {
								showVKError(name);
							}
						});
						fileStream.close();
						bufferedInput.close();
						return DOWNLOAD_ERROR_VK;
					}

					if (isUri) {
						if (documentFileStream != null) {
							documentFileStream.close();
						}
					} else fileStream.close();

					bufferedInput.close();

					// DOWNLOAD_DONE is returned only when the track's file check passes after the
					// streams are closed.
					if (activeAudio.isFile()) {
						Log.e("VKDownloader", "download done");
						result = DOWNLOAD_DONE;
					} else {
						Log.e("VKDownloader", "file error");
						result = DOWNLOAD_ERROR_SAVE;
					}

				} else result = DOWNLOAD_ERROR_URL;

			} catch (Throwable e) {

				// Every stream that was opened is closed, and the error is then classified by the
				// text of the exception. The order of the checks matters: a FileNotFoundException
				// that mentions ENOENT matches the name case before the network list is reached.
				Log.e("VKDownloader", "Throwable: " + e);
				Log.e("VKDownloader", "error: " + String.valueOf(isDownload));

				try {
					if (fileStream != null) fileStream.close();
				} catch (Throwable ignored) {
				}

				try {
					if (documentFileStream != null) documentFileStream.close();
				} catch (Throwable ignored) {
				}

				try {
					if (bufferedInput != null) bufferedInput.close();
				} catch (Throwable ignored) {
				}

				AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
				String errorDesc = e.toString();
				// A missing permission on the document tree opens DirActivity, on Lollipop and
				// later, so the user can pick a folder again. The track is not retried.
				if (errorDesc.contains("MANAGE_DOCUMENTS")) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						UI.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Application.context, "Нажмите \"Выбрать\" и попробуйте скачать ещё раз", Toast.LENGTH_LONG).show();
							}
						});
						ActivityHelper.startActivityForResult(new Intent(VKDownloader.this, DirActivity.class), new ActivityHelper.OnResultActivity() {
							@Override
							public void onActivityResult(Intent resultIntent) {
								Toast.makeText(Application.context, "Нажмите на кнопку скачать ещё раз", Toast.LENGTH_LONG).show();
							}
						});
					}

					result = DOWNLOAD_ERROR_FOLDER;
				} else if (errorDesc.contains("ENOSPC") || errorDesc.contains("OutOfMemoryError")) {
					result = DOWNLOAD_ERROR_SPACE;
				} else if (errorDesc.contains("EINVAL") || errorDesc.contains("ENOENT")
						|| errorDesc.contains("ENAMETOOLONG")) {
					result = DOWNLOAD_ERROR_NAME;
				} else if (errorDesc.contains("EACCES")) {
					result = DOWNLOAD_ERROR_PERMISSION;
				} else if ((errorDesc.contains("FileNotFoundException") && errorDesc.contains("404"))
						|| errorDesc.contains("NullPointerException")
						|| errorDesc.contains("ArrayIndexOutOfBoundsException")
						|| errorDesc.contains("IOException")
						|| errorDesc.contains("EOFException")
						|| errorDesc.contains("SSLException")
						|| errorDesc.contains("SocketException")
						|| errorDesc.contains("SSLHandshakeException")
						|| errorDesc.contains("UnknownHostException")
						|| errorDesc.contains("ProtocolException")
						|| errorDesc.contains("SocketTimeoutException")
						|| errorDesc.contains("ConnectException")
						|| errorDesc.contains("EBADF")) {
					result = DOWNLOAD_ERROR_VK;
				} else if (errorDesc.contains("ArithmeticException")) {
					result = DOWNLOAD_ERROR_VK;
				} else if (errorDesc.contains("EDQUOT") || errorDesc.contains("EROFS")) {
					// Quota and read-only storage errors are treated as folder problems and are
					// not retried. Any error that matches none of the checks falls through to
					// DOWNLOAD_ERROR_VK and is retried.
					result = DOWNLOAD_ERROR_FOLDER;
				} else result = DOWNLOAD_ERROR_VK;
			}
			return result;
		}

	}

}
