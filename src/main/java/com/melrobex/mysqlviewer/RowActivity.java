/*
 * Shows one database row as a list of column/value pairs that can be searched, and exports that
 * row as a JSON, CSV or HTML file. onCreate reads two parallel lists from BigBundle, where entry i
 * of rows is the value for entry i of columns, and loads them into RecyclerAdapter. The search
 * view sends every query to the adapter's filter. For export, the options menu opens a format
 * chooser, which starts a create-document picker with a request code. onActivityResult maps that
 * code to an AsyncTask that writes the chosen Uri on a background thread, then reports through a
 * snackbar or a toast. The adapter setup and all three tasks read the same rows and columns
 * fields.
 */
package com.melrobex.mysqlviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.opencsv.CSVWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RowActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Keeps the format chooser from export() so onDestroy can dismiss it if it is still showing.
     */
    AlertDialog dialog = null;
    SearchView searchView;
    RecyclerAdapter adapter;

    /**
     * The values of the single row, in the same order as columns; the loop in onCreate runs over
     * rows.size() and reads columns at the same index, so columns needs at least as many entries.
     */
    ArrayList<String> rows;
    ArrayList<String> columns;
    /**
     * The search text saved before recreation, restored in onCreate and put back into the search
     * view once onCreateOptionsMenu creates it.
     */
    String filterString;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        Common.applyScale(newBase, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_row);

        @ColorInt int textColorPrimary = Common.getThemeColor(this, android.R.attr.textColorPrimary);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(title);

        // recyclerview
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RecyclerAdapter(textColorPrimary);
        recyclerView.setAdapter(adapter);

        // On first creation both lists come from the launching intent through BigBundle's extra
        // accessors; after recreation they come from the copies onSaveInstanceState stored under
        // the same keys.
        if (savedInstanceState == null) {
            rows = BigBundle.getStringArrayListExtra("row_rows");
            columns = BigBundle.getStringArrayListExtra("row_columns");
        } else {
            rows = BigBundle.getStringArrayList("row_rows");
            columns = BigBundle.getStringArrayList("row_columns");
        }

        // add items
        for (int i=0; i<rows.size(); ++i)
            adapter.addItem(columns.get(i), rows.get(i));

        // Apply filter
        applyFilter();

        // The filter is applied before the menu exists, so searchView is still null and
        // applyFilter uses "". That call is still needed, because addItem only fills the adapter's
        // copies and the visible list stays empty until filter runs. The saved query is applied
        // later, in onCreateOptionsMenu.
        if (savedInstanceState != null) {
            filterString = savedInstanceState.getString("filter");
        }

        // AdMob
        mAdView = findViewById(R.id.adView);
        // Premium users get the banner hidden; everyone else gets an ad request loaded into it.
        if (Billing.premiumPurchased) {
            mAdView.setVisibility(View.GONE);
        }
        else {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }

        Common.applyIM(this);
    }

    private AdView mAdView;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A chooser that is still open is dismissed so it does not stay attached to the window of
        // a destroyed activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Falls back to an empty query, which shows every item, whenever the search view has not been
     * created yet.
     */
    void applyFilter() {
        if (searchView != null)
            adapter.filter(searchView.getQuery().toString());
        else
            adapter.filter("");
    }

    @Override
    protected void onStart() {
        Common.clearTask(this);
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The row data goes into BigBundle rather than outState; only the short filter string is
        // stored in the Bundle itself.
        BigBundle.putStringArrayList("row_rows", rows);
        BigBundle.putStringArrayList("row_columns", columns);

        if (searchView != null) {
            outState.putString("filter", searchView.getQuery().toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.row_menu, menu);

        // searchView is only assigned here, so code that runs before the menu is inflated sees it
        // as null.
        searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        searchView.setOnQueryTextListener(this);

        // setIconified(false) expands the search box and clearFocus keeps the keyboard closed.
        // setQuery with submit false then restores the text, which calls onQueryTextChange and
        // filters the list again.
        if (filterString != null && !filterString.isEmpty()) {
            searchView.setIconified(false);
            searchView.clearFocus();
            searchView.setQuery(filterString, false );
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returns false so the search view keeps its default handling; filtering happens on every
        // keystroke.
        adapter.filter(s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        adapter.filter(s);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any other item, including the toolbar's up arrow, closes the activity.
        if (id == R.id.row_export) {
            export();
        }
        else {
            finish();
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker can return no data; such results are ignored.
        if (data == null)
            return;

        // The request codes match the ones the save methods pass: 999 from saveQuery (JSON), 993
        // from saveCSV and 990 from saveHTML. Each result Uri starts a new task of the matching
        // type.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            new ExportTask(uri).execute();
        }
        else if (requestCode == 993 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            new CSVExportTask(uri).execute();
        }
        else if (requestCode == 990 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            new HTMLExportTask(uri).execute();
        }
    }

    void export() {

        // The array order must match the switch cases below: index 0 is JSON, 1 is CSV and 2 is
        // HTML.
        final String[] formats = {"JSON", "CSV", "HTML"};
        final @ColorInt int mainColor = Common.getThemeColor(this, android.R.attr.colorAccent);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Select Format");
        builder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        // Tapping a format starts its save at once and closes the chooser, so no confirm button is
        // needed. JSON is pre-checked as item 0.
        builder.setSingleChoiceItems(formats, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        saveQuery();
                        break;
                    case 1:
                        saveCSV();
                        break;
                    case 2:
                        saveHTML();
                        break;
                }
                dialogInterface.dismiss();
            }
        });
        dialog = builder.show();
        // The button can only be fetched after show(), because the dialog's views are created
        // there.
        Button btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btn.setTextColor(mainColor);
    }

    void saveQuery() {

        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Suggests a name made of "row_", then 8 date digits, an underscore and 6 time digits,
            // then ".json".
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE
                    , "row_"
                            + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())
                            + ".json");
            // The picker's answer arrives in onActivityResult with code 999.
            startActivityForResult(intent, 999);
        }
        catch (Exception e) {
            // Errors such as no app being able to handle the create-document intent are shown as a
            // toast instead of crashing.
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    void saveCSV() {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Same picker flow as the JSON export, with a CSV type and name; the result comes back
            // with code 993.
            intent.setType("text/comma-separated-values");      // text/csv
            intent.putExtra(Intent.EXTRA_TITLE
                    , "row_"
                            + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())
                            + ".csv");
            startActivityForResult(intent, 993);
        }
        catch (Exception e) {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    void saveHTML() {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Same picker flow, with an HTML type and name; the result comes back with code 990.
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_TITLE
                    , "row_"
                            + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date())
                            + ".html");
            startActivityForResult(intent, 990);
        }
        catch (Exception e) {
            e.printStackTrace();
            Common.toast(this, e.getMessage());
        }
    }

    // ###########################################################################################
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ItemViewHolder> {

        /**
         * Holds the name and value TextViews of one row_item view so binding does not search the
         * layout again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            private TextView column = null;
            private TextView value = null;
            private View itemView = null;

            ItemViewHolder(View itemView) {
                super(itemView);

                this.itemView = itemView;
                column  = this.itemView.findViewById(R.id.column);
                value   = this.itemView.findViewById(R.id.value);
            }

            void onBind(String _column, String _value) {
                column.setText(_column);
                value.setText(_value);
            }
        }

        /**
         * columns and values are the visible, filtered lists read by the adapter. The two Copy
         * lists hold every pair passed to addItem and are only read by filter.
         */
        private ArrayList<String> columns = new ArrayList<>();
        private ArrayList<String> values = new ArrayList<>();
        private ArrayList<String> columnsCopy = new ArrayList<>();
        private ArrayList<String> valuesCopy = new ArrayList<>();
        /**
         * Text colour for the column-name TextView, taken from the theme's primary text colour.
         */
        private int color;

        RecyclerAdapter(int color) {
            this.color = color;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.row_item, parent, false);
            // Colouring is done once per inflated view, since recycled holders reuse the same
            // view.
            TextView tv = view.findViewById(R.id.column);
            tv.setTextColor(color);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            holder.onBind(columns.get(position), values.get(position));
        }

        @Override
        public int getItemCount() {
            // Counts values, which filter always keeps the same length as columns.
            return values.size();
        }

        void addItem(String _column, String _value) {
            columnsCopy.add(_column);
            valuesCopy.add(_value);
        }

        /**
         * An empty query copies every pair back into the visible lists. Any other query keeps
         * pairs whose name or value contains it, ignoring case. For example, "ID" keeps a column
         * named "user_id", because both sides are lowercased to compare "id". notifyDataSetChanged
         * then redraws the whole list.
         */
        public void filter(String filter) {
            if (filter.isEmpty()) {
            	columns.clear();
				columns.addAll(columnsCopy);
				values.clear();
				values.addAll(valuesCopy);
            }
            else {
				columns.clear();
				values.clear();
				for (int i=0; i<columnsCopy.size(); ++i) {

					String column = columnsCopy.get(i);
					String value = valuesCopy.get(i);
					// A null value counts as "" only for matching; the original null is what gets
					// added to the visible list.
					if (value == null)
						value = "";

					if (column.toLowerCase().contains(filter.toLowerCase())
						|| value.toLowerCase().contains(filter.toLowerCase())) {
						columns.add(columnsCopy.get(i));
						values.add(valuesCopy.get(i));
					}
				}
            }
            notifyDataSetChanged();
        }
    }

    // ###########################################################################################
    public class ExportTask extends AsyncTask<String, Void, Void> {

        /**
         * buffer collects the error message. An empty buffer in onPostExecute means the export
         * succeeded.
         */
        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        OutputStream output = null;
        Uri uri;

        ExportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() { // runs before start execution
            // Locking the orientation stops a rotation from recreating the activity while the task
            // holds references to it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(RowActivity.this, R.style.MyTheme);
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {     // runs on background thread
            try {

                // Writes to the document the user created in the picker.
                output = getApplicationContext().getContentResolver().openOutputStream(uri);

                // Column names become JSON keys, so a repeated name keeps only its last value.
                // Putting a null value removes the key instead of writing JSON null.
                JSONObject json = new JSONObject();
                for (int i = 0; i < rows.size(); ++i) {
                    json.put(columns.get(i), rows.get(i));
                    // Stops building as soon as the activity is finishing; onPostExecute then
                    // returns early, so this message is never shown.
                    if (isFinishing()) {
                        throw new Exception("Activity is finishing");
                    }
                }

                // getBytes uses the platform default charset, which is UTF-8 on Android.
                output.write(json.toString().getBytes());
                output.flush();
            }
            catch (Exception | OutOfMemoryError e) {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            finally {
                if (output != null) {
                    try {
                        output.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {  // runs on ui thread
            super.onPostExecute(result);

            // When the activity is finishing, nothing is touched: the progress dialog and the
            // orientation lock are left as they are.
            if (isFinishing()) {
                return;
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            // The count shown is rows.size(), which is the number of values, and the message calls
            // them columns.
            if (buffer.length() == 0) { // ok
                View view = findViewById(R.id.coordinator);
                Common.snackbar(getApplicationContext(), rows.size() + " columns exported", view);
            }
            else {
                Common.toast(RowActivity.this, buffer.toString());
            }
        }
    }

    public class CSVExportTask extends AsyncTask<String, Void, Void> {

        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        OutputStream output = null;
        Uri uri;

        CSVExportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() { // runs before start execution
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(RowActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {     // runs on background thread
            try {
                output = getContentResolver().openOutputStream(uri);
                CSVWriter writer = new CSVWriter(new OutputStreamWriter(output));

                // Writes two CSV records: a header line of column names, then one line with the
                // row's values.
                writer.writeNext(columns.toArray(new String[0]));
                writer.writeNext(rows.toArray(new String[0]));

                // The finishing check runs only after both lines are written. Throwing here skips
                // writer.close, so any text still buffered in the writer is never written.
                if (isFinishing()) {
                    throw new Exception("Activity is finishing");
                }

                // Closing the CSVWriter flushes the OutputStreamWriter into output; the close in
                // the finally block then has nothing left to flush.
                writer.close();
            }
            catch (Exception | OutOfMemoryError e) {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            finally {
                if (output != null) {
                    try {
                        output.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {  // runs on ui thread
            super.onPostExecute(result);

            if (isFinishing()) {
                return;
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0) { // ok
                View view = findViewById(R.id.coordinator);
                Common.snackbar(getApplicationContext(), rows.size() + " columns exported", view);
            }
            else {
                Common.toast(RowActivity.this, buffer.toString());
            }
        }
    }

    public class HTMLExportTask extends AsyncTask<String, Void, Void> {

        ProgressDialog pd = null;
        StringBuffer buffer = new StringBuffer();
        OutputStream output = null;
        Uri uri;

        /**
         * pre-wrap keeps line breaks inside values, and the fixed layout with overflow-wrap breaks
         * long values so they stay within the page width.
         */
        String css = "table {\n"
                + "width:100%;\n"
                + "table-layout:fixed;\n"
                + "overflow-wrap:break-word;\n"
                + "border-collapse:separate;\n"
                + "border:solid black 1px;\n"
                + "border-radius:6px;\n"
                + "-moz-border-radius:6px;\n"
                + "margin:5px;\n"
                + "}\n\n"
                + "td, th {\n"
                + "border-left:solid black 1px;\n"
                + "border-top:solid black 1px;\n"
                + "font-size:small;\n"
                + "font-family:sans-serif;\n"
                + "text-overflow:ellipsis;"
                + "overflow:hidden;"
                + "white-space:pre-wrap;\n"  // for line breaks
                + "}\n\n"
                + "th {\n"
                + "border-top:none;\n"
                + "}\n\n"
                + "td:first-child, th:first-child {\n"
                + "border-left:none;\n"
                + "}\n\n"
                + "html {\n"
                + "-webkit-text-size-adjust:none;"
                + "-moz-text-size-adjust:none;"
                + "-ms-text-size-adjust:none;\n"
                + "}\n";

        HTMLExportTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() { // runs before start execution
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            pd = new ProgressDialog(RowActivity.this, R.style.MyTheme);
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(String... params) {     // runs on background thread
            try {
                output = getContentResolver().openOutputStream(uri);

                StringBuffer html = new StringBuffer();

                html.append("<!DOCTYPE html>\n");
                html.append("<html>\n");
                html.append("<head>\n");
                html.append("<meta charset=\"UTF-8\">\n");
                html.append("<style>\n");
                html.append(css);
                html.append("</style>\n");
                html.append("</head>\n");
                html.append("<body>\n");

                // The table is written only when there are columns. Each column name becomes an
                // escaped header cell.
                if (columns.size() > 0) {
                    html.append("<table>\n");

                    for (int i=0; i<columns.size(); ++i) {
                        html.append("<th>")
                                .append(Html.escapeHtml(columns.get(i)))
                                .append("</th>\n");
                    }

                    // Writes a single table row with one cell per value, in the same order as the
                    // headers.
                    if (rows.size() > 0) {
                        html.append("<tr>\n");

                        for (int i = 0; i < rows.size(); ++i) {
                            html.append("<td>");
                            // A null value is written as the literal text NULL, so it can be told
                            // apart from an empty string.
                            if (rows.get(i) == null)
                                html.append("NULL");
                            else
                                html.append(Html.escapeHtml(rows.get(i)));
                            html.append("</td>\n");

                            // Checked after every cell, so a long row stops soon after the
                            // activity starts finishing.
                            if (isFinishing()) {
                                throw new Exception("Activity is finishing");
                            }
                        }
                        html.append("</tr>\n");
                    }
                    html.append("</table>\n");
                }

                html.append("</body>\n")
                    .append("</html>");

                // The bytes use the default charset, UTF-8 on Android, which matches the meta
                // charset declared in the head.
                output.write(html.toString().getBytes());
                output.flush();
            }
            catch (Exception | OutOfMemoryError e) {
                buffer.append(e.getMessage());
                e.printStackTrace();
            }
            finally {
                if (output != null) {
                    try {
                        output.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {  // runs on ui thread
            // Same completion handling as the JSON task: dismiss, unlock the orientation, then
            // show a snackbar or the error toast.
            super.onPostExecute(result);

            if (isFinishing()) {
                return;
            }

            if (pd.isShowing()) {
                pd.dismiss();
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (buffer.length() == 0) { // ok
                View view = findViewById(R.id.coordinator);
                Common.snackbar(getApplicationContext(), rows.size() + " columns exported", view);
            }
            else {
                Common.toast(RowActivity.this, buffer.toString());
            }
        }
    }
}
