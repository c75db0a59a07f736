/*
 * Keeps the list of saved MySQL connections for the main screen. onCreateView reads them from
 * url.json in the app data directory into a MainAdapter, and onPause writes them back through save
 * when dirty is set. Add and edit go through ConnectActivity and come back in onActivityResult.
 * Delete, clone and sort change the adapter list directly. Connecting goes through connect, which
 * may first ask for missing secrets in request_connect, and then through OpenTask, which holds one
 * shared MySQL instance and opens DatabaseActivity. Export, import and key-file reading run as
 * AsyncTasks on documents picked with the system picker, and a bound NotificationService shows the
 * open connection.
 */
package com.melrobex.mysqlviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The state lives in plain package-level fields that the inner AsyncTasks and dialog listeners
 * read and write directly. Each task's onPreExecute and onPostExecute run on the main thread, and
 * its doInBackground runs on a worker thread. The fragment has to be attached and have a view
 * before add, edit, connect or any task is started, because those paths call getActivity,
 * getContext or view without checks.
 */
public class MainFragment extends Fragment {
    /**
     * This is the layout inflated in onCreateView. ExportTask and ImportTask look up main_layout
     * inside it to anchor their result snackbar.
     */
    View view = null;
    /**
     * Set in onAttach by casting the host activity, so a host other than MainActivity throws
     * ClassCastException there. It supplies searchView for applyFilter and the fab, appbar and
     * message views.
     */
    MainActivity parent = null;
    ActionBar actionBar;
    MainAdapter adapter;

    /**
     * Filled in by mConnection.onServiceConnected and cleared by onServiceDisconnected.
     * notifyService and cancelService do nothing while it is null, so calls made before the bind
     * completes are dropped rather than failing.
     */
    NotificationService service = null;
    /**
     * Becomes true only when startService and bindService both returned without throwing.
     * onDestroyView unbinds only when it is set, so a failed or skipped bind (API 19 and below) is
     * never unbound.
     */
    boolean bound = false;

    /**
     * Holds the most recent dialog shown by drop, clone, sortUrl, request_connect or a failed
     * OpenTask. Each new dialog replaces the reference. onDestroyView dismisses the one held here
     * if it is still showing, so only that last dialog is closed with the view.
     */
    AlertDialog dialog = null;

    /**
     * Set by every change to the list that should be persisted: add or edit results, dropReal,
     * cloneReal, applySort and a successful import. onPause saves and rebuilds shortcuts only
     * while it is set, then clears it.
     */
    boolean dirty = false;
    /**
     * Set when url.json or an imported file could not be read whole, so the list holds only part
     * of it. save then leaves url.json as it is; a successful import clears it.
     */
    boolean partial = false;
    /**
     * The EditText that a picked file's text should go into. The key_uri end icon in
     * request_connect sets it. FileTask writes the file text into it and then clears it. When it
     * is null, a key-file pick result (995) is ignored.
     */
    EditText selectedColumn = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so parent and actionBar are ready when the view is
        // built.
        parent = (MainActivity) getActivity();
        actionBar = parent.getSupportActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_fragment, container, false);
        // The theme's primary text colour is resolved once here and passed to the adapter.
        int primary_text_color = Common.getThemeColor(getActivity(), android.R.attr.textColorPrimary);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new MainAdapter(this, primary_text_color);
        recyclerView.setAdapter(adapter);

        // The swipe/drag callback gets both the adapter and this fragment, and the adapter is
        // given the ItemTouchHelper back. All three are tied to this one RecyclerView.
        MainTouchHelper touchHelper = new MainTouchHelper(adapter, getContext(), this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        adapter.setTouchHelper(itemTouchHelper);

        // Load connection data
        try {
            // A missing file leaves the list empty. Any read or parse failure, including running
            // out of memory, is only logged, and sets partial.
            File file = new File(getActivity().getApplicationInfo().dataDir + "/url.json");
            // The whole file is read into one byte array sized by available() and decoded with the
            // platform default charset, which is UTF-8 on Android. load then clears the adapter
            // and fills it from the text.
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                int fileSize = fis.available();
                byte[] buf = new byte[fileSize];
                fis.read(buf);
                fis.close();

                String buffer = new String(buf);
                load(buffer, adapter);
            }
        }
        catch (Exception | OutOfMemoryError err) {
            err.printStackTrace();
            partial = true;
        }

        // FAB
        FloatingActionButton fab = parent.findViewById(R.id.fab);

        // Hide FAB when the app bar is fully collapsed, show it when fully expanded
        AppBarLayout appBarLayout = parent.findViewById(R.id.appbar);
        // verticalOffset is 0 when the app bar is fully expanded and reaches minus the total
        // scroll range when fully collapsed. For example, with a scroll range of 200, the FAB
        // shows at offset 0, hides at -200, and keeps its current state anywhere between, such as
        // at -120.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (verticalOffset == 0) {
                    fab.show();
                } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                    fab.hide();
                }
            }
        });

        // Notification service
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // The service is started before it is bound. A started service keeps running after
            // unbindService until it is stopped. This branch runs only on API levels above KITKAT
            // (19), so older devices never bind and never get the connection notification.
            try {
                Intent intent = new Intent(getContext(), NotificationService.class);
                getContext().startService(intent);
                getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                bound = true;
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }

        return view;
    }

    /**
     * Re-runs the adapter filter with the current search text, or with an empty query when the
     * activity has no search view yet. Every method that changes the list calls this afterwards,
     * so the visible rows and the empty notice stay in step with the data.
     */
    void applyFilter() {
        if (parent.searchView != null) {
            filter(parent.searchView.getQuery().toString());
        }
        else {
            filter("");

        }

        // Show notice
        LinearLayout layoutMessage = parent.findViewById(R.id.message);
        // The message layout is the empty-list notice. It is shown when the list returned by
        // getList has no entries and hidden otherwise.
        if (adapter.getList().size() > 0) {
            layoutMessage.setVisibility(LinearLayout.GONE);
        }
        else {
            layoutMessage.setVisibility(LinearLayout.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tearing down the view also ends any open database session. The shared MySQL instance is
        // taken here and closed on a worker thread, so the main thread does not wait for
        // mysql_close.
        final MySQL mysql = MySQL.getInstance();

        // Close DB when the view is destroyed
        if (mysql != null) {
            final StringBuffer buffer = new StringBuffer();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mysql.mysql_close(buffer);
                }
            });
            // The shared instance is cleared at once, before the background close has finished, so
            // code that runs afterwards sees no open connection.
            MySQL.setInstance(null);
            buffer.setLength(0);
        }

        // Unbind notification service
        if (bound) {
            // The notification is cancelled while service is still set, because
            // onServiceDisconnected, which nulls it, is not guaranteed to run right after
            // unbindService.
            cancelService();
            getContext().unbindService(mConnection);
            bound = false;
        }
        // Dismissing here keeps a dialog from outliving the view it was built for.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPause() {
        // Pending changes are persisted whenever the fragment pauses, so leaving for
        // ConnectActivity, settings or another app writes url.json. Shortcuts are rebuilt from the
        // same list at the same time.
        super.onPause();
        if (dirty) {
            save();
            applyShortcut();
            dirty = false;
        }
    }

    /**
     * Load connection URLs from JSON string
     *
     * @param buffer Input string
     */
    void load(String buffer, MainAdapter adapter) {
        // Parses a document of the form {"url":[{...},...]}. Ten keys are required: host, port,
        // database, user, password, ssh, ssh_host, ssh_port, ssh_user and ssh_password. A missing
        // required key throws JSONException. The remaining keys are optional and fall back to
        // defaults.
        try {
            // Parse JSON
            JSONObject jsonObject = new JSONObject(new String(buffer));

            // URLs
            JSONArray jsonArray = jsonObject.getJSONArray("url");

            // Iterate array
            adapter.clear();
            // The adapter is cleared before this loop. If entry n fails, entries 0 to n-1 stay and
            // the rest are not shown, the error is shown as a toast, and partial keeps save from
            // writing the shorter list over the file.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject o = jsonArray.getJSONObject(i);
                Url u = new Url();
                u.host = o.getString("host");
                // Android's org.json getString coerces a stored number to its text, so parseInt
                // accepts both 3306, as save writes it, and "3306". A value such as "abc" throws
                // NumberFormatException and stops the loop like any other failure.
                u.port = Integer.parseInt(o.getString("port"));
                u.database = o.getString("database");
                u.user = o.getString("user");
                u.password = o.getString("password");
                u.ssh = Integer.parseInt(o.getString("ssh"));
                u.ssh_host = o.getString("ssh_host");
                u.ssh_port = Integer.parseInt(o.getString("ssh_port"));
                u.ssh_user = o.getString("ssh_user");
                u.ssh_password = o.getString("ssh_password");
                // The optional-key defaults match the defaults onActivityResult uses for missing
                // extras. For example, an entry without local_port, connect_timeout or
                // query_timeout gets 3306, 10 and 60.
                if (o.has("local_port") == true) {
                    u.local_port = Integer.parseInt(o.getString("local_port"));
                }
                else {
                    u.local_port = 3306;
                }
                if (o.has("private_key") == true) {
                    u.private_key = Integer.parseInt(o.getString("private_key"));
                }
                else {
                    u.private_key = 0;
                }
                if (o.has("key_uri") == true) {
                    u.key_uri = o.getString("key_uri");
                }
                else {
                    u.key_uri = "";
                }
                if (o.has("key_passphrase") == true) {
                    u.key_passphrase = o.getString("key_passphrase");
                }
                else {
                    u.key_passphrase = "";
                }
                if (o.has("alias") == true) {
                    u.alias = o.getString("alias");
                }
                else {
                    // A missing alias becomes the literal "Alias". The alias is used as the
                    // shortcut id and label in applyShortcut, and for sorting by name.
                    u.alias = "Alias";
                }
                if (o.has("encrypt") == true) {
                    u.encrypt = Integer.parseInt(o.getString("encrypt"));
                }
                else {
                    u.encrypt = 0;
                }
                if (o.has("connect_timeout") == true) {
                    u.connect_timeout = Integer.parseInt(o.getString("connect_timeout"));
                }
                else {
                    u.connect_timeout = 10;
                }
                if (o.has("query_timeout") == true) {
                    u.query_timeout = Integer.parseInt(o.getString("query_timeout"));
                }
                else {
                    u.query_timeout = 60;
                }
                if (o.has("ssl") == true) {
                    u.ssl = Integer.parseInt(o.getString("ssl"));
                }
                else {
                    u.ssl = 0;
                }
                if (o.has("compression") == true) {
                    u.compression = Integer.parseInt(o.getString("compression"));
                }
                else {
                    u.compression = 0;
                }

                // Only entries with encrypt equal to 1 are decrypted, so hand-written files with
                // plain secrets and no encrypt key load as they are. Empty secrets are skipped
                // because save stores them unencrypted, and decrypting an empty string is never
                // attempted.
                if (u.encrypt == 1) { // Encrypted
                    // A key is obtained for each encrypted entry. A round trip needs
                    // Common.generateKey to return the key that save and ExportTask used to
                    // encrypt.
                    SecretKey key = Common.generateKey();

                    if (u.password.isEmpty() == false) {
                        u.password = Common.decrypt(u.password, key);
                    }
                    if (u.ssh_password.isEmpty() == false) {
                        u.ssh_password = Common.decrypt(u.ssh_password, key);
                    }
                    if (u.key_uri.isEmpty() == false) {
                        u.key_uri = Common.decrypt(u.key_uri, key);
                    }
                    if (u.key_passphrase.isEmpty() == false) {
                        u.key_passphrase = Common.decrypt(u.key_passphrase, key);
                    }
                }

                adapter.addItem(u);
            }
        }
        catch (Exception err) {
            err.printStackTrace();
            Common.toast(getActivity(), err.getMessage());
            partial = true;
        }
        // The filter and empty notice are refreshed whether parsing finished or stopped early, so
        // the rows loaded before a failure are shown.
        applyFilter();
    }

    /**
     * Persist connection data as json
     */
    void save() {
        // Rewrites url.json from the whole adapter list, in the format load reads: numbers as JSON
        // numbers, the four secret fields encrypted when non-empty, and encrypt always 1. Nothing
        // is written while partial is set.
        ArrayList<MainFragment.Url> list = adapter.getList();
        if (partial) {
            return;
        }
        try {
            // One key encrypts every secret in this pass, and load and ImportTask decrypt with a
            // key from the same call.
            SecretKey key = Common.generateKey();

            JSONObject root = new JSONObject();
            JSONArray dataArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject data = new JSONObject();
                data.put("host", list.get(i).host);
                data.put("port", list.get(i).port);
                data.put("database", list.get(i).database);
                data.put("user", list.get(i).user);
                // Empty secrets are written as empty strings, not encrypted. On reading, the
                // isEmpty checks in load skip decrypting them, which keeps the two sides in step.
                // The same pattern applies to ssh_password, key_uri and key_passphrase.
                if (list.get(i).password.isEmpty() == true) {
                    data.put("password", list.get(i).password);
                }
                else {
                    data.put("password", Common.encrypt(list.get(i).password, key));
                }
                data.put("ssh", list.get(i).ssh);
                data.put("ssh_host", list.get(i).ssh_host);
                data.put("ssh_port", list.get(i).ssh_port);
                data.put("ssh_user", list.get(i).ssh_user);
                if (list.get(i).ssh_password.isEmpty() == true) {
                    data.put("ssh_password", list.get(i).ssh_password);
                }
                else {
                    data.put("ssh_password", Common.encrypt(list.get(i).ssh_password, key));
                }
                data.put("local_port", list.get(i).local_port);
                data.put("private_key", list.get(i).private_key);
                if (list.get(i).key_uri.isEmpty() == true) {
                    data.put("key_uri", list.get(i).key_uri);
                }
                else {
                    data.put("key_uri", Common.encrypt(list.get(i).key_uri, key));
                }
                if (list.get(i).key_passphrase.isEmpty() == true) {
                    data.put("key_passphrase", list.get(i).key_passphrase);
                }
                else {
                    data.put("key_passphrase", Common.encrypt(list.get(i).key_passphrase, key));
                }
                data.put("alias", list.get(i).alias);
                // Every written entry is marked encrypted, including one whose four secret fields
                // are all empty and so stay plain. load then decrypts only the non-empty ones.
                data.put("encrypt", 1); // ALWAYS enabled
                data.put("connect_timeout", list.get(i).connect_timeout);
                data.put("query_timeout", list.get(i).query_timeout);
                data.put("ssl", list.get(i).ssl);
                data.put("compression", list.get(i).compression);
                dataArray.put(data);
            }
            root.put("url", dataArray);

            // Save
            FileWriter writer = new FileWriter(getActivity().getApplicationInfo().dataDir + "/url.json");
            // FileWriter truncates url.json and writes the whole JSON text at once. A failure
            // before this point leaves the old file untouched. Any exception or out-of-memory
            // error is logged and its message toasted instead of being thrown.
            writer.write(root.toString());
            writer.flush();
            writer.close();
        }
        catch (Exception | OutOfMemoryError err) {
            err.printStackTrace();
            Common.toast(getActivity(), err.getMessage());
        }
    }

    /**
     * Open a connection add dialog
     */
    void add() {
        // Don't allow 100 or more records
        if (adapter.getList().size() >= 100) {
            // Reached when the list already has 100 or more entries. With 99 the form still opens,
            // so the list can grow to 100 through add. cloneReal and import do not pass through
            // this check.
            Common.toast(getActivity(), "Maximum URL count exceeded");
            return;
        }

        // ConnectActivity is opened in "new" mode with every text field empty and every flag 0.
        // Its result comes back under request code 999 and is appended in onActivityResult.
        Intent intent = new Intent(getContext(), ConnectActivity.class);
        intent.putExtra("mode", "new");
        intent.putExtra("index", "");
        intent.putExtra("host", "");
        intent.putExtra("port", "");
        intent.putExtra("database", "");
        intent.putExtra("user", "");
        intent.putExtra("password", "");
        intent.putExtra("ssh", 0);
        intent.putExtra("ssh_host", "");
        intent.putExtra("ssh_port", "");
        intent.putExtra("ssh_user", "");
        intent.putExtra("ssh_password", "");
        intent.putExtra("local_port", "");
        intent.putExtra("private_key", 0);
        intent.putExtra("key_uri", "");
        intent.putExtra("key_passphrase", "");
        intent.putExtra("alias", "");
        intent.putExtra("connect_timeout", "");
        intent.putExtra("query_timeout", "");
        intent.putExtra("ssl", 0);
        intent.putExtra("compression", 0);
        startActivityForResult(intent, 999);
    }

    /**
     * Open a connection edit dialog
     *
     * @param index Connection index
     */
    void edit(int index) {
        // Numeric settings go out as text (port via Integer.toString), while ssh, private_key, ssl
        // and compression go out as ints. The index is sent as a string and parsed back in
        // onActivityResult, so the result can update this same entry.
        Url url = adapter.getItem(index);

        Intent intent = new Intent(getContext(), ConnectActivity.class);
        intent.putExtra("mode", "edit");
        intent.putExtra("index", Integer.toString(index));
        intent.putExtra("host", url.host);
        intent.putExtra("port", Integer.toString(url.port));
        intent.putExtra("database", url.database);
        intent.putExtra("user", url.user);
        intent.putExtra("password", url.password);
        intent.putExtra("ssh", url.ssh);
        intent.putExtra("ssh_host", url.ssh_host);
        intent.putExtra("ssh_port", Integer.toString(url.ssh_port));
        intent.putExtra("ssh_user", url.ssh_user);
        intent.putExtra("ssh_password", url.ssh_password);
        intent.putExtra("local_port", Integer.toString(url.local_port));
        intent.putExtra("private_key", url.private_key);
        intent.putExtra("key_uri", url.key_uri);
        intent.putExtra("key_passphrase", url.key_passphrase);
        intent.putExtra("alias", url.alias);
        intent.putExtra("connect_timeout", Integer.toString(url.connect_timeout));
        intent.putExtra("query_timeout", Integer.toString(url.query_timeout));
        intent.putExtra("ssl", url.ssl);
        intent.putExtra("compression", url.compression);
        startActivityForResult(intent, 998);
    }

    /**
     * Create shortcuts based on the first 4 connections
     */
    void applyShortcut() {
        // Dynamic shortcuts require Android 7.1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Clear existing shortcuts
            ShortcutManager shortcutManager = getActivity().getSystemService(ShortcutManager.class);
            // All dynamic shortcuts are removed first, so the set after this call mirrors the
            // current list. An empty list leaves none.
            shortcutManager.removeAllDynamicShortcuts();

            // Take up to 4 URLs
            List<ShortcutInfo> shortcutInfos = new ArrayList<ShortcutInfo>();
            ArrayList<MainFragment.Url> list = adapter.getList();
            for (int i = 0; i < list.size(); i++) {
                // The loop stops after four shortcuts, so only the first four entries of the list,
                // in its current order, get one.
                if (shortcutInfos.size() == 4) {
                    break;
                }

                MainFragment.Url url = list.get(i);

                Intent shortcutIntent = new Intent(getContext(), MainActivity.class);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                shortcutIntent.setAction(Intent.ACTION_VIEW);
                shortcutIntent.putExtra("shortcut", url.alias);
                shortcutIntent.putExtra("host", url.host);
                shortcutIntent.putExtra("port", url.port);
                shortcutIntent.putExtra("database", url.database);
                shortcutIntent.putExtra("user", url.user);
                // The shortcut intent carries every setting, secrets included, as plain extras, so
                // MainActivity can connect without looking up the list.
                shortcutIntent.putExtra("password", url.password);
                shortcutIntent.putExtra("ssh", url.ssh);
                shortcutIntent.putExtra("ssh_host", url.ssh_host);
                shortcutIntent.putExtra("ssh_port", url.ssh_port);
                shortcutIntent.putExtra("ssh_user", url.ssh_user);
                shortcutIntent.putExtra("ssh_password", url.ssh_password);
                shortcutIntent.putExtra("local_port", url.local_port);
                shortcutIntent.putExtra("private_key", url.private_key);
                shortcutIntent.putExtra("key_uri", url.key_uri);
                shortcutIntent.putExtra("key_passphrase", url.key_passphrase);
                shortcutIntent.putExtra("alias", url.alias);
                shortcutIntent.putExtra("connect_timeout", url.connect_timeout);
                shortcutIntent.putExtra("query_timeout", url.query_timeout);
                shortcutIntent.putExtra("ssl", url.ssl);
                shortcutIntent.putExtra("compression", url.compression);

                // The alias is both the shortcut id and its label, so two entries with the same
                // alias produce the same id.
                ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(getContext(), url.alias)
                        .setShortLabel(url.alias)
                        .setLongLabel(url.alias)
                        .setIcon(Icon.createWithResource(getContext(), R.drawable.ic_sync_24px))
                        .setIntent(shortcutIntent)
                        .build();
                // Each shortcut is inserted at the front, so the built list is reversed. For
                // entries A, B, C, D, E the result is D, C, B, A, and E is left out.
                shortcutInfos.add(0, shortcutInfo);
            }

            // Set shortcuts
            try {
                // A failure from the shortcut manager is only logged, so the list and url.json are
                // unaffected.
                shortcutManager.addDynamicShortcuts(shortcutInfos);
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Open the settings screen
     */
    void settings() {
        Intent intent = new Intent(getContext(), SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or form usually returns no Intent, so every branch below also
        // requires RESULT_OK. Request codes: 999 add, 998 edit, 997 export target, 996 import
        // source, 995 key file.
        if (data == null) {
            return;
        }

        // Numeric results are read with getIntExtra, so ConnectActivity must return them as ints.
        // A missing one takes its default, for example port 3306, ssh_port 22, connect_timeout 10
        // and query_timeout 60. encrypt and index are left at 0 on the new entry.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            Url url = new Url();
            url.host = data.getStringExtra("host");
            url.port = data.getIntExtra("port", 3306);
            url.database = data.getStringExtra("database");
            url.user = data.getStringExtra("user");
            url.password = data.getStringExtra("password");
            url.ssh = data.getIntExtra("ssh", 0);
            url.ssh_host = data.getStringExtra("ssh_host");
            url.ssh_port = data.getIntExtra("ssh_port", 22);
            url.ssh_user = data.getStringExtra("ssh_user");
            url.ssh_password = data.getStringExtra("ssh_password");
            url.local_port = data.getIntExtra("local_port", 3306);
            url.private_key = data.getIntExtra("private_key", 0);
            url.key_uri = data.getStringExtra("key_uri");
            url.key_passphrase = data.getStringExtra("key_passphrase");
            url.alias = data.getStringExtra("alias");
            url.connect_timeout = data.getIntExtra("connect_timeout", 10);
            url.query_timeout = data.getIntExtra("query_timeout", 60);
            url.ssl = data.getIntExtra("ssl", 0);
            url.compression = data.getIntExtra("compression", 0);

            // The new entry is appended at the end of the list, and dirty makes onPause persist it
            // and refresh shortcuts.
            adapter.addItem(url);
            applyFilter();
            dirty = true;
        }
        else if (requestCode == 998 && resultCode == Activity.RESULT_OK) {
            // The index string set by edit picks the entry, which is updated in place, so the
            // adapter holds the same object with new field values. A result without "index" makes
            // parseInt throw here.
            String i = data.getStringExtra("index");

            Url url = adapter.getItem(Integer.parseInt(i));
            url.host = data.getStringExtra("host");
            url.port = data.getIntExtra("port", 3306);
            url.database = data.getStringExtra("database");
            url.user = data.getStringExtra("user");
            url.password = data.getStringExtra("password");
            url.ssh = data.getIntExtra("ssh", 0);
            url.ssh_host = data.getStringExtra("ssh_host");
            url.ssh_port = data.getIntExtra("ssh_port", 22);
            url.ssh_user = data.getStringExtra("ssh_user");
            url.ssh_password = data.getStringExtra("ssh_password");
            url.local_port = data.getIntExtra("local_port", 3306);
            url.private_key = data.getIntExtra("private_key", 0);
            url.key_uri = data.getStringExtra("key_uri");
            url.key_passphrase = data.getStringExtra("key_passphrase");
            url.alias = data.getStringExtra("alias");
            url.connect_timeout = data.getIntExtra("connect_timeout", 10);
            url.query_timeout = data.getIntExtra("query_timeout", 60);
            url.ssl = data.getIntExtra("ssl", 0);
            url.compression = data.getIntExtra("compression", 0);
            applyFilter();
            dirty = true;
        }
        else if (requestCode == 997 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // The document URI chosen in exportUrl's picker is written to by ExportTask off the
            // main thread.
            ExportTask task = new ExportTask(uri);
            task.execute();
        }
        else if (requestCode == 996 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // ImportTask replaces the whole list with the chosen file's entries.
            ImportTask task = new ImportTask(uri);
            task.execute();
        }
        else if (requestCode == 995 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // The picked file is read only while a target field is still set. Otherwise the pick
            // is dropped.
            if (selectedColumn != null) {
                FileTask task = new FileTask(uri);
                task.execute();
            }
        }
    }

    /**
     * Delete a url from list
     *
     * @param index Index of url
     */
    void dropReal(int index) {
        // The entry is removed without confirmation, and the list is saved on the next onPause.
        // drop wraps this behind a dialog.
        adapter.removeItem(index);
        applyFilter();
        dirty = true;
    }

    /**
     * Open a connection delete confirm dialog
     *
     * @param index Connection index
     */
    void drop(final int index) {
        // The delete happens only through OK. Cancel just closes the dialog. The index is captured
        // when the dialog opens and used unchanged when OK is tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage("Do you want to delete?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                dropReal(index);
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.show();
        Common.setDialogButtonColor(dialog, getActivity(), false);
    }

    /**
     * Connect the URL
     */
    void connect(String host, int port, String database, String user, String password,
                 int ssh, String ssh_host, int ssh_port, String ssh_user, String ssh_password, int local_port,
                 int private_key, String key_uri, String key_passphrase,
                 String alias, int connect_timeout, int query_timeout, int ssl, int compression) {
        // Decides whether a connection can start at once or must first ask for secrets. The Wi-Fi
        // check comes first, so with the option on and Wi-Fi off nothing else happens and only a
        // toast is shown.
        boolean missingPassword = false;

        // Check Wi-Fi only option
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // WIFI_ONLY is read from the "settings" preferences. Only the value 1 turns the check on,
        // and a missing value counts as 0.
        int wifiOnly = prefs.getInt("WIFI_ONLY", 0);
        if (wifiOnly == 1) {
            boolean connected = SettingsActivity.isWiFiConnected(getContext());
            if (connected == false) {
                Common.toast(getActivity(), "\"Over Wi-Fi only option\" is enabled, but Wi-Fi is off");
                return;
            }
        }

        // Check DB password
        if (password.isEmpty() == true) {
            missingPassword = true;
        }

        // Check SSH password
        if (ssh == 1) {
            // With ssh equal to 1, the secret that must be present depends on private_key. When it
            // is 0, the SSH password is needed. Otherwise the key_uri text is needed, plus a
            // passphrase when Common.isEncrypted reports that text as encrypted. For example, ssh
            // 1, private_key 1, an encrypted key_uri and an empty passphrase lead to the prompt.
            if (private_key == 0) { // If private key is not specified
                if (ssh_password.isEmpty() == true) {
                    missingPassword = true;
                }
            } else { // If private key is specified
                if (key_uri.isEmpty() == true) {
                    missingPassword = true;
                } else { // key uri not empty
                    if (Common.isEncrypted(key_uri) == true) { // passphrase needed
                        if (key_passphrase.isEmpty() == true) {
                            missingPassword = true;
                        }
                    }
                }
            }
        }

        // With every needed secret present, a MySQL object is built from the given values and
        // OpenTask opens it. Otherwise request_connect shows the same values with the gaps to
        // fill.
        if (missingPassword == true) {
            request_connect(host, port, database, user, password,
                    ssh, ssh_host, ssh_port, ssh_user, ssh_password, local_port,
                    private_key, key_uri, key_passphrase,
                    alias, connect_timeout, query_timeout, ssl, compression);
        } else {
            // Connect with DB in the background
            MySQL mysql = new MySQL(host, port, database, user, password,
                    ssh, ssh_host, ssh_port, ssh_user, ssh_password, local_port,
                    private_key, key_uri, key_passphrase,
                    alias, connect_timeout, query_timeout, ssl, compression);
            OpenTask task = new OpenTask(mysql);
            task.execute();
        }
    }

    void open() {
        try {
            // Any openable file can be chosen, and the result arrives under 995 for FileTask. A
            // failure to start the picker is toasted.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 995);
        }
        catch (Exception err) {
            err.printStackTrace();
            Common.toast(getActivity(), err.getMessage());
        }
    }

    /**
     * Open a connection request dialog
     */
    void request_connect(String host, int port, String database, String user, String password,
                         int ssh, String ssh_host, int ssh_port, String ssh_user, String ssh_password, int local_port,
                         int private_key, String key_uri, String key_passphrase, String alias, int connect_timeout, int query_timeout,
                         int ssl, int compression) {
        // The prompt is prefilled with the current secrets. Only password fields relevant to the
        // SSH settings are shown. Values typed here are used for this one connection and are never
        // written back to the saved entry or url.json.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getLayoutInflater();
        TextView textView = (TextView) inflater.inflate(R.layout.alert_title, null);
        textView.setText("Please type a password or private key.");
        builder.setCustomTitle(textView);
        final View passwordView = inflater.inflate(R.layout.password, null);
        final TextInputLayout password_text_layout = (TextInputLayout) passwordView.findViewById(R.id.password_layout);
        final TextInputLayout ssh_password_text_layout = (TextInputLayout) passwordView.findViewById(R.id.ssh_password_layout);
        final TextInputLayout key_uri_text_layout = (TextInputLayout) passwordView.findViewById(R.id.key_uri_layout);
        final TextInputLayout key_passphrase_text_layout = (TextInputLayout) passwordView.findViewById(R.id.key_passphrase_layout);
        // Without SSH, only the database password is shown. With SSH, either the SSH password (no
        // private key) or the key_uri and passphrase fields (private key) are shown.
        if (ssh == 0) {
            ssh_password_text_layout.setVisibility(View.GONE);
            key_uri_text_layout.setVisibility(View.GONE);
            key_passphrase_text_layout.setVisibility(View.GONE);
        }
        else {
            if (private_key == 0) {
                key_uri_text_layout.setVisibility(View.GONE);
                key_passphrase_text_layout.setVisibility(View.GONE);
            }
            else {
                ssh_password_text_layout.setVisibility(View.GONE);
            }
        }
        // The end icon of the key field records that field as the target and opens the file
        // picker. FileTask later puts the picked file's text into it while this dialog is still
        // open.
        key_uri_text_layout.setEndIconOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectedColumn = (EditText) passwordView.findViewById(R.id.key_uri);
                open();
            }
        });
        password_text_layout.getEditText().setText(password);
        ssh_password_text_layout.getEditText().setText(ssh_password);
        key_uri_text_layout.getEditText().setText(key_uri);
        key_passphrase_text_layout.getEditText().setText(key_passphrase);
        builder.setView(passwordView);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The four fields are read whether visible or not, so hidden ones pass on the
                // values they were prefilled with.
                String p = password_text_layout.getEditText().getText().toString();
                String s_p = ssh_password_text_layout.getEditText().getText().toString();
                String k_u = key_uri_text_layout.getEditText().getText().toString();
                String p_p = key_passphrase_text_layout.getEditText().getText().toString();
                MySQL mysql = new MySQL(host, port, database, user, p,
                        ssh, ssh_host, ssh_port, ssh_user, s_p, local_port,
                        private_key, k_u, p_p,
                        alias, connect_timeout, query_timeout, ssl, compression);
                OpenTask task = new OpenTask(mysql);
                task.execute();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.show();
        Common.setDialogButtonColor(dialog, getActivity(), false);
    }

    /**
     * Connect the URL
     *
     * @param index Connection index
     */
    void connect(int index) {
        // Starts a connection from a saved entry by passing all its fields to the long connect
        // overload.
        Url url = adapter.getItem(index);
        connect(url.host, url.port, url.database, url.user, url.password, url.ssh,
                url.ssh_host, url.ssh_port, url.ssh_user, url.ssh_password, url.local_port, url.private_key,
                url.key_uri, url.key_passphrase, url.alias, url.connect_timeout, url.query_timeout, url.ssl, url.compression);
    }

    /**
     * Clone a url
     *
     * @param index Index of url
     */
    void cloneReal(int index) {
        // Copies every setting except encrypt and index, which stay 0 on the copy. The alias gets
        // " Clone" appended, so "Prod" becomes "Prod Clone". Cloning again gives "Prod Clone
        // Clone".
        Url u = adapter.getItem(index);

        Url url = new Url();
        url.host = u.host;
        url.port = u.port;
        url.database = u.database;
        url.user = u.user;
        url.password = u.password;
        url.ssh = u.ssh;
        url.ssh_host = u.ssh_host;
        url.ssh_port = u.ssh_port;
        url.ssh_user = u.ssh_user;
        url.ssh_password = u.ssh_password;
        url.local_port = u.local_port;
        url.private_key = u.private_key;
        url.key_uri = u.key_uri;
        url.key_passphrase = u.key_passphrase;
        url.alias = u.alias + " Clone";
        url.connect_timeout = u.connect_timeout;
        url.query_timeout = u.query_timeout;
        url.ssl = u.ssl;
        url.compression = u.compression;

        // The copy goes to the end of the list, and this path is not held to add's 100-entry
        // limit.
        adapter.addItem(url);
        applyFilter();
        dirty = true;
    }

    /**
     * Open a connection clone dialog
     *
     * @param index Connection index
     */
    void clone(final int index) {
        // Cloning happens only through OK. The index is captured when the dialog opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage("Do you want to clone?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                cloneReal(index);
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog = builder.show();
        Common.setDialogButtonColor(dialog, getActivity(), false);
    }

    /**
     * Apply search query
     *
     * @param query Filter query
     */
    public void filter(String query) {
        // Only the adapter's filtering is changed here. applyFilter also refreshes the empty
        // notice.
        adapter.filter(query);
    }

    /**
     * Open export url menu
     */
    public void exportUrl() {
        try {
            // The suggested file name is "url_" followed by the current local date and time as
            // year, month and day, an underscore, and hour, minute and second, then ".json". The
            // chosen URI arrives under 997.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, "url_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".json");
            startActivityForResult(intent, 997);
        } catch (Exception err) {
            err.printStackTrace();
            Common.toast(getActivity(), err.getMessage());
        }
    }

    /**
     * Open import url menu
     */
    public void importUrl() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/json", "application/octet-stream"});
            startActivityForResult(intent, 996);
        } catch (Exception err) {
            err.printStackTrace();
            Common.toast(getActivity(), err.getMessage());
        }
    }

    /**
     * Open sort menu
     */
    public void sortUrl() {
        // The item positions 0, 1 and 2 are the order codes applySort understands. Name is
        // preselected, and picking any item sorts at once and closes the dialog.
        final String[] items = {"Name", "Host", "Database"};
        int color = Common.getThemeColor(getActivity(), android.R.attr.colorAccent);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Select Order");
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                applySort(index);
                dialog.dismiss();
            }
        });

        dialog = builder.show();
        Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setTextColor(color);
    }

    /**
     * Sort urls
     *
     * @param order Order type
     */
    void applySort(final int order) {
        // Sorts the ArrayList that getList returns, in place. Any exception from the comparator is
        // caught and toasted, and the renumbering, filter refresh and dirty flag still run
        // afterwards.
        ArrayList<Url> list = adapter.getList();

        try {
            Collections.sort(list, (url1, url2) -> {
                String s1, s2;

                switch (order) {
                    case 0: // name
                        s1 = url1.alias;
                        s2 = url2.alias;
                        break;
                    case 1: // host
                        s1 = url1.host;
                        s2 = url2.host;
                        break;
                    case 2: // database
                        s1 = url1.database;
                        s2 = url2.database;
                        break;
                    default: // default = name
                        s1 = url1.alias;
                        s2 = url2.alias;
                }

                // String.compareTo orders by character code, so it is case-sensitive. For example,
                // "Zeta" sorts before "alpha", and "db10" before "db9".
                return s1.compareTo(s2);
            });
        } catch (Exception err) {
            err.printStackTrace();
            Common.toast(getActivity(), err.getMessage());
        }

        // After sorting, each entry's index becomes its new position, from 0 to size minus 1.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).index = i;
        }

        applyFilter();
        // The sorted order is persisted, so the list keeps this order on the next launch, and
        // shortcuts follow it.
        dirty = true;
    }

    /**
     * Opens one MySQL connection in the background and, on success, makes it the shared instance
     * and opens the browsing screens. mysql_open reports failure by writing text into buffer, and
     * an empty buffer afterwards counts as success.
     */
    public class OpenTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        MySQL mysql = null;
        StringBuffer buffer = new StringBuffer();

        OpenTask(MySQL mysql) {
            this.mysql = mysql;
        }

        @Override
        protected void onPreExecute() {
            // Orientation is locked while the task runs, and a progress dialog that cannot be
            // cancelled is shown. onPostExecute unlocks the orientation when the fragment is still
            // attached.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Close existing connection
            MySQL old = MySQL.getInstance();
            // Any connection that is already open is closed first, so at most one shared instance
            // exists. The buffer is emptied after closing so close messages are not taken as an
            // open failure, and the old notification is cancelled.
            if (old != null) {
                old.mysql_close(buffer);
                MySQL.setInstance(null);
                buffer.setLength(0);
                cancelService();
            }

            // New connection
            mysql.mysql_open(buffer, Common.autoComplete);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Fragment is detached
            if (getActivity() == null) {
                // If the fragment was detached while the task ran, the new connection is closed on
                // a worker thread and nothing else happens.
                buffer.setLength(0);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        mysql.mysql_close(buffer);
                    }
                });
                return;
            }

            if (pd.isShowing() == true) {
                pd.dismiss();
            }
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // Success path: notify, publish the instance, load bookmarks and history, then start
            // the next screen.
            if (buffer.length() == 0) {
                // Draw notification
                String a = mysql.alias;
                String n = null;
                // The notification text joins host, port, database and user with ":" and "/",
                // adding "/SSH" for tunnelled connections. For example, host db, port 3306,
                // database shop, user app and ssh 1 give "db:3306/shop/app/SSH".
                if (mysql.ssh == 1) {
                    n = mysql.host + ":" + mysql.port + "/" + mysql.database + "/" + mysql.user + "/SSH";
                }
                else {
                    n = mysql.host + ":" + mysql.port + "/" + mysql.database + "/" + mysql.user;
                }
                notifyService(a, n);

                // The instance is published before the activities start, because they are expected
                // to pick it up through MySQL.getInstance.
                MySQL.setInstance(mysql);

                // Load bookmark
                Bookmark bookmark = new Bookmark(getActivity().getApplicationInfo().dataDir + "/bookmark.json");
                // Bookmarks and history are loaded from bookmark.json and history.json in the app
                // data directory, and each is set as its shared instance for this session.
                bookmark.load();
                Bookmark.setInstance(bookmark);

                // Load history
                History history = new History(getActivity().getApplicationInfo().dataDir + "/history.json");
                history.load();
                History.setInstance(history);

                // Open next activity
                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                // With ACTIVITY equal to 0, or unset, only DatabaseActivity opens. Any other value
                // opens DatabaseActivity without animation and then a standalone BookmarkActivity
                // on top of it, given the database name and the connection's alias.
                if (settings.getInt("ACTIVITY", 0) == 0) {
                    // Open database activity
                    Intent intent = new Intent(getContext(), DatabaseActivity.class);
                    startActivity(intent);
                }
                else {
                    // Open database activity
                    Intent intent = new Intent(getContext(), DatabaseActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);

                    // Open bookmark activity
                    Intent intent2 = new Intent(getContext(), BookmarkActivity.class);
                    intent2.putExtra("standalone", true);
                    intent2.putExtra("database", mysql.database);
                    intent2.putExtra("url", mysql.alias);
                    startActivity(intent2);
                }
            }
            else {
                // On failure, the error text is shown and its dialog stored in dialog, so
                // onDestroyView can dismiss it. The failed object is then closed on a worker
                // thread.
                dialog = Common.toastl(getActivity(), buffer.toString());
                buffer.setLength(0);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        mysql.mysql_close(buffer);
                    }
                });
            }
        }
    }

    /**
     * Reads the text of a picked file, up to just over 4096 characters, and puts it into
     * selectedColumn, which is the key_uri field of the password prompt. Errors go into buffer and
     * are toasted instead.
     */
    public class FileTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        StringBuffer data = new StringBuffer();
        InputStreamReader ir = null;
        Uri uri;

        FileTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // The file is read as characters with the default charset, which is UTF-8 on
                // Android, in chunks of 4096.
                ir = new InputStreamReader(getActivity().getContentResolver().openInputStream(uri));

                // Read file
                char[] rbuf = new char[4096];
                int rlen;
                while (true) {
                    rlen = ir.read(rbuf, 0, rbuf.length);
                    if (rlen == -1) break;
                    data.append(rbuf, 0, rlen);

                    // The limit is checked after each chunk is appended. A 4096-character file
                    // passes. A 5000-character file fails after its second read: 4096 plus 904
                    // gives 5000, which is more than 4096.
                    if (data.length() > 4096) {
                        throw new Exception("Private key size exceeded 4096");
                    }

                    // A detached fragment ends the read early with an error, so no text is
                    // delivered.
                    if (getActivity() == null) {
                        throw new Exception("Activity is null");
                    }
                }
            } catch (Exception | OutOfMemoryError err) {
                buffer.append(err.getMessage());
                err.printStackTrace();
            }
            finally {
                // The reader is closed on success and on failure, and a failure while closing is
                // only logged.
                if (ir != null) {
                    try {
                        ir.close();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Fragment is detached
            if (getActivity() == null) {
                return;
            }

            if (pd.isShowing() == true) {
                pd.dismiss();
            }
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // The text is set only when reading succeeded and a target is still set, and the
            // target is cleared so a later pick cannot overwrite it.
            if (buffer.length() == 0) {
                if (selectedColumn != null) {
                    selectedColumn.setText(data.toString());
                    selectedColumn = null;
                }
            } else {
                Common.toast(getActivity(), buffer.toString());
            }
        }
    }

    /**
     * Export url
     */
    public class ExportTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        OutputStream output = null;

        Uri uri;

        ExportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // Writes the current list to the chosen document in the same JSON format that save
                // writes to url.json, with secrets encrypted under one key and encrypt set to 1. A
                // file written here can therefore be read back by ImportTask.
                output = getContext().getContentResolver().openOutputStream(uri);
                ArrayList<MainFragment.Url> list = adapter.getList();
                SecretKey key = Common.generateKey();

                JSONObject root = new JSONObject();
                JSONArray dataArray = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    JSONObject data = new JSONObject();
                    data.put("host", list.get(i).host);
                    data.put("port", list.get(i).port);
                    data.put("database", list.get(i).database);
                    data.put("user", list.get(i).user);
                    if (list.get(i).password.isEmpty() == true) {
                        data.put("password", list.get(i).password);
                    }
                    else {
                        data.put("password", Common.encrypt(list.get(i).password, key));
                    }
                    data.put("ssh", list.get(i).ssh);
                    data.put("ssh_host", list.get(i).ssh_host);
                    data.put("ssh_port", list.get(i).ssh_port);
                    data.put("ssh_user", list.get(i).ssh_user);
                    if (list.get(i).ssh_password.isEmpty() == true) {
                        data.put("ssh_password", list.get(i).ssh_password);
                    }
                    else {
                        data.put("ssh_password", Common.encrypt(list.get(i).ssh_password, key));
                    }
                    data.put("local_port", list.get(i).local_port);
                    data.put("private_key", list.get(i).private_key);
                    if (list.get(i).key_uri.isEmpty() == true) {
                        data.put("key_uri", list.get(i).key_uri);
                    }
                    else {
                        data.put("key_uri", Common.encrypt(list.get(i).key_uri, key));
                    }
                    if (list.get(i).key_passphrase.isEmpty() == true) {
                        data.put("key_passphrase", list.get(i).key_passphrase);
                    }
                    else {
                        data.put("key_passphrase", Common.encrypt(list.get(i).key_passphrase, key));
                    }
                    data.put("alias", list.get(i).alias);
                    data.put("encrypt", 1); // ALWAYS enabled
                    data.put("connect_timeout", list.get(i).connect_timeout);
                    data.put("query_timeout", list.get(i).query_timeout);
                    data.put("ssl", list.get(i).ssl);
                    data.put("compression", list.get(i).compression);
                    dataArray.put(data);

                    // The check after each entry stops the export with an error if the fragment
                    // was detached.
                    if (getActivity() == null) {
                        throw new Exception("Activity is null");
                    }
                }
                // The whole document is built in memory and written in one call as bytes of the
                // default charset, so a failure before this point writes nothing to the stream.
                root.put("url", dataArray);

                // Save
                output.write(root.toString().getBytes());
                output.flush();
            } catch (Exception | OutOfMemoryError err) {
                buffer.append(err.getMessage());
                err.printStackTrace();
            }
            finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Fragment is detached
            if (getActivity() == null) {
                return;
            }

            if (pd.isShowing() == true) {
                pd.dismiss();
            }
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // The snackbar reports the size of the list returned by getList, for example "12 rows
            // exported".
            if (buffer.length() == 0) {
                View layout = view.findViewById(R.id.main_layout);
                Common.snackbar(getContext(), adapter.getList().size() + " rows exported", layout);
            } else {
                Common.toast(getActivity(), buffer.toString());
            }
        }
    }

    /**
     * Replaces the list with the entries of a picked file. On success it marks the list dirty, so
     * onPause writes it to url.json.
     */
    public class ImportTask extends AsyncTask<String, Void, Void> {
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        InputStreamReader ir = null;
        Uri uri;

        ImportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            pd = new ProgressDialog(getActivity(), R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // Gson reads the file into Json, whose url field is a list of string-to-string
                // maps. Gson's string handling turns numeric values into their text, so files
                // written by ExportTask parse. A file without a url array leaves the field null
                // and fails below.
                ir = new InputStreamReader(getActivity().getContentResolver().openInputStream(uri));
                Gson gson = new Gson();
                Json json = gson.fromJson(ir, Json.class);
                // A file without a url key would otherwise clear nothing and import zero rows, so
                // it fails here before the adapter is touched.
                if (json.url == null) {
                    throw new Exception("No value for url");
                }

                // Each map is copied into a JSONObject, so the entries can go through the same
                // field-by-field parsing and defaults as load.
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < json.url.size(); i++) {
                    Map<String, String> m = json.url.get(i);

                    JSONObject o = new JSONObject();
                    for (String s : m.keySet()) {
                        o.put(s, m.get(s));
                    }
                    jsonArray.put(o);
                }

                // Iterate array
                adapter.clear();
                partial = true;
                // The list is cleared before entries are parsed. A failure keeps the earlier
                // entries, and partial stays set, so url.json keeps its old content.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject o = jsonArray.getJSONObject(i);
                    MainFragment.Url u = new MainFragment.Url();
                    u.host = o.getString("host");
                    u.port = Integer.parseInt(o.getString("port"));
                    u.database = o.getString("database");
                    u.user = o.getString("user");
                    u.password = o.getString("password");
                    u.ssh = Integer.parseInt(o.getString("ssh"));
                    u.ssh_host = o.getString("ssh_host");
                    u.ssh_port = Integer.parseInt(o.getString("ssh_port"));
                    u.ssh_user = o.getString("ssh_user");
                    u.ssh_password = o.getString("ssh_password");
                    if (o.has("local_port") == true) {
                        u.local_port = Integer.parseInt(o.getString("local_port"));
                    }
                    else {
                        u.local_port = 3306;
                    }
                    if (o.has("private_key") == true) {
                        u.private_key = Integer.parseInt(o.getString("private_key"));
                    }
                    else {
                        u.private_key = 0;
                    }
                    if (o.has("key_uri") == true) {
                        u.key_uri = o.getString("key_uri");
                    }
                    else {
                        u.key_uri = "";
                    }
                    if (o.has("key_passphrase") == true) {
                        u.key_passphrase = o.getString("key_passphrase");
                    }
                    else {
                        u.key_passphrase = "";
                    }
                    if (o.has("alias") == true) {
                        u.alias = o.getString("alias");
                    }
                    else {
                        u.alias = "Alias";
                    }
                    if (o.has("encrypt") == true) {
                        u.encrypt = Integer.parseInt(o.getString("encrypt"));
                    }
                    else {
                        u.encrypt = 0;
                    }
                    if (o.has("connect_timeout") == true) {
                        u.connect_timeout = Integer.parseInt(o.getString("connect_timeout"));
                    }
                    else {
                        u.connect_timeout = 10;
                    }
                    if (o.has("query_timeout") == true) {
                        u.query_timeout = Integer.parseInt(o.getString("query_timeout"));
                    }
                    else {
                        u.query_timeout = 60;
                    }
                    if (o.has("ssl") == true) {
                        u.ssl = Integer.parseInt(o.getString("ssl"));
                    }
                    else {
                        u.ssl = 0;
                    }
                    if (o.has("compression") == true) {
                        u.compression = Integer.parseInt(o.getString("compression"));
                    }
                    else {
                        u.compression = 0;
                    }

                    // Secrets are decrypted only for entries marked encrypted, with a key from
                    // Common.generateKey, as in load. Files exported by this class always carry
                    // encrypt 1.
                    if (u.encrypt == 1) { // Encrypted
                        SecretKey key = Common.generateKey();

                        if (u.password.isEmpty() == false) {
                            u.password = Common.decrypt(u.password, key);
                        }
                        if (u.ssh_password.isEmpty() == false) {
                            u.ssh_password = Common.decrypt(u.ssh_password, key);
                        }
                        if (u.key_uri.isEmpty() == false) {
                            u.key_uri = Common.decrypt(u.key_uri, key);
                        }
                        if (u.key_passphrase.isEmpty() == false) {
                            u.key_passphrase = Common.decrypt(u.key_passphrase, key);
                        }
                    }

                    adapter.addItem(u);

                    // A detached fragment stops the import with an error after the current entry
                    // has been added.
                    if (getActivity() == null) {
                        throw new Exception("Activity is null");
                    }
                }
            }
            catch (Exception | OutOfMemoryError err) {
                buffer.append(err.getMessage());
                err.printStackTrace();
            }
            finally {
                if (ir != null) {
                    try {
                        ir.close();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Fragment is detached
            if (getActivity() == null) {
                return;
            }

            if (pd.isShowing() == true) {
                pd.dismiss();
            }
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // The list is shown in both cases: after a failure it holds the entries read before it.
            applyFilter();
            // Only a complete import clears partial and sets dirty, so the next onPause replaces
            // url.json with the imported list. After a failure, url.json keeps its previous
            // content.
            if (buffer.length() == 0) {
                View layout = view.findViewById(R.id.main_layout);
                Common.snackbar(getContext(), adapter.getList().size() + " rows imported", layout);
                dirty = true;
                partial = false;
            } else {
                Common.toast(getActivity(), buffer.toString());
            }
        }
    }

    /* Notification service */
    public void notifyService(String alias, String content) {
        // Shows or updates the connection notification with the alias as title and the joined
        // connection string as text, once the service is bound.
        if (service != null) {
            service.notify(alias, content);
        }
    }

    /* Close notification */
    public void cancelService() {
        // Removes the connection notification. OpenTask calls this when it closes a previous
        // connection, and onDestroyView calls it before unbinding.
        if (service != null) {
            service.cancel();
        }
    }

    /**
     * Receives the bound NotificationService. A binder of another type makes the cast throw, which
     * is only logged, and service stays null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            try {
                NotificationService.LocalBinder binder = (NotificationService.LocalBinder) iBinder;
                service = binder.getServiceInstance();
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            service = null;
        }
    };

    /**
     * Model for url
     */
    static class Url {
        /**
         * One saved connection. The numeric flags ssh, private_key, encrypt, ssl and compression
         * are 0 or 1 in the values the code compares. Secrets are held decrypted in memory and
         * encrypted only when written by save or ExportTask.
         */
        String host;
        int port;
        String database;
        String user;
        String password;
        /**
         * When this is 1, connect checks SSH credentials and the notification gets the "/SSH"
         * suffix.
         */
        int ssh;
        String ssh_host;
        int ssh_port;
        String ssh_user;
        String ssh_password;
        int local_port;
        /**
         * When this is 0, SSH uses ssh_password. Otherwise key_uri holds the key text and
         * key_passphrase its passphrase.
         */
        int private_key;
        String key_uri;
        String key_passphrase;
        String alias;
        /**
         * This is read from url.json or an imported file to decide whether to decrypt. save always
         * writes 1 regardless of this value.
         */
        int encrypt;
        int connect_timeout;
        int query_timeout;
        int ssl;
        int compression;

        int index; // position after sorting
    }

    class Json {
        /**
         * Target of the Gson parse in ImportTask. It stays null when the file has no url key.
         */
        ArrayList<Map<String,String>> url = null;
    }
}
