/*
 * Runs a chat overlay as a bound service: onCreate inflates a floating panel holding a WebView
 * that loads a local chat page, adds it to the window manager as a system overlay, and builds a
 * separate overlay dialog used for typing. Because the panel is not focusable, tapping its input
 * field opens that dialog, whose Enter handler turns the text into commands or calls into the
 * page's script. System lines are kept in chatHtml and pushed through MainActivity.callJs, while
 * MainActivity's static fields supply the game, tags, channel ids and preferences. Closing stops
 * the service, and onDestroy removes the panel and ends the process.
 */
package com.jl.legeneraldecoc2;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import app.discord.FloatingViewUpdater;
import app.discord.JsBridge;

public class FloatingViewService extends Service {
    /**
     * Returned from onBind; LocalBinder declares no members, so clients that bind get no handle to
     * this service.
     */
    public final IBinder binder = new LocalBinder();
    public WindowManager windowManager;
    public WebView chatView;
    public AutoCompleteTextView chatInput, messageInput;

    public View floatingView;
    public WindowManager.LayoutParams layoutParams;
    public int overlayType, overlayFlags;
    public AlertDialog messageDialog;

    /**
     * Set in onCreate only when the "Trust" preference string is exactly "true"; any other value,
     * or a missing key, leaves it false.
     */
    public boolean trusted = false;
    /**
     * Only appendSystemMessage changes it, always by appending, and the whole string is resent to
     * the page on each call.
     */
    public String chatHtml = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-anchors the chat at its last line for the new configuration, then schedules a
        // FloatingViewUpdater for 3000 ms later on this thread's Handler.
        scrollChatToBottom();
        new android.os.Handler().postDelayed(new FloatingViewUpdater(this), 3000); // Un refresh apres 3s
    }

    public String getAppVersion() {
        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            // Returns the fixed text "version error" when the package lookup fails.
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "version error";
        }
    }

    public void hideKeyboardAndChrome() {
        // Hide keyboard
        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard tied to the panel input's window; the immersive flags below then
        // hide the navigation bar again.
        inputManager.hideSoftInputFromWindow(floatingView.findViewById(R.id.AutoCompleteTextView).getWindowToken(), 0);
        showToast("hide keyboard");
        // Hide nav bar (immersive sticky)
        floatingView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void hideMessageKeyboard() {
        // Hide keyboard
        InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Re-applying the panel's own layout params after hiding the keyboard restores the overlay
        // layout.
        inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        // Set back window flags
        windowManager.updateViewLayout(floatingView, floatingView.getLayoutParams());
    }

    public void showToast(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 5);
        toast.show();
    }

    public void showLongToast(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 5);
        toast.show();
    }

    public void refreshOverlay() {
        // getLayoutParams returns the params object the panel was added with, so edits to it, such
        // as the collapse height, take effect only through this call.
        windowManager.updateViewLayout(floatingView, floatingView.getLayoutParams());
    }

    public void scrollChatToBottom() {
        @SuppressWarnings("deprecation") float contentHeight = chatView.getContentHeight();
        @SuppressWarnings("deprecation") float scale = chatView.getScale();
        // contentHeight is in page units, so it is scaled to pixels and the view height subtracted
        // to get the offset that puts the last line at the bottom: 2000 units at scale 1.5 in an
        // 800 px view scrolls to 2200. A page shorter than the view gives a negative offset.
        float webViewContentHeight = (contentHeight * scale) - chatView.getMeasuredHeight();
        chatView.scrollTo(0, (int) webViewContentHeight);
    }

    public void appendSystemMessage(String message) {
        if (!message.isEmpty()) {
            // Each call adds one red-tagged line and sends the whole accumulated HTML to the
            // page's showSystemMessages; an empty message adds nothing.
            chatHtml += String.format("%s%s%s", "<span style=\"color:red;\">[System]</span>: ", message, "<br>");
            MainActivity.callJs(chatView, "showSystemMessages", chatHtml);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences appInfo = getSharedPreferences("UserInfo", 0);

        LayoutInflater inflater = LayoutInflater.from(this);
        floatingView = inflater.inflate(R.layout.layout_floating_widget, null);
        chatView = floatingView.findViewById(R.id.webView);

        // Affiche le nom du jeu dans le titre
        ((TextView) floatingView.findViewById(R.id.titre)).setText("Le général de " + MainActivity.game.replace("COC", "CoC"));

        // Set the overlay type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later accept only TYPE_APPLICATION_OVERLAY for app overlays; earlier
            // versions use TYPE_PHONE.
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Not focusable, so the panel never takes keys or the keyboard from the app below; typing
        // goes through messageDialog instead, which is why a tap on the panel's input field shows
        // that dialog.
        overlayFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        // Full screen height and content width; with END|TOP gravity, x and y are offsets from the
        // top-right corner, which the move handler relies on.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                overlayType,
                overlayFlags,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.END | Gravity.TOP;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Locks the overlay to landscape when MainActivity.landscapeForced is set, otherwise
        // follows the sensor.
        layoutParams.screenOrientation = MainActivity.landscapeForced ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR;

        floatingView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // All layoutParams setup has to come before this; later changes need updateViewLayout.
        windowManager.addView(floatingView, layoutParams);

        // Build message entry window
        LayoutInflater messageInflater = LayoutInflater.from(this);
        View messageView = messageInflater.inflate(R.layout.activity_write_message, null);
        messageInput = messageView.findViewById(R.id.ac_message);
        AlertDialog.Builder messageBuilder = new AlertDialog.Builder(this, R.style.AppTheme_MaterialDialogTheme);
        messageBuilder.setView(messageView);

        // Set initial settings
        messageInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL)  // backspace (clavier externe)
                {
                    // Backspace on an already empty field closes the dialog.
                    if (messageInput.getText().toString().equals("")) {
                        hideMessageKeyboard();
                        messageDialog.dismiss();
                    }
                }

                // Enter turns the trimmed text into a command, a link or a chat message; whatever
                // happens, the field is then cleared and the dialog closed.
                if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_ENTER) {

                    // Envoyer le message
                    String message = messageInput.getText().toString().trim();
                    // $c in any case becomes the clan profile link for the current game; for "CR"
                    // it stays "$c" and later lands in the unavailable-command toast. With no clan
                    // tag the message becomes null, so nothing is sent.
                    if (message.toLowerCase().equals("$c")) {
                        if (!MainActivity.clanTag.isEmpty()) {
                            // Change la commande en lien d'invitation
                            switch (MainActivity.game) {
                                default:
                                    message = "https://link.clashofclans.com/fr?action=OpenClanProfile&tag=" + MainActivity.clanTag;
                                    break;
                                case "BB":
                                    message = "https://link.boombeach.com/fr?url=boombeach%253A%252F%252FViewTaskforce%253Ftag%253D#" + MainActivity.clanTag;
                                    break;
                                case "CR": // pas de lien pour ce jeu
                                    break;
                            }
                        } else {
                            message = null;
                            showLongToast("Renseigner le tag de votre CLAN avant de lancer le chat, pour pouvoir utiliser $c");
                        }
                    }

                    // Checked only when $c did not already replace or null the message; $j maps to
                    // the player profile link the same way.
                    if (message != null && message.toLowerCase().equals("$j")) {
                        if (!MainActivity.playerTag.isEmpty()) {
                            // Change la commande en lien d'invitation
                            switch (MainActivity.game) {
                                default:
                                    message = "https://link.clashofclans.com/fr?action=OpenPlayerProfile&tag=" + MainActivity.playerTag;
                                    break;
                                case "BB":
                                    message = "https://link.boombeach.com/fr?url=boombeach%253A%252F%252FVisitPlayer%253Ftag%253D#" + MainActivity.playerTag;
                                    break;
                                case "CR": // pas de lien pour ce jeu
                                    break;
                            }
                        } else {
                            showLongToast("Renseigner votre tag de JOUEUR avant de lancer le chat, pour pouvoir utiliser $j");
                            message = null;
                        }
                    }

                    // Tag manquant: rien a envoyer
                    if (message != null) {
                        // Commands match case-insensitively; $exit reuses the close button's
                        // click, so disconnect and stopSelf run exactly as for a tap.
                        if (message.toLowerCase().equals("$exit")) {
                            hideMessageKeyboard();
                            floatingView.findViewById(R.id.imageButtonClose).performClick();
                        } else if (message.toLowerCase().equals("$version")) {
                            message = "Version: " + getAppVersion();
                            appendSystemMessage(message);
                        } else if (message.toLowerCase().equals("$debug on")) {
                            message = "Debug: ON";
                            appendSystemMessage(message);
                        } else if (message.toLowerCase().equals("$debug off")) {
                            message = "Debug: OFF";
                            appendSystemMessage(message);
                        } else {
                            // Any other $ text, including $c or $j left unchanged for "CR", gets a
                            // toast and is not sent; an empty message sends nothing.
                            if (message.startsWith("$"))
                            {
                                showToast("Commande ($...) non disponible pour ce jeu");
                            }
                            else if (!message.isEmpty()) {
                                // Alliance channel when chatToAlliance is on and its id is set,
                                // then the server channel under the same rule, otherwise the
                                // default channel; the send is a script call built from the
                                // channel id and the message.
                                if (MainActivity.chatToAlliance && !MainActivity.chatAllianceChannelId.isEmpty()) {
                                    MainActivity.callJs(chatView, "client.channels.get('" + MainActivity.chatAllianceChannelId + "').send", message);
                                } else if (MainActivity.chatToServer && !MainActivity.chatServerChannelId.isEmpty()) {
                                    MainActivity.callJs(chatView, "client.channels.get('" + MainActivity.chatServerChannelId + "').send", message);
                                } else {
                                    MainActivity.callJs(chatView, "client.channels.get('" + MainActivity.chatDefaultChannelId + "').send", message);
                                }
                            }
                        }
                    }

                    // Clearing the field fires the TextWatcher below, which already hides the
                    // keyboard and dismisses the dialog; the next two calls repeat that.
                    messageInput.setText("");
                    hideMessageKeyboard();
                    messageDialog.dismiss();
                }
                return false;
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that empties the field, whether deleting the last character or the
                // clear after sending, closes the dialog.
                if (messageInput.getText().toString().equals("")) {
                    hideMessageKeyboard();
                    messageDialog.dismiss();
                }
            }
        });

        messageDialog = messageBuilder.create();
        Window dialogWindow = messageDialog.getWindow();
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Place le dialogue en bas a droite
        messageDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.RIGHT;

        WindowManager.LayoutParams wlp = dialogWindow.getAttributes();
        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
        dialogParams.copyFrom(wlp);
        dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A dialog shown from a Service has no activity window to attach to, so like the panel it
        // needs an overlay type to be displayed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialogParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            dialogParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        dialogWindow.setAttributes(dialogParams);

        // Laisse passer les touches hors du dialogue
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        floatingView.findViewById(R.id.imageButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells the page to disconnect before stopSelf leads to onDestroy, which removes
                // the panel and exits the process.
                MainActivity.callJs(chatView, "disconnect");
                FloatingViewService.this.stopSelf();
            }
        });

        chatView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Liens vers les applis de jeu
                if (url.startsWith("clashofclans://action=OpenClanProfile&tag=") || url.startsWith("clashofclans://action=OpenPlayerProfile&tag=")
                        || url.startsWith("boombeach://ViewTaskforce?tag=") || url.startsWith("boombeach://VisitPlayer?tag=")
                        || url.startsWith("clashroyale://join_clan?tag=") || url.startsWith("brawlstars://joinBand?tag=") || url.startsWith("brawlstars://addFriend?tag=") || url.startsWith("brawlstars://joinRoom?tag=")) {
                    // Game deep links open in an external app from this non-activity context, so
                    // NEW_TASK is required; if no app can open the link a toast reports it, and
                    // the WebView stays where it is.
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.addFlags(Intent.FLAG_FROM_BACKGROUND);
                    try {
                        floatingView.getContext().startActivity(in);
                    } catch (final Exception e) {
                        showLongToast("Erreur lors du chargement du profil.");
                    }
                    return true;
                } else if (url.startsWith("https://discord.com/invite/") || url.startsWith("https://www.youtube.com/")
                        || url.startsWith("https://twitter.com/") || url.startsWith("https://www.twitch.tv/")) {
                    // The listed web prefixes open outside the WebView; unlike the branch above,
                    // no exception is caught here.
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.addFlags(Intent.FLAG_FROM_BACKGROUND);
                    startActivity(in);
                    return true;
                } else if (url.startsWith("file:///android_asset/")) {
                    // Local asset pages load inside the WebView itself.
                    view.loadUrl(url);
                    return false;
                }

                // Every other URL is swallowed: returning true without loading keeps the WebView
                // on its current page.
                return true;
            }
        });

        chatView.requestFocusFromTouch();
        chatView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        chatView.setFocusable(true);
        chatView.setFocusableInTouchMode(true);
        chatView.requestFocus(View.FOCUS_DOWN);

        WebSettings webSettings = chatView.getSettings();

        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(false);

        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);

        // Wide viewport was switched on just above; only this later call stays in effect.
        webSettings.setUseWideViewPort(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setRenderPriority(WebSettings.RenderPriority.LOW);
        String fontSize = MainActivity.prefs.getString("font_size", "9");
        // font_size is stored as a string, default "9", and parsed base 10; a non-numeric value
        // throws NumberFormatException out of onCreate.
        webSettings.setDefaultFontSize(Integer.parseInt(fontSize, 10));
        webSettings.setJavaScriptEnabled(true);

        String trust = appInfo.getString("Trust", "false");
        trusted = trust.equals("true");

        // set Chat window size
        int width = Integer.parseInt(appInfo.getString("chat_width", "300"), 10);
        // chat_width, default "300", sets the title view's width in pixels.
        floatingView.findViewById(R.id.titre).getLayoutParams().width = width;

        // Gérer le bouton minimiser
        floatingView.findViewById(R.id.imageButtonCollapse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View chatBox = floatingView.findViewById(R.id.webView);
                // Collapsing hides the chat, the input field and the members button and shrinks
                // the window to its content; expanding restores full height. The page learns the
                // state through setCollapsed "1" or "0".
                if (chatBox.getVisibility() != View.GONE) {
                    MainActivity.callJs(chatView, "setCollapsed", "1");
                    chatBox.setVisibility(View.GONE);
                    floatingView.findViewById(R.id.AutoCompleteTextView).setVisibility(View.GONE);
                    floatingView.getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
                    floatingView.findViewById(R.id.imageButtonCollapse).setBackgroundResource(R.mipmap.ic_expand);
                    floatingView.findViewById(R.id.imageButtonMembers).setVisibility(View.GONE);
                } else {
                    MainActivity.callJs(chatView, "setCollapsed", "0");
                    chatBox.setVisibility(View.VISIBLE);
                    floatingView.findViewById(R.id.AutoCompleteTextView).setVisibility(View.VISIBLE);
                    floatingView.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;
                    floatingView.findViewById(R.id.imageButtonCollapse).setBackgroundResource(R.mipmap.ic_collapse);
                    floatingView.findViewById(R.id.imageButtonMembers).setVisibility(View.VISIBLE);
                }
                refreshOverlay();
            }
        });

        // GÉRER LE BOUTON DE LA LISTE DES MEMBRES
        floatingView.findViewById(R.id.imageButtonMembers).setOnClickListener((View v) -> {
                // Opens the members widget page as a new task outside the overlay.
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://discord.com/widget?id=YOUR_SERVER_ID&theme=dark"));
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                startActivity(viewIntent);
        });

        // GÉRER L'AFFICHAGE DU NOM ET VERSION
        floatingView.findViewById(R.id.titre).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLongToast("Version: " + getAppVersion());
            }
        });

        // CONFIG AutoCompleteTextView
        chatInput = floatingView.findViewById(R.id.AutoCompleteTextView);
        // isValid accepts every text, so validation never calls fixText.
        chatInput.setValidator(new AutoCompleteTextView.Validator() {
            @Override
            public boolean isValid(CharSequence text) {
                showToast("setValidator");
                return true;
            }

            @Override
            public CharSequence fixText(CharSequence invalidText) {
                showToast("This is what I want");
                return "";
            }

        });

        chatInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        floatingView.findViewById(R.id.AutoCompleteTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel cannot take focus, so a tap opens the focusable dialog for typing.
                messageDialog.show();
            }
        });

        floatingView.findViewById(R.id.AutoCompleteTextView).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Each time the field gains focus, a FloatingViewUpdater is scheduled for 3000
                    // ms later.
                    new android.os.Handler().postDelayed(new FloatingViewUpdater(FloatingViewService.this), 3000);
                }

            }
        });

        chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    showToast("send message");
                    handled = true;
                }
                // Done on an empty field hides the keyboard, hides navigation again and scrolls to
                // the latest message; SEND only shows a toast.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    showToast("done message");
                    refreshOverlay();
                    if (chatInput.getText().toString().equals("")) {
                        hideKeyboardAndChrome();
                        scrollChatToBottom();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        chatInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                showToast(Integer.toString(keyCode));
                // Backspace on an empty field does the same cleanup; returning false lets the
                // field still handle the key.
                if (keyCode == KeyEvent.KEYCODE_DEL && chatInput.getText().toString().equals("")) {
                    hideKeyboardAndChrome();
                    scrollChatToBottom();
                }
                return false;
            }
        });

        // Deplacer la fenetre flottante
        floatingView.findViewById(R.id.imageButtonMove).setOnTouchListener(new View.OnTouchListener() {
            // Window offset and raw screen point at touch-down, kept across the gesture by this
            // listener instance.
            int startX, startY;
            float touchDownRawX, touchDownRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        touchDownRawX = event.getRawX();
                        touchDownRawY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // With END gravity x grows leftward, so the horizontal delta is reversed:
                        // startX 100, touch-down at raw x 500 and a move to 540 give x 60,
                        // shifting the panel 40 px right; y follows the finger directly.
                        int newX = (int) (touchDownRawX - event.getRawX()) + startX;
                        int newY = (int) (event.getRawY() - touchDownRawY) + startY;

                        layoutParams.x = newX;
                        layoutParams.y = newY;
                        windowManager.updateViewLayout(floatingView, layoutParams);
                        return true;
                    default:
                        return false;
                }
            }
        });
        // Registered before loadUrl so the chat page's script can reach the JsBridge as Android
        // from its first load.
        chatView.addJavascriptInterface(new JsBridge(this, true), "Android"); // ajoute à chatview un lien avec une classe Java
        chatView.loadUrl("file:///android_asset/chat.html");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check skips removal if onCreate never got the window manager; System.exit then
        // ends the whole app process, not just this service.
        if (windowManager != null) windowManager.removeView(floatingView);
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the service, it is not recreated.
        return Service.START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {
    }
}
