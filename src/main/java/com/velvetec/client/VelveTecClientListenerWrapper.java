/*
 * Wraps the app's listener so that each geolocation transaction also leaves a log file and a
 * metadata file, which are uploaded or cleaned up when the transaction ends. storeMetadata must
 * run first: it starts a transaction with a new UUID, marks it active and writes its metadata in
 * the background, and updateUrls later patches the engine host into that file. Each success or
 * failure callback starts a thread running pushLog for the current UUID and then forwards the
 * event. pushLog removes or annotates the finished transaction's files, uploads each complete
 * inactive log pair, deletes orphans and trims old files.
 */
package com.velvetec.client;

import android.content.Context;

import com.velvetec.restful.client.HttpRegGeoHelper;
import com.velvetec.util.FileUtils;
import com.velvetec.util.GCLogger;
import com.velvetec.util.WeakContext;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class VelveTecClientListenerWrapper implements VelveTecClientListener {
	public static final String TAG = "VelveTecClientListenerWrapper";

	public static final String LOG_PREFIX = "geocomplylog_";
	public static final String METADATA_PREFIX = "geocomplymetadata_";
	/**
	 * Used by storeMetadata whenever it is given a null or empty endpoint.
	 */
	private static final String LOG_ENDPOINT_DEFAULT = "https://logger.vendor.example/logs";
	private static final int CONN_TIMEOUT = 30000; //ms
	
	private VelveTecClientListener mVelveTecClientListener;

	/**
	 * Limit on the entries in the files directory; above it, pushLog deletes the oldest eligible
	 * log pair.
	 */
	private static final int MAX_FILES	 				= 20;
	private static final int LOG_STATE_PUSHABLE 		= 1;

	/**
	 * Metadata files are written with TOTAL_METADATA - 1 entries, indexed by the constants below.
	 * pushLog appends ERR_CODE as the eighth entry only when a transaction fails.
	 */
	private final int TOTAL_METADATA = 8;
	
	private final int DEV_UUID = 0;
	private final int USER_NAME = 1;
	private final int AKEY = 2;
	private final int SOL = 3;
	private final int TIME = 4;
	private final int CONFIG_HOST = 5;
	private final int ENGINE_HOST = 6;
	private final int ERR_CODE = 7;

	/**
	 * -1 while a transaction is open and LOG_STATE_PUSHABLE once a push has started for it.
	 * storeMetadata uses it to decide whether the previous UUID still has to be removed from the
	 * active list.
	 */
	int mLoggingState = -1;
	
	private String mUUID;
	private String mConfigHost;
	private String mEngineHost;
	private String mLogEndpoint;
	
	/**
	 * UUIDs of transactions still running. pushLog skips their files so a log still being written
	 * is neither uploaded nor deleted. Synchronized: storeMetadata changes it on the caller's thread
	 * while a push reads it on its own.
	 */
	List<String> mActiveLoggingTask = Collections.synchronizedList(new ArrayList<String>());

	public void setEventListener(VelveTecClientListener clientListener) {
		this.mVelveTecClientListener = clientListener;
	}
	
	public VelveTecClientListener getEventListener() {
		return mVelveTecClientListener;
	}
	
	
	@Override
	public void onGeolocationAvailable(String result) {
		// Log handling runs first and any exception it throws is caught, so the wrapped listener
		// is always notified.
		try {
			onGeoCallback(Error.NONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(mVelveTecClientListener!=null) {
			this.mVelveTecClientListener.onGeolocationAvailable(result);
		}
	}

	@Override
	public void onGeolocationFailed(Error errorCode, String errorMessage) {
		try {
			onGeoCallback(errorCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(mVelveTecClientListener!=null) {
			this.mVelveTecClientListener.onGeolocationFailed(errorCode, errorMessage);
		}
	}

	/**
	 * Takes the file list and the current UUID on the caller's thread, so a storeMetadata that
	 * starts the next transaction cannot change what this push works on. Without a context,
	 * nothing is pushed.
	 */
	private void onGeoCallback(final Error errorCode) throws Exception {
		if(WeakContext.getContext()!=null) {
			final File[] files  = WeakContext.getContext().getFilesDir().listFiles();
			final String transUUID = this.mUUID;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						pushLog(errorCode, files, transUUID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * A successful transaction's own log and metadata are deleted rather than uploaded.
	 */
	private void onNoErr(Context context, String activeUUID) {
		GCLogger.info("Reolocation success - Delete log file " + activeUUID);
		FileUtils.delete(context, LOG_PREFIX + activeUUID);
		FileUtils.delete(context, METADATA_PREFIX + activeUUID);
	}
	
	private void onServerCommErr(Context context, String activeUUID) {
		// Sends HEAD requests to two public hosts and to the engine host, or to the config host if
		// no engine host was recorded. Each status code or exception is logged under the
		// transaction UUID, and a null or empty host is skipped.
		String[] pingServers = new String[]{"https://www.google.com", "https://www.bing.com", mEngineHost == null ? mConfigHost : mEngineHost};
		for (int i = 0; i < pingServers.length; i++) {
			String serverUrl = pingServers[i];
			if (serverUrl == null || serverUrl.length() <= 0) {
				GCLogger.info("Both config and engine server are null in " + activeUUID);
				continue;
			}
			GCLogger.info("Pinging " + serverUrl + " uuid: " + activeUUID);
			HttpHead head = new HttpHead(serverUrl);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(httpParameters, CONN_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			try {
				HttpResponse response = httpClient.execute(head);
				final StatusLine statusLine = response.getStatusLine();
				GCLogger.info( activeUUID, serverUrl + " - " + statusLine.getStatusCode());
			} catch (ClientProtocolException e) {
				GCLogger.info(activeUUID, serverUrl + " - " + e.toString());
			} catch (IOException e) {
				GCLogger.info(activeUUID, serverUrl + " - " + e.toString());
			}
		}
	}

	/**
	 * Synchronized, so only one push scans and deletes files at a time.
	 */
	private synchronized void pushLog(Error errorCode, File[] files, String activeUUID) {
		this.mLoggingState = LOG_STATE_PUSHABLE;
		
		boolean isDeletedCurTrans = false;
		
		String latestLog = null;
		
		long oldest = System.currentTimeMillis();
		
		final Context context = WeakContext.getContext();
		if (context != null) {
			// On success the current pair is deleted. On failure the error code is appended to the
			// metadata as its eighth entry, and a communication failure also triggers the pings.
			if (errorCode == Error.NONE) {
				onNoErr(context, activeUUID);
				isDeletedCurTrans = true;
			} else {
				GCLogger.info("Transaction error, add error code" + String.valueOf(errorCode.getCode()) + " to " + METADATA_PREFIX + activeUUID);
				FileUtils.append(context, METADATA_PREFIX  + activeUUID, new String[]{String.valueOf(errorCode.getCode())});
				if (errorCode == Error.SERVER_COMMUNICATION) {
					onServerCommErr(context, activeUUID);
				}
			}
		} else {
			return;
		}
		
		GCLogger.info("End transaction " + mUUID);
		GCLogger.triggerStoreLog(false, activeUUID);
		
		// Once this transaction is off the active list, its files become eligible for upload in
		// the scan below.
		if(mActiveLoggingTask.contains(activeUUID)) {
			mActiveLoggingTask.remove(activeUUID);
		}		

	 	for(int i=0;i<files.length;i++) {
	 		final String logfile = files[i].getName();
	 		if(logfile.contains(LOG_PREFIX)) {
	 			
	 			final String metadatafile = logfile.replace(LOG_PREFIX, METADATA_PREFIX);
	 			
	 			// File names are LOG_PREFIX, whose only underscore is its last character, followed
	 			// by a UUID that contains hyphens only, so index 1 is the whole UUID checked
	 			// against the active list.
	 			String uuid = logfile.split("_")[1];
	 			
				if(FileUtils.exists(context, metadatafile) && FileUtils.exists(context, logfile) &&
				   !(logfile.contains(activeUUID) && isDeletedCurTrans) && (!mActiveLoggingTask.contains(uuid))) {
					//File is valid, and it is not an active thread
					
					long lastModified = FileUtils.lastModified(context, logfile);

					// oldest starts at the current time, so this keeps the eligible log with the
					// smallest modification time. latestLog therefore names the least recently
					// modified log, which the trim below uses.
					if(oldest>lastModified) {
						oldest = lastModified;
						latestLog = logfile;
					}
					
					String[] log = 			FileUtils.readData(context, logfile);
					final String[] metadata = 	FileUtils.readData(context, metadatafile);
					
					// Upload needs an endpoint and at least the seven base entries. An NA engine
					// host is sent as empty, and the error code defaults to "0" when no eighth
					// entry was appended.
					if(mLogEndpoint!=null&&mLogEndpoint.length()>0&&metadata!=null&&metadata.length>=TOTAL_METADATA-1) {
						new HttpRegGeoHelper(context, new Observer() {
							
							@Override
							public void update(Observable observable, Object data) {
								// Both files are deleted only when the reply's message is OK; any
								// other reply leaves them for a later push.
								if(data!=null) {
									try {
										JSONObject jobj = (JSONObject) data;
										String response = null;
										if (jobj.has("message"))
											response = jobj.getString("message");
										if(response!=null&&response.equals("OK")) {
											FileUtils.delete(context, logfile);
											FileUtils.delete(context, metadatafile);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} catch(Exception e) {
										GCLogger.erro(e.toString());
									}
								}
							}
						}).pushLog( mLogEndpoint,metadata[DEV_UUID], 
								metadata[USER_NAME], 
								metadata[AKEY], 
								metadata[SOL], 
								metadata[TIME], 
								metadata[CONFIG_HOST], 
								(metadata[ENGINE_HOST].equals("NA")?"":metadata[ENGINE_HOST]),
								metadata.length == TOTAL_METADATA  ?  metadata[ERR_CODE] : "0", 
								log );
					} else if(metadata==null||(metadata.length<TOTAL_METADATA-1)&&!mActiveLoggingTask.contains(metadata[DEV_UUID])) {
						// Pairs whose metadata could not be read, or is too short to upload, are
						// discarded instead of retried.
						FileUtils.delete(context, logfile);
						FileUtils.delete(context, metadatafile);
					}
				} else if(!FileUtils.exists(context, metadatafile) && FileUtils.exists(context, logfile)) {
					// A log without metadata, or metadata without a log, is deleted on its own.
					FileUtils.delete(context, logfile);
				} else if(FileUtils.exists(context, metadatafile) && !FileUtils.exists(context, logfile)) {
					FileUtils.delete(context, metadatafile);
				}
	 		}
	 	}

		// files.length counts every entry in the snapshot, not only logs. Above MAX_FILES, each
		// push deletes one pair, the oldest eligible. Example: 23 entries lead to one pair being
		// deleted, and later pushes trim further.
		if (files.length > MAX_FILES && latestLog != null) {
			FileUtils.delete(context, latestLog);
			FileUtils.delete(context, latestLog.replace(LOG_PREFIX, METADATA_PREFIX));
		}
	}
	
	protected void storeMetadata(final String userName, final String akey, final String configHost, final String logEndpoint) throws Exception {
		// If the previous transaction never reached pushLog, its UUID is removed from the active
		// list here, so a later push can upload its files.
		if(mLoggingState!=LOG_STATE_PUSHABLE&&mUUID!=null&&mActiveLoggingTask.contains(mUUID)) {
			mActiveLoggingTask.remove(mUUID);
		}
		mLoggingState = -1;
		mUUID = UUID.randomUUID().toString();
		mConfigHost = configHost;
		mEngineHost = null;
		if (logEndpoint != null && logEndpoint.length() > 0) {
			mLogEndpoint = logEndpoint;
		} else {
			mLogEndpoint = LOG_ENDPOINT_DEFAULT;
		}
		// The new UUID is marked active before its files exist, so a concurrent push leaves them
		// alone.
		mActiveLoggingTask.add(mUUID);
		GCLogger.triggerStoreLog(true, mUUID);
		GCLogger.info("Start transaction " + mUUID);
		// this transaction's own values, whatever the fields hold when the thread runs
		final String transUUID = mUUID;
		final String transConfigHost = mConfigHost;
		new Thread(new Runnable() {
			 @Override
			  public void run() {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
					formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
					// Seven entries in index order, with the timestamp in UTC including
					// milliseconds. ENGINE_HOST is read from the field when the thread runs and
					// stays NA until updateUrls supplies the host.
					String[] data = new String[TOTAL_METADATA - 1];
					data[DEV_UUID]			= transUUID;
					data[USER_NAME]			= userName;
					data[AKEY]				= akey;
					data[SOL] 				= "Android 2.1.5.4";
					data[TIME]				= formatter.format(System.currentTimeMillis());
					data[CONFIG_HOST]		= transConfigHost;
					data[ENGINE_HOST]		= mEngineHost == null ? "NA" : mEngineHost;
					 
					if(WeakContext.getContext()!=null)
						FileUtils.append(WeakContext.getContext(), METADATA_PREFIX + transUUID, data);

			  }
			}).start();

	}
	
	protected void updateUrls(final String engineHost) throws Exception {
		GCLogger.info("updateUrls(): " + engineHost);
		// Acts only once the current transaction's metadata file exists; it then replaces the NA
		// placeholder in that file with the engine host on a background thread.
		if(FileUtils.exists(WeakContext.getContext(), METADATA_PREFIX + mUUID)) {
			this.mEngineHost = engineHost;
			if(WeakContext.getContext()!=null) {
				new Thread(new Runnable() {
					  @Override
					  public void run() {
						  FileUtils.replace(WeakContext.getContext(), METADATA_PREFIX + mUUID, "NA", mEngineHost);
					  }
					}).start();
			}
		}
	}
}
