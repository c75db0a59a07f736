/*
 * Shows a form for one MySQL connection entry, optionally tunnelled through SSH with a password or
 * a key. The form starts blank for a new entry or is filled from the launching Intent's extras for
 * an edit. Two menu actions read and check the same fields. Testing builds a MySQL object, opens
 * and then closes it on background AsyncTasks and reports the result, first asking in a dialog for
 * any missing password or key. Saving packs the values into a result Intent and finishes. A picked
 * key file is read by FileTask into whichever EditText selectedColumn names.
 */
package com.melrobex.mysqlviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStreamReader;

/**
 * Also acts as the listener for the SSH and private-key switches, so both switches share the one
 * onCheckedChanged below.
 */
public class ConnectActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Entry identifier taken from the launching Intent and handed back unchanged by done(), so the
     * caller can match the result to the entry it opened; in "new" mode it is whatever the caller
     * sent, possibly null.
     */
    String index;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Runs after super.attachBaseContext, so the base context is already attached when
        // Common.applyScale receives it.
        Common.applyScale(newBase, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so whatever it applies is already in
        // place when the layout is inflated.
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launcher passes every value as an extra; text fields are read as strings and the
        // four flags (ssh, private_key, ssl, compression) as ints where 1 means on and any other
        // value, including the default 0, means off.
        Intent intent = getIntent();
        String mode = intent.getStringExtra("mode");
        index = intent.getStringExtra("index");
        String host = intent.getStringExtra("host");
        String port = intent.getStringExtra("port");
        String database = intent.getStringExtra("database");
        String user = intent.getStringExtra("user");
        String password = intent.getStringExtra("password");
        int ssh = intent.getIntExtra("ssh",0);
        String ssh_host = intent.getStringExtra("ssh_host");
        String ssh_port = intent.getStringExtra("ssh_port");
        String ssh_user = intent.getStringExtra("ssh_user");
        String ssh_password = intent.getStringExtra("ssh_password");
        String local_port = intent.getStringExtra("local_port");
        int private_key = intent.getIntExtra("private_key",0);
        String key_uri = intent.getStringExtra("key_uri");
        String key_passphrase = intent.getStringExtra("key_passphrase");
        String alias = intent.getStringExtra("alias");
        String connect_timeout = intent.getStringExtra("connect_timeout");
        String query_timeout = intent.getStringExtra("query_timeout");
        int ssl = intent.getIntExtra("ssl",0);
        int compression = intent.getIntExtra("compression",0);

        // Any mode other than "new" is handled as an edit of an existing entry.
        if(mode.equals("new"))
        {
            getSupportActionBar().setTitle("New URL");
            // A new entry starts with the SSH and key sections hidden, which matches what
            // onCheckedChanged shows for unchecked switches.
            findViewById(R.id.layout_ssh).setVisibility(View.GONE);
            findViewById(R.id.layout_private).setVisibility(View.GONE);

            EditText pt = findViewById(R.id.port);
            EditText ssh_pt = findViewById(R.id.ssh_port);
            EditText local_pt = findViewById(R.id.local_port);
            EditText connect_ti = findViewById(R.id.connect_timeout);
            EditText query_ti = findViewById(R.id.query_timeout);
            // Ports and both timeouts get the same SettingsActivity.InputFilterMinMax, built with
            // the bounds "1" and "65535".
            pt.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            ssh_pt.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            local_pt.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            connect_ti.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            query_ti.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
        }
        else
        {
            getSupportActionBar().setTitle("Edit URL");
            EditText edt_host = findViewById(R.id.host);
            EditText edt_port = findViewById(R.id.port);
            EditText edt_database = findViewById(R.id.database);
            EditText edt_user = findViewById(R.id.user);
            EditText edt_password = findViewById(R.id.password);
            Switch chk_ssh = findViewById(R.id.ssh);
            EditText ssh_server = findViewById(R.id.ssh_host);
            EditText ssh_pt = findViewById(R.id.ssh_port);
            EditText ssh_us = findViewById(R.id.ssh_user);
            EditText ssh_ps = findViewById(R.id.ssh_password);
            EditText ssh_local = findViewById(R.id.local_port);
            Switch chk_private = findViewById(R.id.privateKeySwitch);
            EditText edt_key_uri = findViewById(R.id.key_uri);
            EditText edt_key_phr = findViewById(R.id.key_passphrase);
            EditText alt_name = findViewById(R.id.alias);
            EditText connect_ti = findViewById(R.id.connect_timeout);
            EditText query_ti = findViewById(R.id.query_timeout);
            Switch chk_ssl = findViewById(R.id.ssl);
            Switch chk_comp = findViewById(R.id.compression);

            // Filters are installed before setText, so the values copied in from the Intent pass
            // through the same filters as typed input.
            edt_port.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            ssh_pt.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            ssh_local.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            connect_ti.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});
            query_ti.setFilters(new InputFilter[]{new SettingsActivity.InputFilterMinMax("1", "65535")});

            edt_host.setText(host);
            edt_port.setText(port);
            edt_database.setText(database);
            edt_user.setText(user);
            edt_password.setText(password);

            ssh_server.setText(ssh_host);
            ssh_pt.setText(ssh_port);
            ssh_us.setText(ssh_user);
            ssh_ps.setText(ssh_password);
            ssh_local.setText(local_port);
            // The switches are set here, before the listener is attached further down, so
            // onCheckedChanged does not fire. The matching visibility and enabled state are
            // therefore set by hand in each branch.
            if (ssh == 1) {
                chk_ssh.setChecked(true);
            }
            else
            {
                chk_ssh.setChecked(false);
                findViewById(R.id.layout_ssh).setVisibility(View.GONE);
            }
            if (private_key == 1) {
                chk_private.setChecked(true);
                // With key authentication on, the SSH password field is disabled, the same state
                // onCheckedChanged produces when the private-key switch is checked.
                ssh_ps.setEnabled((false));

            }
            else
            {
                chk_private.setChecked(false);
                findViewById(R.id.layout_private).setVisibility(View.GONE);
            }
            edt_key_uri.setText(key_uri);
            edt_key_phr.setText(key_passphrase);
            alt_name.setText(alias);
            connect_ti.setText(connect_timeout);
            query_ti.setText(query_timeout);
            if (ssl == 1) {
                chk_ssl.setChecked(true);
            }
            else
            {
                chk_ssl.setChecked(false);
            }
            if (compression == 1) {
                chk_comp.setChecked(true);
            }
            else
            {
                chk_comp.setChecked(false);
            }
        }
        // The listeners are attached only after both branches have set the switches, so later user
        // toggles, not the initial setChecked calls, drive the section visibility.
        Switch chk_ssh = findViewById(R.id.ssh);
        Switch chk_private = findViewById(R.id.privateKeySwitch);
        chk_ssh.setOnCheckedChangeListener(this);
        chk_private.setOnCheckedChangeListener(this);

        TextInputLayout key_uri_layout = findViewById(R.id.key_uri_layout);
        // The end icon of the main form's key field opens the document picker. It first records
        // that field as the target so the file text lands there.
        key_uri_layout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedColumn = findViewById(R.id.key_uri);
                open();
            }
        });
        Common.applyIM(this);
   }

    /**
     * Starts the system document picker for any openable file type. Its result comes back to
     * onActivityResult under request code 995, which must match the check there.
     */
    void open() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 995);
        }
        catch(Exception e) {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    /**
     * Holds the latest AlertDialog this activity showed, either the password prompt or the error
     * dialog from OpenTask, so onDestroy can dismiss it.
     */
    AlertDialog dialog = null;
    /**
     * Target EditText for the next picked file: the main form's key field or the one inside the
     * password dialog. It is cleared after a successful fill, so a later result with no new click
     * writes nothing.
     */
    EditText selectedColumn = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing a still-showing dialog here keeps it from outliving the activity's window.
        if(dialog != null) {
            if(dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    @Override
    protected void onStart() {
        Common.clearTask(this);
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker can return a null Intent; returning early avoids reading data from
        // it.
        if(intent == null)
            return;
        if (requestCode == 995 && resultCode == Activity.RESULT_OK) {

            Uri uri = intent.getData();
            // A file is read only when a target field was chosen by one of the end-icon clicks.
            if(selectedColumn != null)
                new FileTask(uri).execute();
        }
    }

    /**
     * Reads the picked file as text off the main thread. In doInBackground, data collects the
     * characters and buffer collects an error message; onPostExecute uses an empty buffer as the
     * success test.
     */
    public class FileTask extends AsyncTask<String, Void, Void> {
        ProgressDialog dialog = null;
        StringBuffer buffer = new StringBuffer();
        StringBuffer data = new StringBuffer();
        InputStreamReader fr = null;
        Uri uri;

        FileTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            // Locking orientation keeps a rotation from recreating the activity while the task
            // still refers to this instance and its progress dialog; onPostExecute unlocks it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            dialog = new ProgressDialog(ConnectActivity.this, R.style.MyTheme);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... voids) {
            try {
                // InputStreamReader without a charset decodes with the platform default.
                fr = new InputStreamReader(getContentResolver().openInputStream(uri));
                char[] buf = new char[4096];
                while ( true ) {
                    int len = fr.read(buf, 0, buf.length);
                    if (len == -1) {
                        break;
                    }
                    data.append(buf, 0, len);
                    // The size check runs after each append. For example, a 5000-character file
                    // first appends 4096 characters, which passes because the test is strictly
                    // greater, then 904 more, giving 5000 and the exception. So at most 4096
                    // characters are accepted.
                    if(data.length() > 4096) {
                        throw new Exception("Private key size exceeded 4096");
                    }
                    // Stops reading once the activity is finishing, recording that reason as the
                    // error instead of the file text.
                    if(isFinishing()) {
                        throw new Exception("Activity is finishing");
                    }
                }

            }
            catch (Exception | OutOfMemoryError e) {
                // OutOfMemoryError is caught as well, so a huge file also ends up as a message in
                // buffer.
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            finally {
                if (fr != null) {
                    try {
                        fr.close();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // When the activity is finishing, nothing is dismissed, unlocked or written to the
            // form.
            if(isFinishing())
                return;
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // An empty buffer means the read succeeded; the whole file text then replaces the
            // target field's contents.
            if(buffer.length() == 0) {
                if(selectedColumn != null) {
                    selectedColumn.setText(data.toString());
                    selectedColumn = null;
                }
            }
            else
                Common.toast(ConnectActivity.this, buffer.toString());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The two switches share this listener, so the view id decides which section to update.
        switch(buttonView.getId()) {
            case R.id.ssh:
                View view = findViewById(R.id.layout_ssh);
                if (buttonView.isChecked()) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                break;
            // Key login and password login exclude each other: turning the key on disables the SSH
            // password field and shows the key section; turning it off does the reverse.
            case R.id.privateKeySwitch:
                EditText ssh_pw = findViewById(R.id.ssh_password);
                View layout = findViewById(R.id.layout_private);
                if (buttonView.isChecked()) {
                    ssh_pw.setEnabled(false);
                    layout.setVisibility(View.VISIBLE);
                } else {
                    ssh_pw.setEnabled(true);
                    layout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.connect_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.connect_test:
                try {
                    test();
                }
                catch(Exception e) {
                    e.printStackTrace();
                    Common.toast(this, e.getMessage());
                }
                break;
            case R.id.connect_done:
                try {
                    done();
                }
                catch(Exception e) {
                    e.printStackTrace();
                    Common.toast(this, e.getMessage());
                }
                break;
            case android.R.id.home:
                finish();
                break;
            // Any other item, like Up, closes the activity without returning a result.
            default:
                finish();
                break;
        }
        // Returns true for every item, marking each one as handled here.
        return true;
    }

    void test()
    {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("settings",MODE_PRIVATE);
        // In the "settings" preferences, WIFI_ONLY set to 1 blocks the test unless
        // SettingsActivity.isWiFiConnected reports Wi-Fi.
        int wifionly = prefs.getInt("WIFI_ONLY",0);
        if (wifionly == 1 && !SettingsActivity.isWiFiConnected(getApplicationContext()))
        {
            Common.toast(this,"\"Over Wi-Fi only option\" is enabled, but Wi-Fi is off");
            return;
        }

        EditText edt_host = findViewById(R.id.host);
        EditText edt_port = findViewById(R.id.port);
        EditText edt_database = findViewById(R.id.database);
        EditText edt_user = findViewById(R.id.user);
        EditText edt_password = findViewById(R.id.password);
        Switch chk_ssh = findViewById(R.id.ssh);
        EditText ssh_server = findViewById(R.id.ssh_host);
        EditText ssh_pt = findViewById(R.id.ssh_port);
        EditText ssh_us = findViewById(R.id.ssh_user);
        EditText ssh_ps = findViewById(R.id.ssh_password);
        EditText ssh_local = findViewById(R.id.local_port);
        Switch chk_private = findViewById(R.id.privateKeySwitch);
        EditText edt_key_uri = findViewById(R.id.key_uri);
        EditText edt_key_phr = findViewById(R.id.key_passphrase);
        EditText alt_name = findViewById(R.id.alias);
        EditText connect_ti = findViewById(R.id.connect_timeout);
        EditText query_ti = findViewById(R.id.query_timeout);
        Switch chk_ssl = findViewById(R.id.ssl);
        Switch chk_comp = findViewById(R.id.compression);

        // The database password may be empty here, since an empty one is asked for later in
        // request_connect.
        if (edt_host.getText().toString().isEmpty() || edt_port.getText().toString().isEmpty() || edt_database.getText().toString().isEmpty() ||
                edt_user.getText().toString().isEmpty()) {
            Common.toast(this, "Mandatory field is missing");
            return;
        }
        // SSH fields are required only while the SSH switch is on; the SSH password is never
        // required at this step.
        if (chk_ssh.isChecked() && (ssh_server.getText().toString().isEmpty() || ssh_pt.getText().toString().isEmpty() || ssh_us.getText().toString().isEmpty() ||
                ssh_local.getText().toString().isEmpty())) {
            Common.toast(this, "Mandatory field is missing");
            return;
        }
        // Alias and both timeouts are required whatever the other switches say.
        if (alt_name.getText().toString().isEmpty() || connect_ti.getText().toString().isEmpty() || query_ti.getText().toString().isEmpty()) {
            Common.toast(this, "Mandatory field is missing");
            return;
        }
        String host = edt_host.getText().toString();
        int port = Integer.parseInt(edt_port.getText().toString());
        String database = edt_database.getText().toString();
        String user = edt_user.getText().toString();
        String password = edt_password.getText().toString();
        String ssh_host = ssh_server.getText().toString();
        // With SSH off its ports may be empty; they then take the defaults 22 and 3306.
        int ssh_port = ssh_pt.getText().toString().isEmpty() ? 22 : Integer.parseInt(ssh_pt.getText().toString());
        String ssh_user = ssh_us.getText().toString();
        String ssh_password = ssh_ps.getText().toString();
        int local_port = ssh_local.getText().toString().isEmpty() ? 3306 : Integer.parseInt(ssh_local.getText().toString());
        int ssh = 0, private_key = 0;
        if (chk_ssh.isChecked())
            ssh = 1;
        if (chk_private.isChecked())
            private_key = 1;
        String key_uri = edt_key_uri.getText().toString();
        String key_passphrase = edt_key_phr.getText().toString();
        String alias = alt_name.getText().toString();
        int connect_timeout = Integer.parseInt(connect_ti.getText().toString());
        int query_timeout = Integer.parseInt(query_ti.getText().toString());
        int ssl = 0, compression = 0;
        if (chk_ssl.isChecked())
            ssl = 1;
        if (chk_comp.isChecked())
            compression = 1;

        // Ask for credentials when the database password or the SSH password/key is missing
        boolean isPassword = (password.isEmpty()) ? true : false;
        // The conditional operator groups to the right and && binds tighter than ||. So with key
        // login on, a credential counts as missing when the key field is empty, or when
        // Common.isEncrypted(key_uri) is true and the passphrase is empty. Without key login, only
        // an empty SSH password counts.
        boolean isPW = (private_key == 0) ? ssh_password.isEmpty() : (key_uri.isEmpty() || (Common.isEncrypted(key_uri)) && key_passphrase.isEmpty()) ? true : false;

        // The dialog appears when the database password is empty, or when SSH is on and its
        // credential is missing. For example, with SSH off and an empty SSH password but a
        // database password set, the connection is tested directly.
        if (ssh == 1 && isPW || isPassword) {
            request_connect(host, port, database, user, password, ssh, ssh_host, ssh_port, ssh_user, ssh_password, local_port, private_key, key_uri,
                    key_passphrase, alias, connect_timeout, query_timeout, ssl, compression);
        } else {
            MySQL mysql = new MySQL(host, port, database, user, password, ssh, ssh_host, ssh_port, ssh_user, ssh_password, local_port, private_key, key_uri,
                    key_passphrase, alias, connect_timeout, query_timeout, ssl, compression);
            new OpenTask(mysql).execute();
        }
    }

    /**
     * Opens a connection on a background thread to test it, then closes it again off the UI
     * thread. An empty buffer after mysql_open counts as success and any text in it is the error
     * shown.
     */
    public class OpenTask extends AsyncTask<String, Void, Void> {
        /**
         * This field shadows the activity's dialog field; the activity's one is reached as
         * ConnectActivity.this.dialog.
         */
        ProgressDialog dialog = null;
        MySQL mysql = null;
        StringBuffer buffer = new StringBuffer();

        OpenTask(MySQL mysql) {
            this.mysql = mysql;
        }

        @Override
        protected void onPreExecute() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            dialog = new ProgressDialog(ConnectActivity.this, R.style.MyTheme);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... voids) {
            mysql.mysql_open(buffer, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Even when the activity is finishing, the connection is still closed on a background
            // thread before returning.
            if(isFinishing()) {
                buffer.setLength(0);
                AsyncTask.execute(() -> {
                    mysql.mysql_close(buffer);
                });
                return;
            }
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if(buffer.length() == 0) {
                Common.toast(ConnectActivity.this, "MySQL connect success");
            }
            else {
                // The error dialog is stored in the activity's field, not the task's, so onDestroy
                // can dismiss it.
                ConnectActivity.this.dialog = Common.toastl(ConnectActivity.this, buffer.toString());
            }
            // buffer is cleared before mysql_close writes into it, so the result message above is
            // built only from the open step.
            buffer.setLength(0);
            // mysql_close runs through AsyncTask.execute so closing does not block the UI thread.
            AsyncTask.execute(() -> {
                mysql.mysql_close(buffer);
            });
        }
    }

    /**
     * Builds a dialog asking only for the credentials that apply. With SSH off it asks for the
     * database password. With SSH on and no key it also asks for the SSH password. With key login
     * it asks for the key and passphrase instead. On OK it connects with these values and leaves
     * the form untouched.
     */
    void request_connect(String host, int port, String database, String user, String password, int ssh, String ssh_host, int ssh_port,
                                        String ssh_user, String ssh_password, int local_port, int private_key, String key_uri, String key_passphrase,
                                        String alias, int connect_timeout, int query_timeout, int ssl, int compression) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        TextView view_title = (TextView) inflater.inflate(R.layout.alert_title, null);
        view_title.setText("Please type a password or private key.");
        builder.setCustomTitle(view_title);

        final View passwordView = inflater.inflate(R.layout.password, null);
        TextInputLayout password_layout = passwordView.findViewById(R.id.password_layout);
        TextInputLayout ssh_password_layout = passwordView.findViewById(R.id.ssh_password_layout);
        TextInputLayout key_uri_layout = passwordView.findViewById(R.id.key_uri_layout);
        TextInputLayout key_passphrase_layout = passwordView.findViewById(R.id.key_passphrase_layout);

        // The database password field is never hidden, so it stays editable in every case.
        if(ssh == 0)
        {
            ssh_password_layout.setVisibility(View.GONE);
            key_uri_layout.setVisibility(View.GONE);
            key_passphrase_layout.setVisibility(View.GONE);
        }
        else
        {
            if(private_key == 0)
            {
                key_uri_layout.setVisibility(View.GONE);
                key_passphrase_layout.setVisibility(View.GONE);
            }
            else
            {
                ssh_password_layout.setVisibility(View.GONE);
            }
        }
        // The dialog has its own key field, so the file picker target is switched to it; FileTask
        // then fills the dialog, not the form.
        key_uri_layout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedColumn = passwordView.findViewById(R.id.key_uri);
                open();
            }
        });

        // Each field starts with the form's current value, so the user only fills in what is
        // missing.
        password_layout.getEditText().setText(password);
        ssh_password_layout.getEditText().setText(ssh_password);
        key_uri_layout.getEditText().setText(key_uri);
        key_passphrase_layout.getEditText().setText(key_passphrase);

        builder.setView(passwordView);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Values come from the dialog fields at the moment OK is pressed, including hidden
                // ones, which still hold the prefilled form values.
                MySQL mysql = new MySQL(host, port, database, user, password_layout.getEditText().getText().toString(), ssh, ssh_host, ssh_port,
                                        ssh_user, ssh_password_layout.getEditText().getText().toString(), local_port, private_key,
                                        key_uri_layout.getEditText().getText().toString(), key_passphrase_layout.getEditText().getText().toString(),
                                        alias, connect_timeout, query_timeout, ssl, compression);
                new OpenTask(mysql).execute();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Kept in the activity's dialog field so onDestroy can dismiss the prompt if the activity
        // goes away while it is open.
        dialog = builder.show();
        // Called after show(), since an AlertDialog's buttons exist only once it is shown.
        Common.setDialogButtonColor(dialog, this, false);
    }

    /**
     * Runs the same checks and parsing as test(), without the Wi-Fi check or any connection
     * attempt, and returns the values to the caller.
     */
    void done()
    {
        EditText edt_host = findViewById(R.id.host);
        EditText edt_port = findViewById(R.id.port);
        EditText edt_database = findViewById(R.id.database);
        EditText edt_user = findViewById(R.id.user);
        EditText edt_password = findViewById(R.id.password);
        EditText ssh_server = findViewById(R.id.ssh_host);
        EditText ssh_pt = findViewById(R.id.ssh_port);
        EditText ssh_us = findViewById(R.id.ssh_user);
        EditText ssh_ps = findViewById(R.id.ssh_password);
        EditText ssh_local = findViewById(R.id.local_port);
        Switch chk_ssh = findViewById(R.id.ssh);
        Switch chk_private = findViewById(R.id.privateKeySwitch);
        EditText edt_key_uri = findViewById(R.id.key_uri);
        EditText edt_key_phr = findViewById(R.id.key_passphrase);
        EditText alt_name = findViewById(R.id.alias);
        EditText connect_ti = findViewById(R.id.connect_timeout);
        EditText query_ti = findViewById(R.id.query_timeout);
        Switch chk_ssl = findViewById(R.id.ssl);
        Switch chk_comp = findViewById(R.id.compression);

        if (edt_host.getText().toString().isEmpty() || edt_port.getText().toString().isEmpty() || edt_database.getText().toString().isEmpty() ||
                edt_user.getText().toString().isEmpty()) {
            Common.toast(this, "Mandatory field is missing");
            return;
        }
        if (chk_ssh.isChecked() && (ssh_server.getText().toString().isEmpty() || ssh_pt.getText().toString().isEmpty() || ssh_us.getText().toString().isEmpty() ||
                ssh_local.getText().toString().isEmpty())) {
            Common.toast(this, "Mandatory field is missing");
            return;
        }
        if (alt_name.getText().toString().isEmpty() || connect_ti.getText().toString().isEmpty() || query_ti.getText().toString().isEmpty()) {
            Common.toast(this, "Mandatory field is missing");
            return;
        }
        String host = edt_host.getText().toString();
        int port = Integer.parseInt(edt_port.getText().toString());
        String database = edt_database.getText().toString();
        String user = edt_user.getText().toString();
        String password = edt_password.getText().toString();
        String ssh_host = ssh_server.getText().toString();
        // With SSH off its ports may be empty; they then take the defaults 22 and 3306.
        int ssh_port = ssh_pt.getText().toString().isEmpty() ? 22 : Integer.parseInt(ssh_pt.getText().toString());
        String ssh_user = ssh_us.getText().toString();
        String ssh_password = ssh_ps.getText().toString();
        int local_port = ssh_local.getText().toString().isEmpty() ? 3306 : Integer.parseInt(ssh_local.getText().toString());
        int ssh = 0, private_key = 0;
        if (chk_ssh.isChecked())
            ssh = 1;
        if (chk_private.isChecked())
            private_key = 1;
        String key_uri = edt_key_uri.getText().toString();
        String key_passphrase = edt_key_phr.getText().toString();
        String alias = alt_name.getText().toString();
        int connect_timeout = Integer.parseInt(connect_ti.getText().toString());
        int query_timeout = Integer.parseInt(query_ti.getText().toString());
        int ssl = 0, compression = 0;
        if (chk_ssl.isChecked())
            ssl = 1;
        if (chk_comp.isChecked())
            compression = 1;

        // The result uses the same extra keys that onCreate reads. Ports, timeouts and the four
        // flags are put as ints, while onCreate reads the ports and timeouts with getStringExtra.
        Intent intent = new Intent();
        intent.putExtra("index", index);
        intent.putExtra("host", host);
        intent.putExtra("port", port);
        intent.putExtra("database", database);
        intent.putExtra("user",user);
        intent.putExtra("password",password);
        intent.putExtra("ssh",ssh);
        intent.putExtra("ssh_host",ssh_host);
        intent.putExtra("ssh_port",ssh_port);
        intent.putExtra("ssh_user",ssh_user);
        intent.putExtra("ssh_password",ssh_password);
        intent.putExtra("local_port",local_port);
        intent.putExtra("private_key",private_key);
        intent.putExtra("key_uri",key_uri);
        intent.putExtra("key_passphrase",key_passphrase);
        intent.putExtra("alias",alias);
        intent.putExtra("connect_timeout",connect_timeout);
        intent.putExtra("query_timeout",query_timeout);
        intent.putExtra("ssl",ssl);
        intent.putExtra("compression",compression);

        // RESULT_OK is set only after every check has passed; an early return leaves the activity
        // open with no result set.
        setResult(Activity.RESULT_OK,intent);
        finish();
    }
}
