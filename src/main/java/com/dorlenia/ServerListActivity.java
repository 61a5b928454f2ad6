/*
 * Shows a server picker and a login form, and on connect runs a chain of blocking HTTP calls: get
 * a token, get the account end date, get the server date, register the device, then compare the
 * two dates. If the end date is still ahead, it downloads a file for the chosen server, wraps it
 * in a client configuration, Base64-encodes that onto the selected Server and starts
 * ServerActivity with the username and an MD5 hex of the password. The TCP/UDP buttons rebuild a
 * sorted server list from the shared static repository. Two checkboxes store remembered
 * credentials and a flag through PreferencesManager, and these are read back on create and on
 * resume.
 */
package com.dorlenia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.shawnlin.preferencesmanager.PreferencesManager;
import com.dorlenia.Tools.Model.Server;
import com.dorlenia.adapter.ServerListAdapter;
import com.dorlenia.data.ServerConfigLoader;
import com.dorlenia.prefs.ConnectionKillSetting;
import com.dorlenia.prefs.SavedCredentials;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerListActivity extends AppCompatActivity {

    /**
     * Looked up with findViewById in onCreate rather than bound by ButterKnife, like statusText
     * and loginResultText below.
     */
    ListView listView;
    @BindView(R.id.username)
    EditText username;
    @BindView(R.id.password)
    EditText password;
    @BindView(R.id.RbTcp)
    RadioButton RbTcp;
    @BindView(R.id.RbUdp)
    RadioButton RbUdp;
    @BindView(R.id.textView4)
    TextView TvBilgi;
    @BindView(R.id.BtnKayit)
    Button BtnKayit;
    @BindView(R.id.BtnBaglan)
    Button BtnBaglan;
    @BindView(R.id.checkboxBaglantiKesme)
    CheckBox checkboxBaglantiKesme;
    @BindView(R.id.checkBoxHatirla)
    CheckBox checkBoxHatirla;


    TextView statusText;
    TextView loginResultText;
    private ServerListAdapter serverAdapter;
    /**
     * Static, so every instance shares it, and it is replaced on each onCreate; loadServerList and
     * the protocol buttons read it, so it must be set before they run.
     */
    static ServerConfigLoader serverRepository;

    /**
     * Stays null until the connect flow passes the date check and picks the adapter's selected
     * row; ConfigDownloadTask.onPostExecute reads it later on the main thread.
     */
    Server selectedServer = null;
    /**
     * Replaced whenever the protocol changes; the current adapter is built on this list.
     */
    List<Server> servers = null;

    /**
     * Static twin of isNetworkConnected that takes a context; a network that is still connecting
     * also counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

    }

    /**
     * Gives 32 lowercase hex characters, hashing the bytes of the platform default charset;
     * returns an empty string if MD5 is unavailable.
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex(md.digest(message.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * OR-ing 0x100 makes every byte three hex digits, so substring(1, 3) keeps two digits with any
     * leading zero: 0x0A gives "10a" and then "0a", and byte -1 gives 0x1FF, "1ff", then "ff".
     */
    private static String hex(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }


    /**
     * Starts on the protocol "1" list and marks TCP, which matches the RbTcp handler and
     * ConfigDownloadTask, where protocol 1 maps to tcp.
     */
    public void loadServerList() {
        servers = serverRepository.getServersByProtocol("1");
        RbTcp.setChecked(true);
        Collections.sort(servers, new ServerNameComparator());
        serverAdapter = new ServerListAdapter(ServerListActivity.this, servers);
        listView.setAdapter(serverAdapter);
    }

    /**
     * Plain String order, which is case-sensitive, so uppercase names sort before lowercase ones;
     * a null name throws.
     */
    public class ServerNameComparator implements Comparator<Server> {
        @Override
        public int compare(Server left, Server right) {
            return left.getName().compareTo(right.getName());
        }
    }

    protected boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

    }

    /**
     * Returns null after any exception, on a status other than 200 or 400, and on 400 for every
     * type except 2; for type 3 no branch stores a value.
     */
    public String sendApiRequest(JSONObject json, int type , String token , String endPoint) {
    /*

    json = istek gövdesi
    type = 0 istenen şey "token"
    type = 1 istenen şey "user_end_date"
    type = 2 istenen şey "status"
    type = 3 gövde gönderilmez

    */

        final String[] respstr = {null};
        JSONObject jsonObjectresponse = new JSONObject();

        final String bearerStr = "Bearer " + token;
        // The worker writes into the one-element respstr array, because the anonymous Runnable can
        // only capture final locals; join below makes the caller wait for it.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String url = "https://northwind.example/api/" +endPoint ;
                    URL object = new URL(url);

                    HttpURLConnection con = (HttpURLConnection) object.openConnection();
                    con.setRequestMethod("POST");
                    // A timeout throws into the catch below, which leaves the result null.
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);

                    con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    con.setRequestProperty("Accept", "application/json");

                    // Only the end-date and status calls send the bearer token; the token call
                    // passes null and sends no header.
                    if (type==1 || type==2) {
                        con.setRequestProperty("Authorization", bearerStr);
                    }

                    con.setDoOutput(true);
                    con.setDoInput(true);
                    Log.i("JSON", endPoint);
                    // The JSON body is written before getResponseCode, because writing is what
                    // makes the POST carry a body; type 3 skips it.
                    if(type !=3){
                        DataOutputStream os = new DataOutputStream(con.getOutputStream());
                        os.write(json.toString().getBytes("UTF-8"));
                        os.flush();
                        os.close();
                    }



                    int responseCode = con.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(con.getInputStream()));
                        StringBuffer sb = new StringBuffer("");
                        String line;

                        // readLine drops line breaks, so a multi-line body is joined into one
                        // string.
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();

                        if (type == 0) respstr[0] = sb.toString();
                        else if (type == 1) {
                            String user_end_date = sb.toString();


                            String userEndDate = null;
                            try {
                                // A body that is not a JSON object with a "user_end_date" string
                                // leaves userEndDate null, and that null is what gets returned.
                                userEndDate = new JSONObject(user_end_date).getString( "user_end_date");

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            respstr[0] = userEndDate;
                        }
                        else if (type == 2) {
                            respstr[0] = sb.toString();
                        }
                    } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        if (type == 2) {
                            respstr[0] = "Hata";
                        }

                    }

                    // This second getResponseCode call returns the status the connection has
                    // already read.
                    Log.i("STATUS", String.valueOf(con.getResponseCode()));
                    Log.i("MSG", con.getResponseMessage());
                    con.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        thread.start();

        try {
            // This blocks the calling thread, here the click handler on the main thread, for up to
            // the two timeouts; if it is interrupted, respstr may still be null.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return respstr[0];

    }

    /**
     * Ends the activity directly and does not return to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The order matters: the content view comes before ButterKnife.bind and findViewById,
     * PreferencesManager is initialised before any getObject, and the repository is created before
     * loadServerList reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        ButterKnife.bind(this);
        new PreferencesManager(this).setPrefsName("BeniHatirla").initialize();
        listView = findViewById(R.id.LstIps);
        statusText = findViewById(R.id.tv1);
        loginResultText = findViewById(R.id.tv2);
        serverRepository = new ServerConfigLoader(this);
        loadServerList();
        // Captured as final so the connect handler can send it as the device id in the
        // CheckMachine body.
        final String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);


        // The fields are filled only when a SavedCredentials object is stored under "BeniHatirla"
        // and its remember flag is true; each getObject call reads the store again.
        if(PreferencesManager.getObject("BeniHatirla", SavedCredentials.class)!=null &&
                PreferencesManager.getObject("BeniHatirla", SavedCredentials.class).remember){
            checkBoxHatirla.setChecked(true);
            password.setText(PreferencesManager.getObject("BeniHatirla", SavedCredentials.class).password);
            username.setText(PreferencesManager.getObject("BeniHatirla", SavedCredentials.class).username);
        }

        if(PreferencesManager.getObject("BaglantiKesme", ConnectionKillSetting.class)!=null &&
             PreferencesManager.getObject("BaglantiKesme", ConnectionKillSetting.class).enabled){
            checkboxBaglantiKesme.setChecked(true);
        }

        // Runs the whole login sequence on the main thread, and each step must succeed before the
        // next one starts.
        BtnBaglan.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public void onClick(View v) {


                // The guards run in order: network, a selected row (-1 means none) and non-blank
                // fields; each one shows a toast and stops.
                if (!isNetworkConnected()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.checkInternet), Toast.LENGTH_LONG).show();
                    return;
                }
                if (serverAdapter.getSelectedPosition() == -1) {
                    Toast.makeText(getBaseContext(), getString(R.string.chooseServer), Toast.LENGTH_LONG).show();
                    return;
                }
                if (username.getText().toString().trim().equals("") || password.getText().toString().trim().equals("")) {
                    Toast.makeText(getBaseContext(), getString(R.string.fillArea), Toast.LENGTH_LONG).show();
                    return;
                }

                // Credentials are stored only while the box is ticked; unticking removes the key,
                // so onCreate and onPostResume stop filling the fields.
                if(checkBoxHatirla.isChecked())
                    PreferencesManager.putObject("BeniHatirla", new SavedCredentials(checkBoxHatirla.isChecked(),password.getText().toString(),username.getText().toString()));
                else
                    PreferencesManager.remove("BeniHatirla");


                // The flag is stored as true or its key is removed; onCreate and onPostResume tick
                // the checkbox only when the stored flag is true.
                if(checkboxBaglantiKesme.isChecked()){
                    PreferencesManager.putObject("BaglantiKesme", new ConnectionKillSetting(true));
                }else{
                    PreferencesManager.remove("BaglantiKesme");
                }

                JSONObject livenessObject = new JSONObject();

                try {
                    livenessObject.put("username", username.getText().toString());
                    livenessObject.put("password", password.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Step one: a type 0 call returns the raw JSON body, and its "token" field becomes
                // the bearer token for every later call.
                String token = sendApiRequest(livenessObject,0,null,"token");
                Log.d("bearerStr : ", "onCreate: bearerStr");
                // A null result means the call failed or returned a status other than 200, which
                // leads to the toast at the end; a body without a "token" field leaves
                // bearer_token null, and the click then does nothing.
                if (token != null) {
                    String bearer_token = null;
                    try {
                        bearer_token = new JSONObject(token).getString("token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (bearer_token != null) {

                        JSONObject jsonStr = new JSONObject();

                        try {
                            jsonStr.put("Email", username.getText().toString());
                            jsonStr.put("Password", password.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Fetches the user's end date
                        String response = sendApiRequest(jsonStr,1,bearer_token,"mobile/LoginAction");


                        loginResultText.setText(response);
                        // Keeps the first ten characters, the length of a yyyy-MM-dd prefix, so
                        // any time part after the date is dropped before parsing.
                        String userEndDate = response.substring(0, 10);


                        final Date[] startDate = new Date[1];
                        String serverDateTime = null;
                        try {
                            // get() blocks until doInBackground finishes and returns its string,
                            // so serverDateTime comes from here; the callback runs only when
                            // onPostExecute is later posted to the main thread.
                            serverDateTime = new DateFetchTask(new DateCallback() {
                                @Override
                                public void onDateParsed(String dateStr) {
                                    try {
                                        startDate[0] = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).execute("https://northwind.example/api/mobile/NtpDateTime/", bearer_token).get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }

                        // Step four sends the user's e-mail, the device's ANDROID_ID and the fixed
                        // OsType "2" to the machine check.
                        JSONObject checkMachine = new JSONObject();
                        try {
                            checkMachine.put("UserMail", username.getText().toString());
                            checkMachine.put("UserMobile_Udid", android_id);
                            checkMachine.put("OsType", "2");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Type 2 gives the raw body on 200, "Hata" on 400 and null otherwise.
                        String statusResp = sendApiRequest(checkMachine,2,bearer_token,"mobile/CheckMachine/");
                        System.out.println("CheckMachine : "+statusResp);
                        if (statusResp == "Hata") {
                            Toast.makeText(getBaseContext(), "This device has been used before. Please purchase Northwind Secure..", Toast.LENGTH_LONG).show();
                            return;
                        }

                        Date serverDateTime2 = null;
                        Date userEndDate2 = null;

                        try {
                            // A date that cannot be parsed leaves its Date null.
                            serverDateTime2 = new SimpleDateFormat("yyyy-MM-dd").parse(serverDateTime);
                            System.out.println(serverDateTime);
                            userEndDate2 = new SimpleDateFormat("yyyy-MM-dd").parse(userEndDate);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Access needs the server date to be strictly before the end date; an
                        // equal day goes to the expiry branch.
                        if (serverDateTime2.before(userEndDate2)) {

                            String curUsername = username.getText().toString();
                            String curPassword = password.getText().toString();

                            if (serverAdapter.getSelectedPosition() == -1) return;

                            // The selection is read again here, because the adapter may have been
                            // replaced by a protocol switch.
                            selectedServer = serverAdapter.getServer(serverAdapter.getSelectedPosition());

                            if (selectedServer == null) return;

                            // TvBilgi is hidden on the normal path and shown only when a field
                            // turns out empty at this point.
                            if (username.getText().toString().length() > 0 && password.getText().toString().length() > 0) {
                                if (!isNetworkAvailable(getBaseContext())) {
                                    Toast.makeText(getBaseContext(), getString(R.string.checkInternet), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                TvBilgi.setVisibility(View.GONE);
                                // Starts the download asynchronously; the flow goes on in
                                // ConfigDownloadTask.onPostExecute, which reads selectedServer as
                                // set above.
                                new ConfigDownloadTask().execute(selectedServer.getConfigFileName());
                            } else {
                                TvBilgi.setVisibility(View.VISIBLE);

                            }
                        } else {
                            // An expired account goes to SplashScreen, and the flags clear the
                            // task so this screen is not left behind it.
                            Toast.makeText(getBaseContext(), getString(R.string.lastDate), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(ServerListActivity.this, SplashScreen.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(intent);
                        }
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Check your username ane password!", Toast.LENGTH_LONG).show();
                }


            }
        });

        // Opens the account-creation page with any app that can view a browsable URL.
        BtnKayit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("https://northwind.example/Account/Create"));
                startActivity(intent);

            }
        });
        // RbUdp is unchecked by hand, and the list and adapter are rebuilt, so any earlier row
        // selection is lost.
        RbTcp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbUdp.setChecked(false);
                servers = serverRepository.getServersByProtocol("1");
                Collections.sort(servers, new ServerNameComparator());
                serverAdapter = new ServerListAdapter(ServerListActivity.this, servers);
                listView.setAdapter(serverAdapter);

            }
        });
        // Mirror of the TCP handler, using protocol "0"; it unchecks RbTcp by hand.
        RbUdp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RbTcp.setChecked(false);
                servers = serverRepository.getServersByProtocol("0");
                Collections.sort(servers, new ServerNameComparator());
                serverAdapter = new ServerListAdapter(ServerListActivity.this, servers);
                listView.setAdapter(serverAdapter);

            }
        });
    }

    /**
     * Repeats the restore from onCreate each time the screen resumes, so stored credentials
     * overwrite anything typed before the activity was paused.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if(PreferencesManager.getObject("BeniHatirla", SavedCredentials.class)!=null
                && PreferencesManager.getObject("BeniHatirla", SavedCredentials.class).remember){
            checkBoxHatirla.setChecked(true);
            password.setText(PreferencesManager.getObject("BeniHatirla", SavedCredentials.class).password);
            username.setText(PreferencesManager.getObject("BeniHatirla", SavedCredentials.class).username);
        }

        if(PreferencesManager.getObject("BaglantiKesme", ConnectionKillSetting.class)!=null &&
                PreferencesManager.getObject("BaglantiKesme", ConnectionKillSetting.class).enabled){
            checkboxBaglantiKesme.setChecked(true);
        }

    }

    /**
     * Only calls super and adds no behaviour.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * The download runs off the main thread, and the result is turned into the Server's config and
     * the next screen on the main thread.
     */
    class ConfigDownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            // Stays empty if the request fails or the status is not 200, and that empty string is
            // what gets returned.
            String configString = "";
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://www.northwind.example/conf/" + urls[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Adds a newline after every line, so the text keeps its line layout when
                        // it is placed inside the ca block.
                        configString += line + "\n";
                    }
                    in.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, releasing the connection.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return configString;
        }

        /**
         * Protocol 1 gives "proto tcp" with port 443; anything else gives udp with 1194, so a
         * server at protocol 0 gets "remote <ip> 1194".
         */
        @Override
        protected void onPostExecute(String result) {
            int port = 443;
            String proto = "tcp";
            if (ServerListActivity.this.selectedServer.getProtocol() == 1) {
                port = 443;
                proto = "tcp";
            } else {
                port = 1194;
                proto = "udp";
            }

            String config = "client\ndev tun\n" + " \n" +
                    "proto " + proto + "\n" +
                    "remote " + ServerListActivity.this.selectedServer.getIpAddress() + " " + port + "\n" + " \n" +
                    "nobind\n" +
                    "auth-user-pass\n" +
                    "reneg-sec 432000\n" +
                    "resolv-retry infinite\n" + " \n" +
                    "\n" +
                    "comp-lzo\n" +
                    "verb 1\n" +
                    "\n" +
                    "<ca>\n";
            // The downloaded text goes between the ca tags; an empty download leaves the block
            // empty.
            config += result + "\n</ca>";
            String base64Config = "";
            try {
                // Base64.DEFAULT breaks the output into lines; the encoded text is stored on the
                // Server passed on to ServerActivity.
                base64Config = Base64.encodeToString(config.getBytes("UTF-8"), Base64.DEFAULT);
                ServerListActivity.this.selectedServer.setConfig(base64Config);

                Intent intent = new Intent(ServerListActivity.this, ServerActivity.class);
                intent.putExtra(Server.class.getCanonicalName(), ServerListActivity.this.selectedServer);
                intent.putExtra("username", username.getText().toString());
                // The password extra is the MD5 hex of the typed password, not the typed text.
                intent.putExtra("password", md5Hex(password.getText().toString()));
                // These flags clear the task, so Back from the next screen does not return to this
                // list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Receives the date string, or null or an empty string, in onPostExecute on the main thread.
     */
    public interface DateCallback {
        void onDateParsed(String dateStr);
    }

    /**
     * params[0] is the URL and params[1] the bearer token; the result is the "serverDateTime"
     * field on 200, null on another status or bad JSON, and an empty string on an I/O error.
     */
    public class DateFetchTask extends AsyncTask<String, Integer, String> {

        private DateCallback callback;

        public DateFetchTask(DateCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Bearer " + params[1]);
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.connect();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                        response.append("\n");
                    }
                    in.close();
                    urlConnection.disconnect();

                    String serverDateTime = null;
                    try {
                        serverDateTime = new JSONObject(response.toString()).getString("serverDateTime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return serverDateTime;
                } else {
                    return null;
                }
            } catch (IOException e) {
                return "";
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Forwards any result, null or empty included, to the callback without checking it.
         */
        @Override
        protected void onPostExecute(String dateStr) {
            callback.onDateParsed(dateStr);
        }
    }

}
