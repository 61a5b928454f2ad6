/*
 * Startup screen that checks connectivity, compares the installed version with the one shown on
 * the Play Store page, gets storage permission, then downloads the UDP and TCP server lists and
 * hands each to ServerConfigLoader. Control runs onCreate, then VersionCheckTask, then
 * scheduleStart (directly or through onRequestPermissionsResult), then prepareVpnList, two
 * downloadConfig calls and parseConfigFile. Each parse bumps a shared counter, and the second one
 * sends STATE_NEXT to the handler. The handler opens ServerActivity for a remembered active
 * server, and opens ServerListActivity unless a VPN is active. A broadcast receiver registered in
 * onResume restarts this screen or shows the no-connection screen when the reported network status
 * changes.
 */
package com.dorlenia;

import android.Manifest;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.gigamole.library.PulseView;
import com.dorlenia.Tools.Model.Server;
import com.dorlenia.Tools.Util.ElapsedTimer;
import com.dorlenia.data.ServerConfigLoader;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.OkHttpClient;

import org.jsoup.Jsoup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SplashScreen extends AppCompatActivity {



	/**
	 * Request code that onRequestPermissionsResult matches to know the result belongs to the
	 * storage request.
	 */
	private static final int PERMISSION_REQUEST_CODE = 200;
	/**
	 * Milliseconds scheduleStart waits before checking the network and starting the downloads.
	 */
	private static int splashDelay = 1500;

	/**
	 * Last percentage written by a download's progress listener; both downloads write here, so it
	 * holds whichever reported last.
	 */
	private int downloadProgress = 0;

	/**
	 * Counts parseConfigFile calls, whether they succeed or fail; it is never reset, so STATE_NEXT
	 * is sent once, on the second call.
	 */
	private int finishedListCount = 0;

	/**
	 * Values carried in Message.arg1; the handler built in scheduleStart acts only on STATE_WAIT
	 * and STATE_NEXT.
	 */
	private final int STATE_IDLE = 0;
	private final int STATE_CONNECTING = 1;
	private final int STATE_CONNECTED = 2;
	private final int STATE_WAIT = 3;
	private final int STATE_NEXT = 4;

	private TextView statusText;

	private ElapsedTimer progressTracker;



	private final String VPN_LIST_DIR = "VpnList";

	/**
	 * Created in scheduleStart; parseConfigFile sends STATE_NEXT to it after the second list.
	 */
	private Handler handler;

	public static final String TUI_REFRESH_ACTION = "com.dorlenia.intent.action.TUIRefresh";

	/**
	 * Static, so onResume can unregister the receiver left by an earlier instance before
	 * registering a new one.
	 */
	private static NetworkStatusReceiver networkReceiver;

	/**
	 * Built and initialised in scheduleStart; parseConfigFile hands every parsed document to it.
	 */
	static ServerConfigLoader configLoader;

	/**
	 * Static copy of the last "NetworkStatus" extra, so the receiver reacts only to a change, even
	 * across new instances of this screen.
	 */
	private static String lastNetworkStatus;


	/**
	 * Set by VersionCheckTask in the background and read in its onPostExecute for the comparison.
	 */
	String appVersionName;
	String vpnListFilePath = "";


	/**
	 * Opens ServerActivity with the remembered active server as the selection when one exists; the
	 * result says whether a VPN is up, and false makes the caller open the server list too.
	 */
	private boolean showActiveServer() {

		if (ServerActivity.activeServer != null && ServerActivity.activeServer.getId().equals(ServerActivity.activeServer.getId())) {
			Intent intent = new Intent(SplashScreen.this, ServerActivity.class);
			ServerActivity.selectedServer = ServerActivity.activeServer;

			// NEW_TASK with CLEAR_TASK drops this screen and older activities; NO_HISTORY keeps
			// ServerActivity off the back stack once it is left.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			startActivity(intent);


		}
		return VpnStatus.isVPNActive();
	}


	/**
	 * Downloads url into the cache dir under fileName and parses that file when done, also after a
	 * failed download; the TCP or UDP type comes from the name.
	 */
	private void downloadConfig(final String url,final String fileName){

		progressTracker = new ElapsedTimer();

		// The sixty-second connect, read and write limits apply to this download only.
		OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		AndroidNetworking.download(url, getCacheDir().getPath(),fileName)
				.setTag("downloadXml")
				.setPriority(Priority.MEDIUM)
				.setOkHttpClient(okHttpClient)
				.build().setDownloadProgressListener(new DownloadProgressListener() {
			@Override
			public void onProgress(long bytesDownloaded, long totalBytes) {

				// Fall back to an assumed size when the server sends no length
				if(totalBytes<=0){
					totalBytes = 1200*1000;
				}
				// With the assumed 1,200,000 bytes, 600,000 downloaded gives 50; a file larger
				// than assumed pushes the value past 100.
				downloadProgress = (int)((bytesDownloaded * 100) / totalBytes);
			}
		}).startDownload(new DownloadListener() {
			@Override
			public void onDownloadComplete() {
				// "VpnListtcp.xml" contains "tcp" and is parsed as type 1; "VpnListudp.xml" is
				// parsed as type 0.
				if (fileName.toLowerCase().contains("tcp")) {
					parseConfigFile(fileName,1);
				} else {
					parseConfigFile(fileName,0);
				}
			}

			@Override
			public void onError(ANError anError) {
				// Tell the user, and go on with the list cached by an earlier start, if any
				Toast.makeText(getBaseContext(), getString(R.string.checkInternet), Toast.LENGTH_LONG).show();
				onDownloadComplete();
			}
		});


	}


	/**
	 * Returns the part as an int, or 0 when it is missing or not 1 to 9 digits; nine digits stay
	 * below Integer.MAX_VALUE, so parseInt cannot overflow. For "1.0b" the parts give 1, then 0.
	 */
	private static int versionPart(String[] parts, int index) {
		return index < parts.length && parts[index].trim().matches("\\d{1,9}") ? Integer.parseInt(parts[index].trim()) : 0;
	}

	/**
	 * Text of the first child of the first elementName element; a missing element or one without
	 * children ends in a NullPointerException.
	 */
	private static String getXmlValue(String elementName, Element element) {
		return element.getElementsByTagName(elementName).item(0).getChildNodes().item(0).getNodeValue();
	}

	/**
	 * True only when an active network exists and is connected or connecting; no active network
	 * gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
	}

	/**
	 * Parses the cached file as XML and passes the document with connectionType (1 TCP, 0 UDP) to
	 * configLoader. A missing file or bad XML is only logged, and the call still counts toward the
	 * two finished lists.
	 */
	private void parseConfigFile(String fileName,Integer connectionType) {

		FileInputStream in = null;
		try {
			Document doc = null;

			String cacheFileName = getCacheDir().getPath()
					.concat("/")
					.concat(fileName);
			in = new FileInputStream(cacheFileName);

			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			InputSource inputSource = new InputSource(in);
			doc = builder.parse(inputSource);
			// normalize merges adjacent text nodes, so one child node holds an element's whole
			// text.
			doc.getDocumentElement().normalize();

			configLoader.loadServers(doc,connectionType,SplashScreen.this);

		} catch (Exception e) {
			Log.e("error", e.toString());
		} finally {
			try {
				// Closed in finally so the stream is released even when parsing throws.
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}

		// Go on once both lists are done, loaded or not
		if (++finishedListCount == 2) {

			Message msg = new Message();
			msg.arg1 = STATE_NEXT;
			handler.sendMessageDelayed(msg, 200);
		}
	}

	/**
	 * After splashDelay, and only if the network is up at that moment, starts both downloads, then
	 * creates configLoader and handler; when offline, nothing further happens.
	 */
	void scheduleStart() {

		Handler rootHandler = new Handler();
		rootHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isNetworkAvailable(getBaseContext())) {

					prepareVpnList();


					// The loader and handler are assigned after the downloads are queued, and the
					// download callbacks use both, so they must be set before a download
					// completes.
					configLoader = new ServerConfigLoader(SplashScreen.this);

					configLoader.init();

					handler = new Handler(new android.os.Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {

							// STATE_WAIT only posts STATE_NEXT again after 500 ms; STATE_NEXT
							// picks the next screen.
							switch (msg.arg1) {
								case STATE_WAIT:

									Message wait_msg = new Message();
									wait_msg.arg1 = STATE_NEXT;

									handler.sendMessageDelayed(wait_msg,500);
									break;
								case STATE_NEXT:
									// ServerListActivity opens only when showActiveServer reports
									// no active VPN.
									if (!showActiveServer()) {
										Intent intent = new Intent(SplashScreen.this, ServerListActivity.class);
										startActivity(intent);
									}
									break;
							}

							return true;
						}
					});



				}
			}
		}, splashDelay);


	}

	/**
	 * Makes the AppFiles/VpnList folder on external storage, records the UpdVpnList.xml path in
	 * vpnListFilePath, and starts both list downloads; this depends on the storage permission
	 * checked earlier.
	 */
	void prepareVpnList() {

		/**
		 *      Checking Vpn list dir
		 */

		File savedVpnListDirFile = new File(Environment.getExternalStorageDirectory() + "/AppFiles/" + VPN_LIST_DIR + "/");
		// mkdirs also creates AppFiles when it is missing; its result is not checked.
		if (!savedVpnListDirFile.exists()) {
			savedVpnListDirFile.mkdirs();
		}

		/**
		 *  downloading the UDP and TCP server lists into the cache dir
		 */


		SimpleDateFormat todayFormat = new SimpleDateFormat("ddMMyyyyhhmm");
		String dateToday = todayFormat.format(Calendar.getInstance().getTime());

		File savedVpnListFile = new File(Environment.getExternalStorageDirectory() + "/AppFiles/" + VPN_LIST_DIR + "/UpdVpnList.xml");
		vpnListFilePath = savedVpnListFile.getPath();


		// Both downloads run at the same time, and each ends in parseConfigFile. The order they
		// finish in does not matter because only the count is checked.
		downloadConfig("https://www.server-lists.example/conf/udp.xml", "VpnList"+"udp.xml");
		downloadConfig("https://www.server-lists.example/conf/tcp.xml", "VpnList"+"tcp.xml");




	}

	/**
	 * Calls TelephonyManager's setDataEnabled through reflection on its runtime class.
	 * getDeclaredMethod throws when the method is absent and invoke throws when access is refused;
	 * both cases are only logged.
	 */
	public void setMobileDataEnabled(boolean enabled) {

		try {

			final TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			final Method setDataEnabled = telephonyService.getClass().getDeclaredMethod("setDataEnabled", boolean.class);

			if (null != setDataEnabled) {
				setDataEnabled.invoke(telephonyService, enabled);
			}
		}
		catch (Exception ex) {
			Log.e("", "Error setting mobile data state", ex);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		ButterKnife.bind(this);

		PulseView pulseView = findViewById(R.id.pv);
		pulseView.startPulse();


		LinearLayout LayoutInfo = findViewById(R.id.LnAltBilgi);
		LinearLayout LayoutList = findViewById(R.id.LnBaslik);
		LinearLayout LayoutConnection = findViewById(R.id.LnBaglanti);

		// With a remembered active server, only the connection panel shows; otherwise the list
		// header and info panels show.
		if (ServerActivity.activeServer != null && ServerActivity.activeServer.getId().equals(ServerActivity.activeServer.getId())){
			LayoutList.setVisibility(View.GONE);
			LayoutInfo.setVisibility(View.GONE);

			LayoutConnection.setVisibility(View.VISIBLE);


		}

		else
		{
			LayoutList.setVisibility(View.VISIBLE);
			LayoutInfo.setVisibility(View.VISIBLE);

			LayoutConnection.setVisibility(View.GONE);

		}

		String android_id = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		Log.d("AndroidID", android_id);


		// When online, the version check leads on to the permission check and scheduleStart; when
		// offline, InternetYokActivity replaces the task.
		if (isNetworkAvailable(this.getBaseContext())) {
			try {
				new SplashScreen.VersionCheckTask().execute();
			} catch (Exception e) {
			}
		} else {

			Intent intent = new Intent(SplashScreen.this, InternetYokActivity.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			startActivity(intent);
		}


	}


	/**
	 * Each granted entry calls scheduleStart; a denied one shows a message and closes this screen.
	 * Only the storage permission uses this code, so one entry is expected.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				for (int index = 0; index < permissions.length; index++) {
					if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {

						scheduleStart();

					} else if (grantResults[index] == PackageManager.PERMISSION_DENIED) {

						Toast.makeText(getBaseContext(), getString(R.string.noPermission), Toast.LENGTH_LONG).show();
						finish();
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Fetches the Play Store listing in the background and reads the version text. onPostExecute
	 * then shows the update dialog or moves on to the permission check and scheduleStart.
	 */
	private class VersionCheckTask extends AsyncTask<Void, String, String> {

		String storeVersion = null;

		@Override
		protected String doInBackground(Void... voids) {

			try {

				appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				// Any failure, such as no matching div making first() return null, lands in the
				// catch and leaves storeVersion null.
				storeVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=it")
						.timeout(30000)
						.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
						.referrer("http://www.google.com")
						.get()
						.select("div[itemprop=softwareVersion]")
						.first()
						.text();

				return storeVersion;

			} catch (Exception e) {
			}

			return storeVersion;

		}

		@Override
		protected void onPostExecute(String version) {
			int sdkVersion = Build.VERSION.SDK_INT;

			super.onPostExecute(version);

			// When the store version could not be read, the app goes on without comparing;
			// otherwise the non-empty version goes to the comparison.
			if (version != null && !version.isEmpty() || TextUtils.isEmpty(storeVersion)) {
				if (TextUtils.isEmpty(storeVersion)) {
					if (sdkVersion >= Build.VERSION_CODES.M) {
						int storagePermission = ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

						// When granted, scheduleStart runs now and the list below stays empty, so
						// no request is made. When missing, the result of the request arrives in
						// onRequestPermissionsResult. Below M the app starts directly.
						if (storagePermission == PackageManager.PERMISSION_GRANTED) {
							scheduleStart();
						}

						List<String> listPermissionsNeeded = new ArrayList<>();

						if (storagePermission != PackageManager.PERMISSION_GRANTED) {
							listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}

						if (!listPermissionsNeeded.isEmpty()) {
							ActivityCompat.requestPermissions(SplashScreen.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
						}

					} else {
						scheduleStart();
					}
					return;
				}

				// Compared part by part; a part that is no number counts as 0
				String[] currentVersion = appVersionName.split("\\.");
				String[] newVersion = version.split("\\.");
				int compare = 0;
				// For installed "1.0.4" against store "1.1", the parts 1 and 1 tie, then 0 against
				// 1 gives -1 and the update dialog. "1.0" against "1.0.0" gives 0.
				for (int i = 0; compare == 0 && i < Math.max(currentVersion.length, newVersion.length); i++) {
					compare = Integer.compare(versionPart(currentVersion, i), versionPart(newVersion, i));
				}

				if (compare < 0) {
					DialogFragment dialogfragment = new UpdateDialogFragment();
					// Back cannot dismiss it, and scheduleStart is not called on this path.
					dialogfragment.setCancelable(false);
					dialogfragment.show(getFragmentManager(), "");

				} else {
					if (sdkVersion >= Build.VERSION_CODES.M) {
						int storagePermission = ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

						if (storagePermission == PackageManager.PERMISSION_GRANTED) {
							scheduleStart();

						}

						List<String> listPermissionsNeeded = new ArrayList<>();

						if (storagePermission != PackageManager.PERMISSION_GRANTED) {
							listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}

						if (!listPermissionsNeeded.isEmpty()) {
							ActivityCompat.requestPermissions(SplashScreen.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), PERMISSION_REQUEST_CODE);
						}

					} else {
						scheduleStart();
					}

				}
			}

		}


	}

	@Override
	public void onResume() {
		super.onResume();       // Always call the superclass method first
		// One receiver for the app: it outlives this screen, so the newest one replaces the last
		if (networkReceiver != null) getApplicationContext().unregisterReceiver(networkReceiver);
		networkReceiver = new NetworkStatusReceiver();
		IntentFilter filter = new IntentFilter();

		// Only TUI_REFRESH_ACTION broadcasts reach the receiver.
		filter.addAction(SplashScreen.TUI_REFRESH_ACTION);


		getApplicationContext().registerReceiver(networkReceiver, filter);
	}


	/**
	 * Handles TUI_REFRESH_ACTION broadcasts that carry a "NetworkStatus" string extra.
	 */
	class NetworkStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle b = intent.getExtras();

			if (b.getString("NetworkStatus") != null) {

				String currentStatus = b.getString("NetworkStatus");


				// The first status seen always acts, since lastNetworkStatus starts null; a repeat
				// of the same value is ignored.
				if (!currentStatus.equals(lastNetworkStatus)) {

					// saving status
					lastNetworkStatus = currentStatus;

					// "1" restarts this screen in a fresh task; any other value shows
					// InternetYokActivity.
					if (b.getString("NetworkStatus").equals("1")) {

						Intent splashIntent = new Intent(SplashScreen.this, SplashScreen.class);
						splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(splashIntent);

					} else {

						Intent internetYokIntent = new Intent(SplashScreen.this, InternetYokActivity.class);
						internetYokIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(internetYokIntent);

					}

				}
			}
		}
	}


}
