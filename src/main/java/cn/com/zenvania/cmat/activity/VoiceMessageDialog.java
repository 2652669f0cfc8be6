/*
 * Shows one stored voice-mail record and lets the user fetch its audio, play it, call the caller
 * or text them. The record is loaded by row id from VoiceMailData in onCreate, and the buttons are
 * enabled according to its download flag. Download asks CommunicateService for access and gets its
 * answer back as a broadcast. mReceiver passes that answer to handler, which on SUCCESS starts
 * FileDownloadTask to copy netUrl into the voice-mail folder; the task reports back to handler
 * with what codes. Playback toggles a MediaPlayer, while an UpdateStatus thread posts once a
 * second to the main thread to refresh the bar and time label. downRunning, isPlaying and
 * bFileDownload are shared by all of these paths.
 */
package cn.com.zenvania.cmat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.zenvania.cmat.DataBase.VoiceMailData;
import cn.com.zenvania.cmat.R;
import cn.com.zenvania.cmat.globe.Globe;
import cn.com.zenvania.cmat.service.CommunicateService;
import cn.com.zenvania.cmat.utils.CLog;
import cn.com.zenvania.cmat.utils.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class VoiceMessageDialog extends Activity implements View.OnClickListener {
	private static final String TAG = "VoiceMessageDialog";
	int smssum = 0;

	/**
	 * Folder the download task writes into and that playback reads from.
	 */
	public static final String VOICE_MAIL_FILE_FOLDER = "/sdcard/CommAssistant/VoiceMail/";
	private String localUrl = null;
	private MediaPlayer mPlayer = null;
	/**
	 * Inverted flag: true means no playback is running, so the next Play press starts one; false
	 * makes the poller refresh the UI.
	 */
	private boolean isPlaying = true;
	private String mCallerNumber = null;
	private int mRowId;
	private Context mContext;
	/**
	 * Created while the activity is built on the main thread, so runnables posted here from
	 * UpdateStatus touch views safely on that thread.
	 */
	private Handler mHandler = new Handler();
	private ProgressBar progressBar;
	private Handler uHandler = new Handler();
	private Runnable runnable = null;
	private TableLayout mTableLayout = null;
	private Button mDownloadButton;
	private Button mPlayButton;
	private Button mCallButton;
	private Button mSendSmsButton;
	private VoiceMailData dbVoiceMail;
	/**
	 * Copy of the is_download column; 1 means the file was fetched earlier and Play starts
	 * enabled.
	 */
	private int mFileDownload;
	private String netUrl = null;
	private String mFileName = null;
	private String smsinfo = null;
	/**
	 * Set by the download task only when every byte of the file arrived during this activity's
	 * lifetime.
	 */
	private boolean bFileDownload = false;
	/* for progress bar of playing */
	private TextView mTimepos;
	/**
	 * Loop condition for every UpdateStatus thread; cleared in onDestroy so they end within about
	 * a second.
	 */
	private boolean playRunning;
	private UpdateStatus mus;
	/**
	 * Action the service is told to broadcast its reply on; mReceiver is registered for it.
	 */
	public static final String RECEIVER_INTENT_FILTER = "VsgUrl_receiver";
	ProgressDialog waitDialog;
	/**
	 * maxMin and min hold kilobyte counts for the download label (total and received so far), not
	 * minutes.
	 */
	int maxMin;
	int maxPosDown;
	int min;

	/**
	 * what codes handled by handler: PREPARE carries the service reply, the others come from
	 * FileDownloadTask.
	 */
	private static final int MESSAGE_DOWNLOAD_PREPARE = 0;
	private static final int MESSAGE_DOWNLOAD_FINISH = 1;
	private static final int SDCARD_NO_FOUND = 2;
	private static final int MESSAGE_DOWNLOAD_FAIL = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.voicemessagedialog);
		playRunning = true;
		mContext = this;
		dbVoiceMail = new VoiceMailData(mContext);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(RECEIVER_INTENT_FILTER);
		// Registered before any request can be sent, so the service reply is not missed;
		// unregistered in onDestroy.
		registerReceiver(mReceiver, intentFilter);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras must carry id, mobile and smsinfo; the id selects the database row.
		mRowId = bundle.getInt("id");
		String mobile = bundle.getString("mobile");
		setTitle(mContext.getResources().getString(R.string.voiceMessage_name)
				+ mobile);
		smsinfo = bundle.getString("smsinfo");

		Cursor cursor = dbVoiceMail.getVoiceMessage(mRowId);
		// If no row matches, the fields stay null and mFileDownload stays 0, so only Download is
		// enabled.
		if (cursor.moveToNext()) {

			mCallerNumber = cursor.getString(cursor
					.getColumnIndex("caller_number"));
			netUrl = cursor.getString(cursor
					.getColumnIndex("net_url"));
			localUrl = cursor.getString(cursor
					.getColumnIndex("local_url"));
			// Playback and download use the fixed folder, because the stored local_url is replaced
			// right after it is read.
			localUrl = VOICE_MAIL_FILE_FOLDER;
			mFileDownload = cursor.getInt(cursor
					.getColumnIndex("is_download"));
			mFileName = cursor.getString(
					cursor.getColumnIndex("msg_name"));
			Log.v("VoiceMessage", "======fileName====" + mFileName);
			CLog.v(TAG, "VoiceMail Record: caller=" + mCallerNumber + ",file="
					+ mFileName + ",download=" + mFileDownload);
		}
		cursor.close();

		mTableLayout = (TableLayout) findViewById(R.id.t_prog);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mTimepos = (TextView) findViewById(R.id.timepos);
		EditText smsInfo = (EditText) findViewById(R.id.smsinfo);

		mDownloadButton = (Button) findViewById(R.id.isDownload);
		mPlayButton = (Button) findViewById(R.id.isPlay);

		if (mFileDownload == 1) {// 已下载
			mDownloadButton.setEnabled(false);
			mPlayButton.setEnabled(true);
		} else {
			mDownloadButton.setEnabled(true);
			mPlayButton.setEnabled(false);

		}
		mCallButton = (Button) findViewById(R.id.isCall);
		mSendSmsButton = (Button) findViewById(R.id.isSendSms);

		// The progress table stays hidden until Download or Play is pressed.
		mTableLayout.setVisibility(View.GONE);
		smsInfo.setText(smsinfo);
		// Register callback methods
		mDownloadButton.setOnClickListener(this);
		mPlayButton.setOnClickListener(this);
		mCallButton.setOnClickListener(this);
		mSendSmsButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		CLog.v(TAG, "isDownUrl:" + bFileDownload);
		switch (v.getId()) {
		case R.id.isDownload:
			procDownLoad();
			break;

		case R.id.isPlay:
			procPlayButton();
			break;
		case R.id.isCall:
			// Playback is released before handing off to the dialer or messaging app so audio does
			// not keep running.
			releasePlayer();
			Intent call_intent = new Intent(Intent.ACTION_CALL, Uri
					.parse("tel:" + mCallerNumber));
			startActivity(call_intent);
			break;
		case R.id.isSendSms:
			releasePlayer();
			Uri uri = Uri.parse("smsto:" + mCallerNumber);
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(sendIntent);
			break;
		default:
			break;
		}
	}

	public void procDownLoad() {
		mTableLayout.setVisibility(View.VISIBLE);
		// downRunning blocks a second service request while one is pending; each failure path and
		// the end of the read loop clear it.
		if (!downRunning) {
			downRunning = true;
			downloadVoiceFile();
		}
	}

	private void procPlayButton() {
		CLog.v(TAG, "procPlayButton");

		mTableLayout.setVisibility(View.VISIBLE);
		// Plays only if the database flag or this session's completed download says the file
		// exists.
		if ((mFileDownload == 1) || bFileDownload) {
			playVoiceMessage();
		}

	}

	private void getVsgUrl() {
		// The wait dialog stays up until handler receives the service reply and dismisses it.
		waitDialog = new ProgressDialog(mContext);
		waitDialog.setMessage(getResources().getText(R.string.vsgUrl));
		waitDialog.show();
		Intent serviceIntent = new Intent(this, CommunicateService.class);
		Bundle bundle = new Bundle();

		bundle.putString("receiver_intent_filter", RECEIVER_INTENT_FILTER);
		bundle.putString("request_url",
				"http://api.cmat.example:8080/mas/v2.1/voice_mail_down");
		bundle.putString("Session-ID", Globe.SESSION_ID);
		// The service gets the session id and file name; the file actually fetched later is netUrl
		// from the database row.
		bundle.putString("Operation-Value", mFileName);
		serviceIntent.putExtras(bundle);
		startService(serviceIntent);
	}

	private boolean downRunning = false;

	/* 下载语音文件 */
	private void downloadVoiceFile() {
		// Once the file is fully downloaded, Download only relabels the Play button.
		if (!bFileDownload) {
			getVsgUrl();
		} else {
			mPlayButton.setText(R.string.play);
		}
	}

	/* 检查网络状态 */
	private NetworkInfo getCurrentNetStatus() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	private void playVoiceMessage() {
		// Start branch: each step has its own catch, so a failure shows a toast and execution
		// moves on to the next step.
		if (isPlaying) {
			try {
				mPlayer = new MediaPlayer();
				CLog.v(TAG, "localUrl=" + localUrl);
				mPlayer.setDataSource(localUrl + mFileName);
			} catch (Exception e) {
				CLog.e(TAG, "Exception=" + e.toString());
				Toast.makeText(this, "DataSource Error！" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}

			try {
				mPlayer.prepare();
			} catch (Exception e) {
				CLog.e(TAG, "commassistant Prepare Error！" + e.toString());
				e.printStackTrace();
				Toast.makeText(this, R.string.voiceMessage_play_error,
						Toast.LENGTH_SHORT).show();
			}
			try {
				mPlayer.start();
			} catch (Exception e) {
				CLog.e(TAG, "Star Error！" + e.toString());
				Toast.makeText(this, "Star Error！" + e.toString(),
						Toast.LENGTH_SHORT).show();
			}

			isPlaying = false;
			mPlayButton.setText(R.string.stop);
			// Starts the poller that drives the progress bar and time label while isPlaying is
			// false.
			mus = new UpdateStatus();
			mus.start();
		} else {
			// Stop branch resets the player and the UI; releasePlayer is the path that also
			// releases it.
			mPlayer.stop();
			mPlayer.reset();
			progressBar.setProgress(0);
			isPlaying = true;
			mPlayButton.setText(R.string.play);
			mPlayer = null;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the polling loops before the player is released.
		playRunning = false;
		try {
			releasePlayer();
		} catch (Exception e) {
			CLog.e(TAG, "Star Error！" + e.toString());
		} finally {
			// In finally, so the receiver is unregistered even if releasing the player throws.
			unregisterReceiver(mReceiver);
		}

		try {
			if (runnable != null) {
				mHandler.removeCallbacks(runnable);
			}
		} catch (Exception ie) {
			CLog.v(TAG, "runnable stop :" + ie.toString());

		}
	}

	private void releasePlayer() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			progressBar.setProgress(0);
			isPlaying = true;
			mPlayButton.setText(R.string.play);
			// maxTime still holds the last total the poller computed, so the label shows zero
			// against that length.
			mTimepos.setText("0:0/" + maxTime);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops playback and returns result code 1 to the caller before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			releasePlayer();
			setResult(1);
			finish();
		}

		return false;
	}

	class UpdateStatus extends Thread {

		@Override
		public void run() {
			// Runs off the main thread and only posts work; every view and player access happens
			// in the posted runnable.
			while (playRunning) {
				if (!isPlaying) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							try {
								int pos = mPlayer.getCurrentPosition();
								int maxPos = mPlayer.getDuration();

								CLog.w(TAG, "pos---->" + pos + "   maxPos---->"
										+ maxPos);
								// Milliseconds become minutes and seconds, e.g. maxPos 75000 gives
								// 75 s, so 1 min 15 s and "1:15".
								int maxMin = (maxPos / 1000) / 60;
								int maxSec = (maxPos / 1000) % 60;

								progressBar.setMax(maxPos);
								progressBar.setProgress(pos);
								int min = (pos / 1000) / 60;
								int sec = (pos / 1000) % 60;

								if (maxSec < 10) {
									maxTime = maxMin + ":0" + maxSec;
								} else
									maxTime = maxMin + ":" + maxSec;
								// Pads seconds to two digits, e.g. pos 9000 shows "0:09/1:15".
								if (sec < 10) {
									mTimepos.setText(min + ":" + "0" + sec
											+ "/" + maxTime);
								} else {
									mTimepos
											.setText(min + ":" + sec + "/"
													+ maxTime);
								}

								// Treats the last second as the end, e.g. maxPos 75000 and pos
								// 74200 ≥ 74000; this resets the UI and sets isPlaying so the
								// poller stops posting.
								if (pos >= (maxPos - 1000)) {
									CLog.w(TAG, "play over!");
									mPlayButton.setText(R.string.play);
									isPlaying = true;
									progressBar.setProgress(0);
									mTimepos.setText("0:0/" + maxTime);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Total length as m:ss, written by the poller and read by releasePlayer and the end-of-play
	 * reset.
	 */
	String maxTime = "0:00";
	/**
	 * Copies the whole reply bundle (Result, Error-Reason, Error-Code) into a PREPARE message for
	 * handler.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			Message msg = handler.obtainMessage();
			msg.what = MESSAGE_DOWNLOAD_PREPARE;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Created on the main thread, so messages sent by the background download task update views
	 * here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CLog.v(TAG, "handleMessage=" + msg);
			switch (msg.what) {
			case MESSAGE_DOWNLOAD_FINISH:
				// Marks the row downloaded by id and swaps which button is enabled.
				dbVoiceMail.setVoiceDownloaded(mRowId);
				mDownloadButton.setEnabled(false);

				mPlayButton.setFocusable(true);
				mPlayButton.setEnabled(true);
				break;

			case MESSAGE_DOWNLOAD_PREPARE:
				Bundle result = msg.getData();
				String res = result.getString("Result");
				// Success starts the download and closes the wait dialog at once; the progress
				// table shows progress from then on.
				if ("SUCCESS".equals(res)) {
					waitDialog.setMessage(mContext.getResources().getString(
							R.string.voiceMessage_find));
					FileDownloadTask downloadTask = new FileDownloadTask();
					downloadTask.execute(netUrl);
					waitDialog.dismiss();

				} else {
					// On failure, downRunning is cleared so Download works again, and the dialog
					// shows the reason and code with a retry.
					downRunning = false;
					waitDialog.dismiss();
					res = result.getString("Error-Reason");
					String errCode = result.getString("Error-Code");
					new AlertDialog.Builder(mContext)
							.setCancelable(false)
							.setMessage(res + "(" + errCode + ")")
							.setPositiveButton(
									mContext.getResources().getText(
											R.string.retry),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											getVsgUrl(); // Re-send GET
											// msg
										}
									})
							.setNegativeButton(
									mContext.getResources().getText(
											R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).create().show();
				}
				break;

			// Sent when the storage folder check fails before writing.
			case SDCARD_NO_FOUND:
				Toast.makeText(mContext, R.string.sim_state_absent,
						Toast.LENGTH_LONG).show();
				break;
			case MESSAGE_DOWNLOAD_FAIL:
				Toast.makeText(mContext, R.string.err_download_fail,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	int numread = 0;
	InputStream is;
	FileOutputStream fos;
	int errorCode = 0;
	HttpURLConnection conn = null;

	private class FileDownloadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			CLog.v(TAG, "FileDownloadTask doInBackground params="
					+ params.toString());

			HttpParams httpParameters = new BasicHttpParams();
			HttpClient httpClient = new DefaultHttpClient(httpParameters);

			// On a WAP APN, requests are routed through the proxy host on port 80.
			if (NetworkUtil.checkNetworkStatus(mContext) == Globe.NETWORK_APN_WAP) {
				CLog.v(TAG, "APN is wap");
				String wapProxy = NetworkUtil.getWapProxy();
				HttpHost proxy = new HttpHost(wapProxy, 80,
						"http");
				httpClient.getParams().setParameter(
						"http.route.default-proxy", proxy);
			}
			HttpGet httpRequest = new HttpGet(params[0]);

			CLog.d(TAG, "FileDownloadTask, url=" + params[0]);

			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				HttpEntity entity = httpResponse.getEntity();
				int respCode = httpResponse.getStatusLine().getStatusCode();
				// Any status other than 200 reports MESSAGE_DOWNLOAD_FAIL and ends the task
				// without touching the file.
				if (respCode != 200) {
					CLog.e(TAG, "FileDownloadTask error:"
							+ httpResponse.getStatusLine().toString());
					downRunning = false;
					Message msg = handler.obtainMessage();
					msg.what = MESSAGE_DOWNLOAD_FAIL;
					handler.sendMessage(msg);
					return "Error";
				}
				long length = entity.getContentLength();
				// Total in kilobytes for the label, e.g. 52224 bytes gives 51; the bar itself
				// counts bytes.
				maxMin = (int) length / 1024;
				progressBar.setMax((int) length);
				CLog.v(TAG, "file length=" + length);
				InputStream is = entity.getContent();

				OutputStream fileOutputStream = null;
				int hasRead = 0;
				int hasDown = 0;
				byte[] buffer = new byte[1024];
				// Throwing IOException sends control to the catch below, which zeroes the progress
				// shown.
				if (!NetworkUtil
						.checkStorageFolder(VOICE_MAIL_FILE_FOLDER)) {
					Message msg = handler.obtainMessage();
					msg.what = SDCARD_NO_FOUND;
					downRunning = false;
					min = 0;
					publishProgress(0);
					handler.sendMessage(msg);
					throw new IOException();
				}

				File voiceFile = new File(VOICE_MAIL_FILE_FOLDER,
						mFileName);
				fileOutputStream = new FileOutputStream(voiceFile);
				// Copies in 1 KB chunks and publishes the running byte count, e.g. after 3072
				// bytes min is 3.
				while ((hasRead = is.read(buffer)) != -1) {
					fileOutputStream.write(buffer, 0, hasRead);
					hasDown += hasRead;
					min = hasDown / 1024;
					publishProgress(Integer.valueOf(hasDown));
				}
				is.close();
				fileOutputStream.close();
				downRunning = false;
				// Only an exact length match counts as complete; if the server sends no length,
				// getContentLength is negative and the fail path runs.
				if (length == hasDown) {
					bFileDownload = true;
					// Updates the record by file name here, and the FINISH message marks it again
					// by row id on the main thread.
					dbVoiceMail.updateVoiceDownload(mFileName);

					// Update UI in main thread
					Message msg = handler.obtainMessage();
					msg.what = MESSAGE_DOWNLOAD_FINISH;
					handler.sendMessage(msg);
				} else {
					min = 0;
					publishProgress(0);
					Message msg = handler.obtainMessage();
					msg.what = MESSAGE_DOWNLOAD_FAIL;
					handler.sendMessage(msg);
				}

			} catch (ClientProtocolException e1) {
				downRunning = false;
			} catch (IOException e) {
				downRunning = false;
				min = 0;
				publishProgress(0);
			} catch (Exception e) {
				min = 0;
				publishProgress(0);
			}

			return null;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread: the label shows received/total kilobytes while the bar uses
			// the byte value.
			mTimepos.setText(mContext.getResources().getString(
					R.string.download)
					+ min + "KB" + "/" + maxMin + "KB");
			progressBar.setProgress(values[0]);
			super.onProgressUpdate(values);
		}
	}

}
