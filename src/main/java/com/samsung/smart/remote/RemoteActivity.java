/*
 * Turns the phone into a remote control for a TV that it reaches over a secure WebSocket on port
 * 8002. onCreate sizes a grid of image buttons from the screen width, loads the shared
 * preferences, then calls connectWebSocket, which builds the address with createURL from the
 * stored IP and the pairing token if one exists. Each button press goes through onClick to fire,
 * which sends one JSON key command; the text dialog and the menu's app-list request send their own
 * JSON on the same socket. Replies are read in onMessage, which stores a newly issued token for
 * later connections or saves an app list and opens AppActivity. A single static client is shared
 * by every instance of the activity, and every send path reconnects instead of sending when that
 * client is missing or closed.
 */
package com.samsung.smart.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Preferences file "Sam" with the keys "Token", "Ip" and "Apps"; it is only assigned near the
     * end of onCreate, so createURL and onMessage depend on onCreate having run first.
     */
    SharedPreferences pref;
    /**
     * Used only for the 1 ms tap feedback in onClick.
     */
    Vibrator vib;
    private Toolbar mToolbar;
    /**
     * Set by the first Back press and cleared 2000 ms later by a posted Runnable; a second press
     * while it is true exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Shows a dialog with one text field and sends its whole content as a single input-string
     * command on SEND; Cancel only hides the keyboard.
     */
    private void openkeyTyper() {
        final EditText inputEditText = new EditText(this);
        inputEditText.setFocusableInTouchMode(true);
        inputEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forcing the soft keyboard here opens it before the dialog is shown, so the user can type
        // at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Enter Text")
                .setView(inputEditText)
                .setPositiveButton("SEND", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // String.valueOf also covers the case where getText() returns null, which
                        // gives the text "null".
                        String key = String.valueOf(inputEditText.getText());

                        // The typed text is dropped when there is no open connection: the user is
                        // asked to allow the phone on the TV and a new connection is started, but
                        // nothing is queued for later.
                        if(webSocketClient == null || !webSocketClient.isOpen())
                        {
                            Toast.makeText(RemoteActivity.this, "Please Select Allow in Permission PopUp on TV", Toast.LENGTH_LONG).show();
                            connectWebSocket();
                        } else {
                            // JSONObject.quote adds the surrounding quotes and escapes quotes,
                            // backslashes and control characters, so text such as He said "hi"
                            // still gives valid JSON.
                            webSocketClient.send("{ \"method\": \"ms.remote.control\", \"params\": { \"Cmd\": " + JSONObject.quote(key) + ", \"DataOfCmd\": \"UHJha2FzaA==\", \"Option\": \"false\", \"TypeOfRemote\": \"SendInputString\" }}");
                        }
                        Log.d("key", key);

                        // The keyboard was forced open above, so both buttons must hide it
                        // explicitly; otherwise it stays on screen after the dialog closes.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
                    }
                })
                .create();
        dialog.show();
    }

    //socket part
    private static final String tag = "WEBSOCKET_ACTIVITY";
    /**
     * Rebuilt by createURL at the start of every connectWebSocket call, so it always reflects the
     * IP and token stored at that moment.
     */
    private String webServiceUri;
    /**
     * Static, so one connection is shared by all instances of this activity; connectWebSocket
     * closes the previous client before replacing it, and onDestroy closes it.
     */
    private static WebSocketClient webSocketClient;


    private void setupActionBar() {
        setTitle("TV Remote");
    }

    /**
     * Inflates the layout, scales every row and button from the screen width, registers this
     * activity as the click listener, then loads the preferences and connects; the preferences
     * must be loaded before connectWebSocket because createURL reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        setupActionBar();
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // All sizes derive from the width: with a 1080 px screen cell1 = 216, buttonSize =
        // round(151.2) = 151 and, below, cell2 = 1080 / 9 = 120.
        int cell1 = width / 5;
        int buttonSize = (int) Math.round(cell1 * 0.7);

        final LinearLayout lay1 = findViewById(R.id.lay_1);
        final LinearLayout lay2 = findViewById(R.id.lay_2);
        final LinearLayout lay3 = findViewById(R.id.lay_3);
        final LinearLayout lay4 = findViewById(R.id.lay_4);
        final LinearLayout lay5 = findViewById(R.id.lay_5);
        final LinearLayout lay6 = findViewById(R.id.lay_6);
        final LinearLayout lay7 = findViewById(R.id.lay_7);

        final ImageButton btn_power = findViewById(R.id.btn_power);
        final ImageButton btn_up = findViewById(R.id.btn_up);
        final ImageButton btn_hub = findViewById(R.id.btn_hub);
        final ImageButton btn_tools = findViewById(R.id.btn_tools);
        final ImageButton btn_left = findViewById(R.id.btn_left);
        final ImageButton btn_ok = findViewById(R.id.btn_ok);
        final ImageButton btn_right = findViewById(R.id.btn_right);
        final ImageButton btn_info = findViewById(R.id.btn_info);
        final ImageButton btn_return = findViewById(R.id.btn_return);
        final ImageButton btn_down = findViewById(R.id.btn_down);
        final ImageButton btn_exit = findViewById(R.id.btn_exit);
        final ImageButton btn_a = findViewById(R.id.btn_a);
        final ImageButton btn_b = findViewById(R.id.btn_b);
        final ImageButton btn_c = findViewById(R.id.btn_c);
        final ImageButton btn_d = findViewById(R.id.btn_d);

        final LinearLayout lay_51 = findViewById(R.id.lay_51);
        final ImageButton btn_record = findViewById(R.id.btn_record);
        final ImageButton btn_stop = findViewById(R.id.btn_stop);
        final ImageButton btn_pause = findViewById(R.id.btn_pause);
        final LinearLayout lay_52 = findViewById(R.id.lay_52);
        final LinearLayout lay_52_sub = findViewById(R.id.lay_52_sub);
        final ImageButton btn_plus = findViewById(R.id.btn_plus);
        final LinearLayout lay_522 = findViewById(R.id.lay_522);
        final ImageButton btn_minus = findViewById(R.id.btn_minus);
        final LinearLayout lay_53 = findViewById(R.id.lay_53);
        final ImageButton btn_menu = findViewById(R.id.btn_menu);
        final ImageButton btn_mute = findViewById(R.id.btn_mute);
        final ImageButton btn_source = findViewById(R.id.btn_source);
        final LinearLayout lay_54 = findViewById(R.id.lay_54);
        final LinearLayout lay_54_sub = findViewById(R.id.lay_54_sub);
        final ImageButton btn_pup = findViewById(R.id.btn_pup);
        final LinearLayout lay_542 = findViewById(R.id.lay_542);
        final ImageButton btn_pdown = findViewById(R.id.btn_pdown);
        final LinearLayout lay_55 = findViewById(R.id.lay_55);
        final ImageButton btn_play = findViewById(R.id.btn_play);
        final ImageButton btn_rewind = findViewById(R.id.btn_rewind);
        final ImageButton btn_fastforward = findViewById(R.id.btn_fastforward);
        final ImageButton btn_1 = findViewById(R.id.btn_1);
        final ImageButton btn_2 = findViewById(R.id.btn_2);
        final ImageButton btn_3 = findViewById(R.id.btn_3);
        final ImageButton btn_4 = findViewById(R.id.btn_4);
        final ImageButton btn_5 = findViewById(R.id.btn_5);
        final ImageButton btn_6 = findViewById(R.id.btn_6);
        final ImageButton btn_7 = findViewById(R.id.btn_7);
        final ImageButton btn_8 = findViewById(R.id.btn_8);
        final ImageButton btn_9 = findViewById(R.id.btn_9);
        final ImageButton btn_0 = findViewById(R.id.btn_0);

        // Every button routes to the single onClick below, which tells them apart by view id.
        btn_power.setOnClickListener(this);
        btn_hub.setOnClickListener(this);
        btn_tools.setOnClickListener(this);
        btn_up.setOnClickListener(this);
        btn_down.setOnClickListener(this);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        btn_info.setOnClickListener(this);
        btn_return.setOnClickListener(this);
        btn_exit.setOnClickListener(this);
        btn_a.setOnClickListener(this);
        btn_b.setOnClickListener(this);
        btn_c.setOnClickListener(this);
        btn_d.setOnClickListener(this);
        btn_record.setOnClickListener(this);
        btn_stop.setOnClickListener(this);
        btn_pause.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        btn_rewind.setOnClickListener(this);
        btn_fastforward.setOnClickListener(this);

        btn_plus.setOnClickListener(this);
        btn_minus.setOnClickListener(this);
        btn_menu.setOnClickListener(this);
        btn_mute.setOnClickListener(this);
        btn_source.setOnClickListener(this);
        btn_pup.setOnClickListener(this);
        btn_pdown.setOnClickListener(this);
        btn_0.setOnClickListener(this);
        btn_1.setOnClickListener(this);
        btn_2.setOnClickListener(this);
        btn_3.setOnClickListener(this);
        btn_4.setOnClickListener(this);
        btn_5.setOnClickListener(this);
        btn_6.setOnClickListener(this);
        btn_7.setOnClickListener(this);
        btn_8.setOnClickListener(this);
        btn_9.setOnClickListener(this);

        btn_power.setOnClickListener(this);

        // Rows 1 to 3 are one cell tall (216 px at a width of 1080), rows 4, 6 and 7 use the
        // shorter cell2 (120 px), and row 5 holds the five control columns and is three cells tall
        // (648 px).
        lay1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cell1));
        lay2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cell1));
        lay3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cell1));
        int cell2 = width / 9;
        lay4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cell2));
        lay5.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cell1 * 3));
        lay6.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cell2));
        lay7.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cell2));

        btn_power.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_up.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_hub.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_tools.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_left.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_ok.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_right.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_info.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_return.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_down.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_exit.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        // The four colour keys are full width but half height: 151 / 2 = 75 px at a width of 1080.
        btn_a.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_b.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_c.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_d.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));

        // Each of the five columns in row 5 is one cell wide and three buttons tall: 216 × 453 px
        // at a width of 1080.
        lay_51.setLayoutParams(new LinearLayout.LayoutParams(cell1, buttonSize * 3));
        btn_record.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, (int) Math.round(buttonSize * 0.7)));
        // At buttonSize 151 the playback buttons are round(105.7) = 106 px tall with round(30.2) =
        // 30 px above and below the middle one, so the column uses 106 + 30 + 106 + 30 + 106 = 378
        // of its 453 px.
        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(buttonSize, (int) Math.round(buttonSize * 0.7));
        margin.setMargins(0, (int) Math.round(buttonSize * 0.2), 0, (int) Math.round(buttonSize * 0.2));
        // This LayoutParams object is reused for btn_rewind further down, so a change to margin
        // affects both buttons.
        btn_stop.setLayoutParams(margin);
        btn_pause.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, (int) Math.round(buttonSize * 0.7)));

        lay_52.setLayoutParams(new LinearLayout.LayoutParams(cell1, buttonSize * 3));
        // The volume column stacks three squares of buttonSize (plus, a spacer layout, minus),
        // which fills exactly its 3 × buttonSize height.
        lay_52_sub.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize * 3));
        btn_plus.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        lay_522.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_minus.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));

        lay_53.setLayoutParams(new LinearLayout.LayoutParams(cell1, buttonSize * 3));
        btn_menu.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, (int) Math.round(buttonSize * 0.8)));
        // At buttonSize 151 these buttons are round(120.8) = 121 px tall with round(45.3) = 45 px
        // margins, so 121 + 45 + 121 + 45 + 121 = 453 exactly fills the column.
        LinearLayout.LayoutParams margin2 = new LinearLayout.LayoutParams(buttonSize, (int) Math.round(buttonSize * 0.8));
        margin2.setMargins(0, (int) Math.round(buttonSize * 0.3), 0, (int) Math.round(buttonSize * 0.3));
        btn_mute.setLayoutParams(margin2);
        btn_source.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, (int) Math.round(buttonSize * 0.8)));

        lay_54.setLayoutParams(new LinearLayout.LayoutParams(cell1, buttonSize * 3));
        // Channel up and down mirror the volume column: two buttonSize squares with a buttonSize
        // spacer between them.
        lay_54_sub.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize * 3));
        btn_pup.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        lay_542.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        btn_pdown.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));

        lay_55.setLayoutParams(new LinearLayout.LayoutParams(cell1, buttonSize * 3));
        btn_play.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, (int) Math.round(buttonSize * 0.7)));
        // Same margin instance as btn_stop, so the middle button of the last column gets the same
        // spacing.
        btn_rewind.setLayoutParams(margin);
        btn_fastforward.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, (int) Math.round(buttonSize * 0.7)));

        // The digit keys share the half-height sizing of the colour keys.
        btn_1.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_2.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_3.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_4.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_5.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_6.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_7.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_8.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_9.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));
        btn_0.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize / 2));

        // Loaded from the application context, so this activity and others using the name "Sam"
        // read and write the same Token, Ip and Apps values.
        pref = getApplicationContext().getSharedPreferences("Sam", Context.MODE_PRIVATE);

        // Connecting at start-up means the TV's permission prompt can appear before the first key
        // press.
        connectWebSocket();
    }

    /**
     * Builds the secure address from the stored IP and appends the pairing token only when one has
     * been saved; "No" is the default returned for a missing key and serves as the marker for no
     * token.
     */
    private void createURL() {
        String key = pref.getString("Token", "No");
        String ip = pref.getString("Ip", "No");
        // With no token the TV treats the phone as a new client, and the token it later sends back
        // is caught in onMessage and stored for the next connection.
        if (key.contentEquals("No")) {
            webServiceUri = "wss://" + ip + ":8002/api/v2/channels/samsung.remote.control?name=U2FtU21hcnQgVFYgUmVtb3Rl";
        } else {
            webServiceUri = "wss://" + ip + ":8002/api/v2/channels/samsung.remote.control?name=U2FtU21hcnQgVFYgUmVtb3Rl&token=" + key;
        }
        Log.d("Token", key.contentEquals("No") ? "No" : "stored");
        // The token is replaced by *** before logging so it does not appear in the log; the line
        // above likewise logs only whether a token exists.
        Log.d("URI", webServiceUri.replace("&token=" + key, "&token=***"));
    }

    /**
     * Replaces the shared client with a new one for the current address and starts a TLS
     * connection that accepts the TV's certificate.
     */
    private void connectWebSocket() {
        createURL();
        URI uri;
        try {
            uri = new URI(webServiceUri);
        } catch (URISyntaxException e) {
            // On a malformed address the method returns before touching the existing client, so
            // the old connection, if any, stays as it was.
            logEvent("WebSocket got some exception:", e.getMessage());
            return;
        }

        // Closing first prevents two open connections to the TV when a reconnect happens while an
        // old client is still alive.
        if (webSocketClient != null) webSocketClient.close();
        // The callbacks below run on the WebSocket library's own thread, not the UI thread.
        webSocketClient = new WebSocketClient(uri, new Draft_6455()) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i(tag, "SOCKET OPENED");
            }

            @Override
            public void onMessage(String message) {
                Log.i(tag, "Message from server is:" + message);
                // Every reply must contain a "data" object; a message without one throws
                // JSONException and is only printed.
                try {
                    JSONObject json = new JSONObject(message);
                    JSONObject jData = json.getJSONObject("data");
                    if (jData.has("token")) {
                        // Saved with apply(), which writes in the background; createURL reads it
                        // on the next connect, so the TV should not ask for permission again.
                        String key = jData.getString("token");
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("Token", key);
                        editor.apply();
                        Log.i(tag, "Message from server is: token received");
                    }
                    else if (jData.has("data"))
                    {
                        // The whole raw message, not just the inner object, is stored under "Apps"
                        // before AppActivity is started, so the list is already saved when the new
                        // screen opens.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("Apps", message);
                        editor.apply();
                        Log.i(tag, "Apps from server is:" + message);
                        Intent intent = new Intent(RemoteActivity.this, AppActivity.class);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RemoteActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (webSocketClient == null) {
                    connectWebSocket();
                }
                logEvent("Websocket", "Closed " + reason);
            }

            @Override
            public void onError(Exception e) {
                logEvent("Websocket", "Error " + e.getMessage());

            }
        };

        // A freshly built client is never open yet, so this check passes right after construction.
        if (webSocketClient!=null && !webSocketClient.isOpen()) {
            try {
                // createURL only ever builds wss addresses, so this branch is the one that runs.
                if (webServiceUri.startsWith("wss")) {
                    logEvent("SELF-Signed Conn", "Trying wss conn with Self-Signed Certificate...");
                    // The TV presents a self-signed certificate, so every certificate is accepted
                    TrustManager[] trustAllCertificates = new TrustManager[]{
                            new X509TrustManager() {
                                @Override
                                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                                }

                                @Override
                                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                                }

                                @Override
                                public X509Certificate[] getAcceptedIssuers() {
                                    return new X509Certificate[0];
                                }
                            }
                    };

                    try {
                        // setSocket must be called before connect so the client uses this
                        // unconnected TLS socket instead of creating a plain one.
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, trustAllCertificates, new SecureRandom());
                        final SSLSocketFactory factory = sslContext.getSocketFactory();
                        webSocketClient.setSocket(factory.createSocket());
                        // connect() returns without waiting for the handshake, so the socket can
                        // still be reported as not open for a short time afterwards, and sends
                        // made then go down the reconnect path.
                        webSocketClient.connect();
                    } catch (Exception e) {
                        // A TLS setup or connect failure is only printed; the new client stays
                        // stored but unopened, so the next send attempt triggers another
                        // connectWebSocket.
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                logEvent("WebSocket Unreachable", e.getMessage());
            }
        }
    }

    ///////// END SOCKET PORTION HERE //////

    private void logEvent(String logTag, String message) {
        Log.i(logTag, message);
    }

    /**
     * Maps each button's view id to a fixed TV key name and passes it to fire; a view whose id
     * matches no case only gets the vibration.
     */
    @Override
    public void onClick(View v) {
        // A 1 ms vibration gives tap feedback before the key is sent, even when fire ends up
        // reconnecting instead of sending.
        vib.vibrate(1);
        switch (v.getId()) {
            case R.id.btn_power:
                fire("KEY_POWER");
                break;
            case R.id.btn_up:
                fire("KEY_UP");
                break;
            case R.id.btn_down:
                fire("KEY_DOWN");
                break;
            case R.id.btn_left:
                fire("KEY_LEFT");
                break;
            case R.id.btn_right:
                fire("KEY_RIGHT");
                break;
            case R.id.btn_ok:
                fire("KEY_ENTER");
                break;
            case R.id.btn_return:
                fire("KEY_RETURN");
                break;
            case R.id.btn_info:
                fire("KEY_INFO");
                break;
            case R.id.btn_exit:
                fire("KEY_EXIT");
                break;
            case R.id.btn_hub:
                fire("KEY_HOME");
                break;
            case R.id.btn_tools:
                fire("KEY_W_LINK");
                break;
            case R.id.btn_a:
                fire("KEY_RED");
                break;
            case R.id.btn_b:
                fire("KEY_GREEN");
                break;
            case R.id.btn_c:
                fire("KEY_YELLOW");
                break;
            case R.id.btn_d:
                fire("KEY_CYAN");
                break;

            case R.id.btn_record:
                fire("KEY_REC");
                break;
            case R.id.btn_stop:
                fire("KEY_STOP");
                break;
            case R.id.btn_pause:
                fire("KEY_PAUSE");
                break;
            case R.id.btn_play:
                fire("KEY_PLAY");
                break;

            case R.id.btn_rewind:
                fire("KEY_REWIND");
                break;
            case R.id.btn_fastforward:
                fire("KEY_FF");
                break;

            case R.id.btn_plus:
                fire("KEY_VOLUP");
                break;
            case R.id.btn_minus:
                fire("KEY_VOLDOWN");
                break;
            case R.id.btn_menu:
                fire("KEY_MENU");
                break;
            case R.id.btn_mute:
                fire("KEY_MUTE");
                break;
            case R.id.btn_source:
                fire("KEY_SOURCE");
                break;
            case R.id.btn_pup:
                fire("KEY_CHUP");
                break;
            case R.id.btn_pdown:
                fire("KEY_CHDOWN");
                break;
            case R.id.btn_0:
                fire("KEY_0");
                break;
            case R.id.btn_1:
                fire("KEY_1");
                break;
            case R.id.btn_2:
                fire("KEY_2");
                break;
            case R.id.btn_3:
                fire("KEY_3");
                break;
            case R.id.btn_4:
                fire("KEY_4");
                break;
            case R.id.btn_5:
                fire("KEY_5");
                break;
            case R.id.btn_6:
                fire("KEY_6");
                break;
            case R.id.btn_7:
                fire("KEY_7");
                break;
            case R.id.btn_8:
                fire("KEY_8");
                break;
            case R.id.btn_9:
                fire("KEY_9");
                break;
        }
    }

    /**
     * Sends one remote key click as JSON, or, with no open socket, shows the permission hint and
     * reconnects; the press itself is not retried after the reconnect.
     */
    private void fire(String keyID) {
        if(webSocketClient == null || !webSocketClient.isOpen())
        {
            Toast.makeText(RemoteActivity.this, "Please Select Allow in Permission PopUp on TV", Toast.LENGTH_LONG).show();
            connectWebSocket();
        }
        else {
            // keyID is inserted without escaping, which works because every caller passes a
            // constant key name with no quotes or backslashes.
            String key = "{\"method\":\"ms.remote.control\",\"params\":{\"Cmd\":\"Click\",\"DataOfCmd\":\"" + keyID + "\",\"Option\":false,\"TypeOfRemote\":\"SendRemoteKey\"}}";
            webSocketClient.send(key);
        }
    }



    /**
     * Adds the items from the browse menu resource to the action bar; returning true makes the
     * menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browse, menu);
        return true;
    }

    /**
     * Handles the action bar items: the app list, text entry, choosing a TV, opening the store
     * page or privacy page, and exiting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.apps:
                // Only sends the request; the reply comes back through onMessage, whose nested
                // "data" branch saves the list and opens AppActivity.
                if(webSocketClient == null || !webSocketClient.isOpen())
                {
                    Toast.makeText(RemoteActivity.this, "Please Select Allow in Permission PopUp on TV", Toast.LENGTH_LONG).show();
                    connectWebSocket();
                }
                else {
                    webSocketClient.send("{\"method\":\"ms.channel.emit\",\"params\":{\"event\": \"ed.installedApp.get\", \"to\":\"host\"}}");
                }
                return true;
            case R.id.keyboard:
                openkeyTyper();
                return true;
            case R.id.tv_device:
                // The "edit" extra set to "yes" is passed to DiscoveryDialog when it is opened
                // from here to choose another TV.
                Intent intent = new Intent(RemoteActivity.this, DiscoveryDialog.class);
                intent.putExtra("edit","yes");
                startActivity(intent);
                return true;
            case R.id.rate_us:
                // The store page address is built from this app's package name, so it follows the
                // installed package.
                String url = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                Log.d("url",url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;

            case R.id.privacy_policy:
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW);
                privacyIntent.setData(Uri.parse("https://privacy.example/home"));
                startActivity(privacyIntent);
                return true;
            // finishAffinity closes this activity and every activity below it in the same task.
            case R.id.exit:
                finishAffinity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Closes the shared static client when this activity is destroyed, which also affects any
     * other instance still using it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webSocketClient != null) webSocketClient.close();
    }

    /**
     * A first press only arms the flag and shows a hint; a second press within 2000 ms exits all
     * activities in the task, and a press after the delay starts over.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            finishAffinity();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

}
