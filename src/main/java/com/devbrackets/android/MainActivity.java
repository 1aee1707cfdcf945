/*
 * Logs a user in against a web portal and hands a channel list to the channels screen. The login
 * button, or credentials saved from an earlier run, build three query URLs from the user name,
 * password and the device MAC address that onCreate resolves. checkMAC validates them, then
 * checkTimeStamp compares the server timestamp with the saved one, and either the cached list is
 * reused or getChannelsData downloads a new list that MyBGTask decrypts and caches. The URL
 * fields, credentials, MAC and newTimeStamp are shared state, so the URLs must be built before
 * checkMAC runs. Every failure path ends in showLoginForm.
 */
package com.devbrackets.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.EazyTv2.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity {
    private static String TAG = "MyApp_MAIN";
    EditText etUserName, etPass;
    Button btnLogin;
    String userName, userPass;
    /**
     * MAC stays null when the active network is neither Wi-Fi nor Ethernet, and the URLs then
     * carry the text "null".
     */
    String MAC, android_id;
    private String VALIDATION_URL;
    private String TIMESTAMP_URL;
    private String CHANNELS_URL;
    /**
     * Set from the timestamp response and saved with the freshly decrypted list in MyBGTask, so a
     * later run can tell whether the list has changed.
     */
    private String newTimeStamp;
    SharedPreferences sp;
    SharedPreferences.Editor spEdit;
    RequestQueue queue;
    LinearLayout layoutLogin;
    ProgressBar progressBar;

    /**
     * Preference keys for the cached timestamp and channel list; the only writes to them are in
     * MyBGTask, where the two are written together.
     */
    String TS_SP = "TIMESTAMP";
    String LIST_SP = "CHANNELS_LIST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title must be removed before setContentView, because a window feature cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // One private preferences file holds both the saved credentials and the cached list, and
        // this single editor is reused by every later write.
        sp = getSharedPreferences("CHANNELS_APP", MODE_PRIVATE);
        spEdit = sp.edit();
        queue = Volley.newRequestQueue(this);

        layoutLogin = findViewById(R.id.layout_login);
        etUserName = findViewById(R.id.etUserName);
        etPass = findViewById(R.id.etPass);
        progressBar = findViewById(R.id.progress_bar);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userName = etUserName.getText().toString();
                userPass = etPass.getText().toString();
                // Disabling the button stops a second tap from queueing a parallel check;
                // showLoginForm enables it again on failure.
                btnLogin.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                VALIDATION_URL = "http://portal.example/check_login.php?username=" + encode(userName) + "&password=" + encode(userPass) + "&mac=" + MAC;
                CHANNELS_URL = "http://portal.example/txrx1412.php?username=" + encode(userName) + "&password=" + encode(userPass) + "&mac=" + MAC;
                TIMESTAMP_URL = "http://mod.portal.example/checkstmp.php?username=" + encode(userName) + "&password=" + encode(userPass) + "&mac=" + MAC;
                checkMAC();
            }
        });

        // The MAC is resolved during onCreate, so both the click handler and the saved-login path
        // below see it.
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only an available Wi-Fi or Ethernet network yields an address; any other network type
        // leaves MAC null.
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()) {
            if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                MAC = getWifiMacAddr();
            } else if(cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET) {
                MAC = getLANMacAddr();
            }
        }


        // Credentials are stored only after a successful validation, so a saved user name means
        // the form can be hidden and the same check can run at once with the saved password.
        if (sp.getString("USER_NAME", null) != null) {
            layoutLogin.setVisibility(View.INVISIBLE);
            userName = sp.getString("USER_NAME", null);
            userPass = sp.getString("USER_PASS", null);
            progressBar.setVisibility(View.VISIBLE);

            VALIDATION_URL = "http://portal.example/check_login.php?username=" + encode(userName) + "&password=" + encode(userPass) + "&mac=" + MAC;
            CHANNELS_URL = "http://portal.example/txrx1412.php?username=" + encode(userName) + "&password=" + encode(userPass) + "&mac=" + MAC;
            TIMESTAMP_URL = "http://mod.portal.example/checkstmp.php?username=" + encode(userName) + "&password=" + encode(userPass) + "&mac=" + MAC;
            checkMAC();
        }
    }

    // URL-encode a query value; null is kept so concatenation still yields "null"
    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is guaranteed on every Java platform, so this fallback is not reached
            // in practice.
            return value;
        }
    }

    /**
     * Asks the portal whether these credentials and MAC are subscribed. Volley runs the callbacks
     * on the main thread, so they can change views directly.
     */
    public void checkMAC() {
        StringRequest request = new StringRequest(Request.Method.GET, VALIDATION_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any "0" anywhere in the body is read as a refusal. Otherwise the credentials are
                // saved before the list sync starts, so the next launch logs in automatically.
                if (response.contains("0")){
                    showLoginForm();
                    showSubscribeDialog();
                } else {
                    spEdit.putString("USER_NAME", userName);
                    spEdit.putString("USER_PASS", userPass);
                    spEdit.commit();
                    checkTimeStamp();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: " + error);
                Toast.makeText(MainActivity.this, "Error! Try again please.",  Toast.LENGTH_SHORT).show();
                showLoginForm();
            }
        });
        queue.add(request);
    }

    // Decrypt Channels List
    public static String decrypt(String message) {
        // Returns null when MCrypt throws, and MyBGTask treats that null as a failed sync.
        String decryptedString = null;
        MCrypt mCrypt = new MCrypt();
        try {
            decryptedString =  new String(mCrypt.decrypt(message));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedString;
    }

    // Get Timestamp
    public void checkTimeStamp() {
        StringRequest request = new StringRequest(Request.Method.GET, TIMESTAMP_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "Timestamp: " + response);
                // MyBGTask saves this value only after a new list decrypts, so a failed download
                // keeps the old timestamp and forces another download next time.
                newTimeStamp = response;

                String ts = sp.getString(TS_SP, null);
                String list = sp.getString(LIST_SP, null);

                // Same Timestamp
                // Go with saved List
                if(response.equals(ts)) {
                    App myApp = (App) getApplicationContext();
                    myApp.setData(list);
                    playChannel();
                } else {
                    getChannelsData();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Timestamp Error: " + error);
                Toast.makeText(MainActivity.this, "Error! Try again please.",  Toast.LENGTH_SHORT).show();
                showLoginForm();
            }
        });
        // Allows a 30000 ms timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    // Get JSON Channels List
    public void getChannelsData() {
        // GZipRequest delivers the body as a String. Decryption is handed to MyBGTask so it does
        // not block the main thread.
        GZipRequest request = new GZipRequest(Request.Method.GET, CHANNELS_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: Length "+response.length());
                MyBGTask myTask = new MyBGTask();
                myTask.execute(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onErrorResponse: " + error);
                Toast.makeText(MainActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                showLoginForm();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    // Subscribe Alert Dialog
    public void showSubscribeDialog() {
        // The dialog has only a positive button, so dismissing it just leaves the restored login
        // form.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Not Subscribed!");
        alert.setMessage("Please contact your Agent to Subscribe.");
        alert.setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                goToWebview("subscribe.php");
            }
        });
        alert.show();
    }

    // Register User
    public void registerUser(View v) {
        // registerUser and forgotPassword take a View, which matches the signature of a layout
        // onClick handler.
        goToWebview("register.php");
    }

    // Forgot Password
    public void forgotPassword(View v) {
        goToWebview("login_forget.php");
    }

    // General Web View Function
    public void goToWebview(String page) {
        Intent intent = new Intent(this, WebviewActivity.class);
        // Each portal page gets the MAC and the Android ID as query parameters. A null MAC is
        // appended as the text "null".
        intent.putExtra("URL", "http://portal.example/" + page + "?mac=" +MAC +"&androidid="+ android_id);
        startActivity(intent);
    }

    //  get MAC Address for Wifi
    public String getWifiMacAddr() {
        // Before Android 6, WifiInfo still reports the hardware address directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wManager.getConnectionInfo();
            return wInfo.getMacAddress();
        }
        // From Android 6 on, read the address from the wlan0 interface
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the wlan0 interface is read; every other interface is skipped.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two upper-case hex digits and a colon. Formatter treats a
                    // negative byte as unsigned, so -1 gives "FF:".
                    res1.append(String.format("%02X:", b));
                }

                // Removes the trailing colon, so six bytes give 17 characters, for example
                // "AA:BB:CC:DD:EE:FF".
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        // Returned when no wlan0 interface is found or when listing the interfaces throws.
        return "02:00:00:00:00:00";
    }

    //  get MAC Address for LAN
    public String getLANMacAddr() {
        String address = null;
        try {
            // Returns the file text as read, including any line break in it, or null if the file
            // cannot be opened or read.
            address = loadFileAsString("/sys/class/net/eth0/address");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return address;
    }

    // Read a whole file into a string
    public String loadFileAsString(String filePath) throws IOException{
        // Reads in chunks of up to 1024 chars until read returns -1, then joins them into one
        // string.
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead=0;
        while((numRead=reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatch threads when the activity goes away.
        queue.stop();
    }

    // Give the login form back after a failed check or sync
    void showLoginForm() {
        progressBar.setVisibility(View.INVISIBLE);
        btnLogin.setEnabled(true);
        layoutLogin.setVisibility(View.VISIBLE);
    }

    // Play Channel Activity
    public void playChannel() {
        Intent intent = new Intent(this, ChannelsActivity.class);
        startActivity(intent);
        // finish removes this screen from the back stack, so Back from the channels screen does
        // not return to the login form.
        finish();
    }

    // Save Channels List
    // Decrypt Channel List
    // Pass JSON to Channel List

    class MyBGTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Runs off the main thread. If decryption fails it returns null at once, so nothing is
            // cached and the old timestamp stays.
            String decryptedRes = decrypt(strings[0]);
            if (decryptedRes == null) return null;
            Log.e(TAG, "JSON Length: " + decryptedRes.length());
            App myApp = (App) getApplicationContext();
            // The App object holds the list in memory for the channels screen, and the preferences
            // keep it with newTimeStamp for the next launch.
            myApp.setData(decryptedRes);
            spEdit.putString(LIST_SP, decryptedRes);
            spEdit.putString(TS_SP, newTimeStamp);
            spEdit.commit();
            return decryptedRes;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            System.out.println(s);
            // The result counts as a channel list only if it contains "All" or "chname"; anything
            // else brings back the login form with an error toast.
            if (s != null && (s.contains("All") || s.contains("chname"))) {
                playChannel();
            } else {
                Toast.makeText(MainActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                showLoginForm();
            }
        }
    }
}
