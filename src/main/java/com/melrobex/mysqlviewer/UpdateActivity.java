/*
 * Builds and runs one INSERT, UPDATE or DELETE statement against a table from an Android form. The
 * starting intent, or the saved state after recreation, supplies column names, types, original row
 * values and key columns. onCreate inflates one editable row per column, each with a value box and
 * a String/NULL/Function choice, and for updates adds a second panel of condition rows behind a
 * switch. The done action reads those rows back in column order into parallel value and bind-code
 * lists (0 string, 1 NULL, 2 function) and hands them to an AsyncTask that runs the statement on
 * the shared MySQL instance. Each task reports through a StringBuffer, where empty means success,
 * then records the SQL in history and in the static Log that the profile screen reads.
 */
package com.melrobex.mysqlviewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.MenuCompat;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateActivity
  extends AppCompatActivity
  implements View.OnClickListener {
  /**
   * Static, so one set of profile values is kept for the last statement run from any instance of
   * this screen; profile() reads it and each task's onPostExecute fills it.
   */
  static Log log = new Log();

  /**
   * Database and table as received; the table actually used in statements is read from the
   * tableName box at run time, so it may differ from this.
   */
  String database = null;
  String table = null;
  History history = null;

  /**
   * Operation name compared against "Insert", "Update" and "Delete"; it selects which panels are
   * built, which rows are hidden and which statement the done action runs.
   */
  String type = null;
  /**
   * columns, types and rows are parallel lists indexed by column position, and the inflated form
   * rows follow the same order; rows holds the original values, where a null entry means SQL NULL
   * and the whole list may be null for a blank insert form.
   */
  ArrayList<String> columns = null;
  ArrayList<String> types = null;
  ArrayList<String> rows = null;
  /**
   * Subset of columns used as the condition for update and delete; when it is empty every column
   * takes part.
   */
  ArrayList<String> keycolumns = null;
  /**
   * -1 shows every column; any other value is the position of the single column left visible in
   * the first panel.
   */
  int index = 0;

  MySQL mysql = null;
  /**
   * Value text and bind code of each first-panel row at the last onSaveInstanceState, read back
   * when onCreate restores; the ...2 lists hold the same for the condition panel.
   */
  ArrayList<String> savedRows = null;
  ArrayList<Integer> savedBind = null;
  ArrayList<String> savedRows2 = null;
  ArrayList<Integer> savedBind2 = null;
  /**
   * Table name as edited by the user when state was saved, so recreation keeps the edit rather
   * than the original table.
   */
  String savedTable = null;
  /**
   * The value box whose bookmark button was pressed last; onActivityResult writes the chosen
   * bookmark into it and then clears it.
   */
  EditText selectedColumn = null;
  /**
   * Last long message dialog shown, kept so onDestroy can dismiss it.
   */
  AlertDialog dialog = null;
  /**
   * Set by historyAdd and cleared by onPause after saving, so history is written only when
   * something new was added.
   */
  boolean dirty = false;
  /**
   * Autocommit switch in the action bar; stays null until onCreateOptionsMenu runs, which is why
   * applyCommit checks it.
   */
  SwitchCompat switchView = null;

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(newBase);
    Common.applyScale(newBase, this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // フォントを適用する
    Common.applyFont(this);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update);

    // Falls back to the null instance so mysql is never null afterwards and reads such as
    // mysql.alias in the listeners below do not need their own checks.
    mysql = MySQL.getInstance();
    if (mysql == null) {
      mysql = MySQL.getNullInstance();
    }

    setSupportActionBar(findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // データを取得し保存する
    if (savedInstanceState == null) {
      // Fresh start: values come from the intent and the large lists from BigBundle; log.query is
      // cleared so profile() reports an empty profile until a statement runs here.
      Intent intent = getIntent();
      index = intent.getIntExtra("index", -1);
      type = intent.getStringExtra("type");
      database = intent.getStringExtra("database");
      table = intent.getStringExtra("table");
      columns = BigBundle.getStringArrayListExtra("columns");
      types = BigBundle.getStringArrayListExtra("types");
      rows = BigBundle.getStringArrayListExtra("rows");
      keycolumns = BigBundle.getStringArrayListExtra("keycolumns");
      log.query = null;
    } else {
      // Recreation: the same values come back from the saved Bundle and BigBundle, together with
      // the user's edits in the saved_* lists.
      index = savedInstanceState.getInt("index", -1);
      type = savedInstanceState.getString("type");
      database = savedInstanceState.getString("database");
      table = savedInstanceState.getString("table");
      columns = BigBundle.getStringArrayList("columns");
      types = BigBundle.getStringArrayList("types");
      rows = BigBundle.getStringArrayList("rows");
      keycolumns = BigBundle.getStringArrayList("keycolumns");
      savedRows = BigBundle.getStringArrayList("saved_rows");
      savedBind = BigBundle.getIntegerArrayList("saved_bind");
      savedRows2 = BigBundle.getStringArrayList("saved_rows2");
      savedBind2 = BigBundle.getIntegerArrayList("saved_bind2");
      savedTable = savedInstanceState.getString("saved_table");
    }

    EditText tableName = findViewById(R.id.tableName);
    if (savedInstanceState == null) {
      tableName.setText(table);
    } else {
      tableName.setText(savedTable);
    }
    // For example type "Update" and database "shop" give the title "Update@shop".
    getSupportActionBar().setTitle(type + "@" + database);

    ImageButton profile = findViewById(R.id.profile);
    profile.setOnClickListener(this);

    ImageButton history = findViewById(R.id.history);
    history.setOnClickListener(this);

    ImageButton info = findViewById(R.id.info);
    info.setOnClickListener(this);

    ImageButton more = findViewById(R.id.more);
    more.setOnClickListener(this);

    TooltipCompat.setTooltipText(profile, "Open profile");
    TooltipCompat.setTooltipText(history, "Open history");
    TooltipCompat.setTooltipText(info, "Info");
    TooltipCompat.setTooltipText(more, "More");

    LinearLayout recyclerView = findViewById(R.id.recyclerView);
    // One update_item row per column, added in column order; insert, update, delete, clear and
    // onSaveInstanceState all rely on getChildAt(i) matching columns.get(i).
    for (int i = 0; i < columns.size(); i++) {
      LayoutInflater inflater
              = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      View child = inflater.inflate(R.layout.update_item, recyclerView, false);

      // 最初の項目にプロファイルとインフォ
      if (i == 0) {
        ImageButton profile2 = child.findViewById(R.id.profile);
        profile2.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              profile();
            }
          }
        );
        TooltipCompat.setTooltipText(profile2, "Open profile");

        ImageButton info3 = child.findViewById(R.id.info);
        info3.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              info();
            }
          }
        );
        TooltipCompat.setTooltipText(info3, "Info");
      } else {
        ImageButton profile2 = child.findViewById(R.id.profile);
        profile2.setVisibility(View.GONE);

        ImageButton info3 = child.findViewById(R.id.info);
        info3.setVisibility(View.GONE);
      }

      TextView column = child.findViewById(R.id.column);
      EditText value = child.findViewById(R.id.value);

      RadioGroup group = child.findViewById(R.id.group);
      ImageButton bookmarks = child.findViewById(R.id.bookmarks);
      bookmarks.setOnClickListener(
        view -> {
          // Remember which box asked for a bookmark; request code 998 is matched in
          // onActivityResult.
          selectedColumn = value;

          Intent intent = new Intent(getApplicationContext(), BookmarkActivity.class);
          intent.putExtra("database", database);
          intent.putExtra("url", mysql.alias);
          startActivityForResult(intent, 998);
        }
      );

      TooltipCompat.setTooltipText(bookmarks, "Open bookmark");

      // Key columns get a leading star, so key column id of type int is labelled "*id int" and a
      // plain column name of type varchar(20) is labelled "name varchar(20)".
      if (keycolumns.contains(columns.get(i))) {
        column.setText("*" + columns.get(i) + " " + types.get(i));
      } else {
        column.setText(columns.get(i) + " " + types.get(i));
      }
      if (savedInstanceState == null) {
        if (rows == null) {
          value.setText(null);
        } else {
          if (type.equals("Insert")) {
            value.setText(rows.get(i));
          } else if (type.equals("Update")) {
            value.setText(rows.get(i));
          } else {
            value.setText(rows.get(i));
          }
          // An original NULL selects the NULL choice and disables the box, since it holds no text
          // to edit.
          if (rows.get(i) == null) {
            RadioButton null2 = child.findViewById(R.id.null2);
            null2.setChecked(true);
            value.setEnabled(false);
          }
        }
      } else {
        if (type.equals("Insert")) {
          value.setText(savedRows.get(i));
        } else if (type.equals("Update")) {
          value.setText(savedRows.get(i));
        } else {
          value.setText(savedRows.get(i));
        }

        // Bind codes restore the choice: 0 string, 1 NULL, 2 function; NULL also disables the box
        // because the listener below is not yet attached and will not do it.
        switch (savedBind.get(i)) {
          case 0: {
            RadioButton null2 = group.findViewById(R.id.string);
            null2.setChecked(true);
            break;
          }
          case 1: {
            RadioButton null2 = group.findViewById(R.id.null2);
            null2.setChecked(true);
            value.setEnabled(false);
            break;
          }
          case 2: {
            RadioButton null2 = group.findViewById(R.id.function);
            null2.setChecked(true);
            break;
          }
        }
      }
      // Attached after the initial choice is set, so restoring state fires no listener; from here
      // on, picking NULL disables the box and the other two choices enable it.
      group.setOnCheckedChangeListener((group2, checkedId) -> {
        switch (checkedId) {
          case R.id.string:
          case R.id.function:
            value.setEnabled(true);
            break;
          case R.id.null2:
            value.setEnabled(false);
            break;
        }
      });
      recyclerView.addView(child);

      // index指定時はこの項目のみ表示する
      if (index != -1) {
        if (i != index) {
          child.setVisibility(View.GONE);
        }
      }

      // キー列のみ表示する
      if (type.equals("Delete") && keycolumns.size() > 0) {
        if (!keycolumns.contains(columns.get(i))) {
          child.setVisibility(View.GONE);
        }
      }
    }

    // Shows or hides the condition panel; update() reads its entries only while this switch is on.
    Switch where = findViewById(R.id.where);
    where.setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          LinearLayout linear = findViewById(R.id.recyclerView2);
          if (isChecked) {
            linear.setVisibility(View.VISIBLE);
          } else {
            linear.setVisibility(View.GONE);
          }
        }
      }
    );
    // Insert and delete have no separate condition panel, so the switch is hidden; update builds
    // the second panel below.
    switch (type) {
      case "Insert":
      case "Delete": {
        where.setVisibility(View.GONE);
        break;
      }
      case "Update": {
        // Same rows as the first panel but without profile and info buttons; on a fresh start each
        // box is filled from rows, the original values that act as the default condition.
        LinearLayout recyclerView2 = findViewById(R.id.recyclerView2);
        for (int i = 0; i < columns.size(); i++) {
          LayoutInflater inflater
                  = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
          View child = inflater.inflate(R.layout.update_item, recyclerView2, false);
          ImageButton profile2 = child.findViewById(R.id.profile);
          profile2.setVisibility(View.GONE);

          ImageButton info3 = child.findViewById(R.id.info);
          info3.setVisibility(View.GONE);

          TextView column = child.findViewById(R.id.column);
          EditText value = child.findViewById(R.id.value);

          RadioGroup group = child.findViewById(R.id.group);
          ImageButton bookmarks = child.findViewById(R.id.bookmarks);
          bookmarks.setOnClickListener(
            view -> {
              selectedColumn = value;

              Intent intent = new Intent(getApplicationContext(), BookmarkActivity.class);
              intent.putExtra("database", database);
              intent.putExtra("url", mysql.alias);
              startActivityForResult(intent, 998);
            }
          );

          TooltipCompat.setTooltipText(bookmarks, "Open bookmark");

          if (keycolumns.contains(columns.get(i))) {
            column.setText("*" + columns.get(i) + " " + types.get(i));
          } else {
            column.setText(columns.get(i) + " " + types.get(i));
          }
          if (savedInstanceState == null) {
            value.setText(rows.get(i));
            if (rows.get(i) == null) {
              RadioButton null2 = child.findViewById(R.id.null2);
              null2.setChecked(true);
              value.setEnabled(false);
            }
          } else {
            // Restored from the condition panel's own saved lists, using the same 0/1/2 bind codes
            // as the first panel.
            value.setText(savedRows2.get(i));

            switch (savedBind2.get(i)) {
              case 0: {
                RadioButton null2 = group.findViewById(R.id.string);
                null2.setChecked(true);
                break;
              }
              case 1: {
                RadioButton null2 = group.findViewById(R.id.null2);
                null2.setChecked(true);
                value.setEnabled(false);
                break;
              }
              case 2: {
                RadioButton null2 = group.findViewById(R.id.function);
                null2.setChecked(true);
                break;
              }
            }
          }
          group.setOnCheckedChangeListener((group2, checkedId) -> {
            switch (checkedId) {
              case R.id.string:
              case R.id.function:
                value.setEnabled(true);
                break;
              case R.id.null2:
                value.setEnabled(false);
                break;
            }
          });
          recyclerView2.addView(child);

          // キー列のみ表示する
          if (keycolumns.size() > 0) {
            if (!keycolumns.contains(columns.get(i))) {
              child.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
    }

    // Same fallback as for mysql, so historyAdd and onPause can call history without null checks.
    this.history = History.getInstance();
    if (this.history == null) {
      this.history = History.getNullInstance();
    }

    Common.applyIM(this);
  }

  @Override
  protected void onStart() {
    Common.clearTask(this);
    super.onStart();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves only when historyAdd added an entry since the last pause.
    if (dirty) {
      history.save();
      dirty = false;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismissed here so the dialog window does not outlive the activity.
    if (dialog != null) {
      if (dialog.isShowing()) {
        dialog.dismiss();
        dialog = null;
      }
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.history: {
        history();
        break;
      }
      case R.id.info: {
        info();
        break;
      }
      case R.id.more: {
        more();
        break;
      }
      case R.id.profile: {
        profile();
        break;
      }
    }
  }

  /**
   * Adds one history entry; date is log.timestamp, set just before the task started, and url is
   * the connection alias, separate from the alias argument; a JSON failure is shown as a toast and
   * leaves dirty unchanged.
   */
  void historyAdd(String database, String trial, String alias) {
    try {
      JSONObject json = new JSONObject();
      json.put("database", database);
      json.put("query", trial);
      json.put("date", log.timestamp);
      json.put("alias", alias);
      json.put("url", mysql.alias);
      history.put(json);
      dirty = true;
    } catch (Exception e) {
      e.printStackTrace();
      Common.toast(this, e.getMessage());
    }
  }

  void history() {
    Intent intent = new Intent(this, HistoryActivity.class);
    intent.putExtra("standalone", true);
    startActivity(intent);
  }

  void profile() {
    // log.query is null until a task has finished since the last fresh start, so there is nothing
    // to show.
    if (log.query == null) {
      Common.toast(this, "Profile was empty");
      return;
    }

    // Two parallel lists of seven labels and seven values for RowActivity; both durations get an "
    // ms" suffix, for example 12 becomes "12 ms".
    ArrayList<String> row_columns = new ArrayList<>();
    ArrayList<String> row_rows = new ArrayList<>();
    row_columns.add("Timestamp");
    row_columns.add("Database");
    row_columns.add("Query");
    row_columns.add("Result");
    row_columns.add("Query duration");
    row_columns.add("Fetch duration");
    row_columns.add("Plan");
    row_rows.add(log.timestamp);
    row_rows.add(log.database);
    row_rows.add(log.query);
    row_rows.add(log.result);
    row_rows.add(log.query_time + " ms");
    row_rows.add(log.fetch_time + " ms");
    row_rows.add(log.plan);

    Intent intent = new Intent(this, RowActivity.class);
    intent.putExtra("title", "Profile");
    BigBundle.putStringArrayListExtra("row_columns", row_columns);
    BigBundle.putStringArrayListExtra("row_rows", row_rows);
    startActivity(intent);
  }

  void info() {
    dialog = Common.toastl(this,
            "*column means primary key\n" +
            "\n" +
            "S, N, and F each mean:\n" +
            "(S)tring\n" +
            "(N)ULL\n" +
            "(F)unction/Literal\n" +
            "\n" +
            "Statement can be cancelled due to query timeout or back button on the navigation bar\n" +
            "\n" +
            "Closed connection is reopened when autocommit mode is on"
    );
  }

  /**
   * Popup anchored to the more button; only the column_clear item has an action here.
   */
  void more() {
    ImageButton more = findViewById(R.id.more);
    PopupMenu popupMenu = new PopupMenu(this, more);
    popupMenu.setOnMenuItemClickListener(
      item -> {
        if (item.getItemId() == R.id.column_clear) {
          clear();
        }
        return true;
      }
    );
    popupMenu.inflate(R.menu.update_more);
    popupMenu.setGravity(Gravity.RIGHT);
    MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
    popupMenu.show();
  }

  /**
   * Empties every first-panel value and selects String; selecting String fires the group listener,
   * which re-enables boxes that were disabled for NULL. The condition panel is left as it is.
   */
  void clear() {
    LinearLayout recyclerView = findViewById(R.id.recyclerView);
    for (int i = 0; i < columns.size(); i++) {
      View view = recyclerView.getChildAt(i);
      EditText value = view.findViewById(R.id.value);
      value.setText("");

      RadioButton string = view.findViewById(R.id.string);
      string.setChecked(true);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Scalar values go into the Bundle and the lists into BigBundle under the keys onCreate reads
    // back.
    super.onSaveInstanceState(outState);

    outState.putInt("index", index);
    outState.putString("type", type);
    outState.putString("database", database);
    outState.putString("table", table);
    BigBundle.putStringArrayList("columns", columns);
    BigBundle.putStringArrayList("types", types);
    BigBundle.putStringArrayList("rows", rows);
    BigBundle.putStringArrayList("keycolumns", keycolumns);

    // Captures each first-panel row's current text and bind code, in child order, so onCreate can
    // rebuild the same choices.
    savedRows = new ArrayList<>();
    savedBind = new ArrayList<>();
    LinearLayout linear = findViewById(R.id.recyclerView);
    for (int i = 0; i < linear.getChildCount(); i++) {
      View v = linear.getChildAt(i);
      EditText value = v.findViewById(R.id.value);
      savedRows.add(value.getText().toString());

      RadioGroup group = v.findViewById(R.id.group);
      switch (group.getCheckedRadioButtonId()) {
        case R.id.function: {
          savedBind.add(2);
          break;
        }
        case R.id.null2: {
          savedBind.add(1);
          break;
        }
        case R.id.string: {
          savedBind.add(0);
          break;
        }
      }
    }
    BigBundle.putStringArrayList("saved_rows", savedRows);
    BigBundle.putIntegerArrayList("saved_bind", savedBind);

    // Same capture for the condition panel, which has no children unless type is Update.
    savedRows2 = new ArrayList<>();
    savedBind2 = new ArrayList<>();
    LinearLayout linear2 = findViewById(R.id.recyclerView2);
    for (int i = 0; i < linear2.getChildCount(); i++) {
      View v = linear2.getChildAt(i);
      EditText value = v.findViewById(R.id.value);
      savedRows2.add(value.getText().toString());

      RadioGroup group = v.findViewById(R.id.group);
      switch (group.getCheckedRadioButtonId()) {
        case R.id.function: {
          savedBind2.add(2);
          break;
        }
        case R.id.null2: {
          savedBind2.add(1);
          break;
        }
        case R.id.string: {
          savedBind2.add(0);
          break;
        }
      }
    }
    BigBundle.putStringArrayList("saved_rows2", savedRows2);
    BigBundle.putIntegerArrayList("saved_bind2", savedBind2);
    // Saves the edited table name so recreation does not reset it to the original.
    EditText table2 = findViewById(R.id.tableName);
    outState.putString("saved_table", table2.getText().toString());
  }

  void applyCommit() {
    if (switchView != null) {
      // The listener is removed before setChecked so syncing the switch to mysql.autocommit does
      // not start another AutocommitTask, then attached again.
      switchView.setOnCheckedChangeListener(null);
      switchView.setChecked(mysql.autocommit);
      switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          autocommit(isChecked);
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.update_menu, menu);
    MenuCompat.setGroupDividerEnabled(menu, true);
    MenuItem action_switch = menu.findItem(R.id.app_bar_switch);
    // The switch is the action view of the app_bar_switch menu item and is set to the current mode
    // straight away.
    switchView = (SwitchCompat) action_switch.getActionView();
    TooltipCompat.setTooltipText(switchView, "Autocommit");
    applyCommit();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Commit and rollback run their own tasks; done runs the statement for the current type; any
    // other item, including the home button, closes the screen.
    switch (item.getItemId()) {
      case R.id.update_commit: {
        commit();
        break;
      }
      case R.id.update_rollback: {
        rollback();
        break;
      }
      case R.id.update_done: {
        if (type.equals("Insert")) {
          insert();
        } else if (type.equals("Update")) {
          update();
        } else if (type.equals("Delete")) {
          delete();
        }
        break;
      }
      default: {
        finish();
        break;
      }
    }
    return true;
  }

  void commit() {
    new TransactionTask(true).execute();
  }

  void rollback() {
    new TransactionTask(false).execute();
  }

  void autocommit(boolean commit) {
    new AutocommitTask(commit).execute();
  }

  /**
   * Reads every first-panel row, hidden ones included; a NULL choice sends null as the value,
   * otherwise the box text, and the bind code follows the checked choice.
   */
  void insert() {
    EditText name = findViewById(R.id.tableName);
    String table = null;
    ArrayList<String> rows = new ArrayList<>();
    ArrayList<Integer> bind = new ArrayList<>();
    table = name.getText().toString();

    LinearLayout linear = findViewById(R.id.recyclerView);
    for (int i = 0; i < linear.getChildCount(); i++) {
      View v = linear.getChildAt(i);
      EditText value = v.findViewById(R.id.value);
      RadioButton null2 = v.findViewById(R.id.null2);
      if (null2.isChecked()) {
        rows.add(null);
      } else {
        rows.add(value.getText().toString());
      }

      RadioGroup group = v.findViewById(R.id.group);
      switch (group.getCheckedRadioButtonId()) {
        case R.id.function: {
          bind.add(2);
          break;
        }
        case R.id.null2: {
          bind.add(1);
          break;
        }
        case R.id.string: {
          bind.add(0);
          break;
        }
      }
    }

    // Timestamp taken before the task starts; it becomes the profile timestamp and the history
    // date.
    log.timestamp = Common.getDate();
    // Passes the full column and type lists, one entry per form row, with the table name read from
    // the edit box.
    new InsertTask(database, table, this.columns, rows, bind, types).execute();
  }

  /**
   * Builds two sets of parallel lists: the first holds only the changed columns to set, the second
   * the condition columns and values.
   */
  void update() {
    EditText name = findViewById(R.id.tableName);
    String table = null;
    ArrayList<String> columns = new ArrayList<>();
    ArrayList<String> rows = new ArrayList<>();
    ArrayList<Integer> bind = new ArrayList<>();
    ArrayList<String> types = new ArrayList<>();

    ArrayList<String> columns2 = new ArrayList<>();
    ArrayList<String> rows2 = new ArrayList<>();
    ArrayList<Integer> bind2 = new ArrayList<>();
    ArrayList<String> types2 = new ArrayList<>();
    table = name.getText().toString();

    LinearLayout linear = findViewById(R.id.recyclerView);
    for (int i = 0; i < linear.getChildCount(); i++) {
      View v = linear.getChildAt(i);
      EditText value = v.findViewById(R.id.value);
      RadioButton null2 = v.findViewById(R.id.null2);
      RadioGroup group = v.findViewById(R.id.group);
      int id = group.getCheckedRadioButtonId();
      // 0 (string) unless NULL or Function is checked; this local shadows the type field.
      int type = 0;
      switch (id) {
        case R.id.null2: {
          type = 1;
          break;
        }
        case R.id.function: {
          type = 2;
          break;
        }
      }

      // 変更された項目のみ追加
      if (type == 2) {
        columns.add(this.columns.get(i));
        rows.add(value.getText().toString());
        bind.add(2);
        types.add(this.types.get(i));
      } else if (this.rows.get(i) == null) {
        if (!null2.isChecked()) {
          columns.add(this.columns.get(i));
          rows.add(value.getText().toString());
          bind.add(0);
          types.add(this.types.get(i));
        }
      } else if (null2.isChecked()) {
        // NULL であるとき
        columns.add(this.columns.get(i));
        rows.add(null);
        bind.add(1);
        types.add(this.types.get(i));
      } else if (!this.rows.get(i).equals(value.getText().toString())) {
        columns.add(this.columns.get(i));
        rows.add(value.getText().toString());
        bind.add(0);
        types.add(this.types.get(i));
      }
    }

    // 同一データが送信されるのを防ぐため
    if (rows.size() == 0) {
      Common.toast(this, "New and old values are seem to be the same");
      return;
    }

    Switch where = findViewById(R.id.where);
    LinearLayout linear2 = findViewById(R.id.recyclerView2);
    // Child i of the condition panel matches this.columns.get(i), so the key filter below skips
    // both the column and its row together.
    for (int i = 0; i < linear2.getChildCount(); i++) {
      // キー列のみ条件にする
      if (keycolumns.size() > 0) {
        if (!keycolumns.contains(this.columns.get(i))) {
          continue;
        }
      }
      columns2.add(this.columns.get(i));
      types2.add(this.types.get(i));

      View v = linear2.getChildAt(i);
      EditText value = v.findViewById(R.id.value);
      RadioGroup group = v.findViewById(R.id.group);
      // WHEREが有効なら入力値、無効なら元の値を使う
      if (where.isChecked()) {
        switch (group.getCheckedRadioButtonId()) {
          case R.id.function: {
            rows2.add(value.getText().toString());
            bind2.add(2);
            break;
          }
          case R.id.null2: {
            rows2.add(null);
            bind2.add(1);
            break;
          }
          case R.id.string: {
            rows2.add(value.getText().toString());
            bind2.add(0);
            break;
          }
        }
      } else {
        rows2.add(this.rows.get(i));
        if (this.rows.get(i) == null) {
          bind2.add(1);
        } else {
          bind2.add(0);
        }
      }
    }

    log.timestamp = Common.getDate();
    new UpdateTask(database, table,
            columns, rows, bind,
            columns2, rows2, bind2,
            types, types2).execute();
  }

  /**
   * Uses only key columns as the condition when the table has any, otherwise every column, reading
   * each row's value and choice as insert() does.
   */
  void delete() {
    EditText name = findViewById(R.id.tableName);
    String table = null;
    ArrayList<String> columns = new ArrayList<>();
    ArrayList<String> rows = new ArrayList<>();
    ArrayList<Integer> bind = new ArrayList<>();
    ArrayList<String> types = new ArrayList<>();
    table = name.getText().toString();

    LinearLayout linear = findViewById(R.id.recyclerView);
    for (int i = 0; i < linear.getChildCount(); i++) {
      // キー列のみ条件にする
      if (keycolumns.size() > 0) {
        if (!keycolumns.contains(this.columns.get(i))) {
          continue;
        }
      }
      columns.add(this.columns.get(i));
      types.add(this.types.get(i));

      View v = linear.getChildAt(i);
      EditText value = v.findViewById(R.id.value);
      RadioButton null2 = v.findViewById(R.id.null2);
      if (null2.isChecked()) {
        rows.add(null);
      } else {
        rows.add(value.getText().toString());
      }

      RadioGroup group = v.findViewById(R.id.group);
      switch (group.getCheckedRadioButtonId()) {
        case R.id.function: {
          bind.add(2);
          break;
        }
        case R.id.null2: {
          bind.add(1);
          break;
        }
        case R.id.string: {
          bind.add(0);
          break;
        }
      }
    }

    // Timestamp taken before the task starts, as in insert().
    log.timestamp = Common.getDate();
    new DeleteTask(database, table, columns, rows, bind, types).execute();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A null result, such as after pressing back in the bookmark screen, leaves the box unchanged.
    if (data == null) return;
    if (requestCode == 998) {
      if (resultCode == RESULT_OK) {
        if (selectedColumn != null) {
          String query = data.getStringExtra("query");
          // The bookmark's query text replaces the box content; selectedColumn is then cleared so
          // a later result has no target.
          selectedColumn.setText(query);
          selectedColumn = null;
        }
      }
    }
  }

  /**
   * Turns autocommit on or off on a worker thread; an empty buffer afterwards means success,
   * otherwise it holds the error text.
   */
  public class AutocommitTask
          extends AsyncTask<String, Void, Void> {
    ProgressDialog pd = null;
    StringBuffer buffer = new StringBuffer();
    boolean mode = false;

    AutocommitTask(boolean mode) {
      this.mode = mode;
    }

    @Override
    protected void onPreExecute() {
      // 処理中は画面の向きを固定する
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
      // Not cancellable, so the user waits for the mode change to finish.
      pd = new ProgressDialog(UpdateActivity.this, R.style.MyTheme);
      pd.setCancelable(false);
      pd.show();
    }

    @Override
    protected Void doInBackground(String... strings) {
      mysql.mysql_autocommit(mode, buffer);
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);

      // 破棄された時
      if (isFinishing()) return;
      // Skipped entirely while the activity is finishing; otherwise the dialog is closed and
      // rotation is unlocked again.
      if (pd.isShowing()) pd.dismiss();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

      // On failure the message is shown and applyCommit resets the switch to mysql.autocommit, so
      // it matches the mode the connection reports.
      if (buffer.length() == 0) {
        if (mode) {
          Common.toast(UpdateActivity.this,
                  "Autocommit mode is on");
        } else {
          Common.toast(UpdateActivity.this,
                  "Autocommit mode is off");
        }
      } else {
        Common.toast(UpdateActivity.this, buffer.toString());
        applyCommit();
      }
    }
  }

  /**
   * Commits when built with true and rolls back when built with false; the result is read from the
   * buffer in the same way as AutocommitTask.
   */
  public class TransactionTask
          extends AsyncTask<String, Void, Void> {
    ProgressDialog pd = null;
    StringBuffer buffer = new StringBuffer();
    boolean commit = false;

    TransactionTask(boolean commit) {
      this.commit = commit;
    }

    @Override
    protected void onPreExecute() {
      // 処理中は画面の向きを固定する
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
      pd = new ProgressDialog(UpdateActivity.this, R.style.MyTheme);
      pd.setCancelable(false);
      pd.show();
    }

    @Override
    protected Void doInBackground(String... strings) {
      if (commit) {
        mysql.mysql_commit(buffer);
      } else {
        mysql.mysql_rollback(buffer);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);

      // 破棄された時
      if (isFinishing()) return;
      if (pd.isShowing()) pd.dismiss();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

      View view = findViewById(R.id.coordinator);
      // Success is a short snackbar on the coordinator view; an error goes into a long dialog kept
      // in dialog so onDestroy can dismiss it.
      if (buffer.length() == 0) {
        if (commit) {
          Common.snackbar(getApplicationContext(), "Commit", view);
        } else {
          Common.snackbar(getApplicationContext(), "Rollback", view);
        }
      } else {
        dialog = Common.toastl(UpdateActivity.this, buffer.toString());
      }
    }
  }

  /**
   * Runs one insert on a worker thread; count holds the rows affected, and buffer stays empty on
   * success or receives an error or cancellation message.
   */
  public class InsertTask
          extends AsyncTask<String, Void, Void> {
    ProgressDialog pd = null;
    StringBuffer buffer = new StringBuffer();
    String database = null;
    String table = null;
    ArrayList<String> columns = null;
    ArrayList<String> rows = null;
    ArrayList<Integer> bind = null;
    ArrayList<String> types = null;
    int count = 0;

    InsertTask(String database, String table, ArrayList<String> columns,
               ArrayList<String> rows, ArrayList<Integer> bind, ArrayList<String> types) {
      this.database = database;
      this.table = table;
      this.columns = columns;
      this.rows = rows;
      this.bind = bind;
      this.types = types;
    }

    @Override
    protected void onPreExecute() {
      // 処理中は画面の向きを固定する
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
      pd = new ProgressDialog(UpdateActivity.this, R.style.MyTheme);
      // Unlike the transaction tasks, this dialog is set up through Common.setDialogCancelable;
      // doInBackground treats a dialog that is no longer showing as a cancelled request.
      Common.setDialogCancelable(pd, mysql);
      pd.show();
    }

    @Override
    protected Void doInBackground(String... strings) {
      // 破棄された時、ダイアログをキャンセルされた時
      if (!isFinishing() && pd.isShowing()) {
        if (!Common.ping(UpdateActivity.this, buffer, mysql)) return null;
        if (pd.isShowing()) {
          count = mysql.mysql_insert(database, table, columns, rows, buffer, true, bind, types);
        } else {
          buffer.append("Statement cancelled due to client request");
        }
      } else {
        buffer.append("Statement cancelled due to client request");
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);

      // 破棄された時
      if (isFinishing()) return;
      if (pd.isShowing()) pd.dismiss();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

      // Any SQL the connection recorded goes to history, whether the statement succeeded or not.
      if (mysql.sql != null) {
        historyAdd(database, mysql.sql, "?");
      }

      View view = findViewById(R.id.coordinator);
      // On success the profile gets the rows affected, for example 1 gives "1 rows affected", plus
      // the connection's timings and plan; on failure it gets the error text with zero times and
      // no plan.
      if (buffer.length() == 0) {
        log.database = database;
        log.query = mysql.sql;
        log.result = count + " rows affected";
        log.query_time = mysql.query_time;
        log.fetch_time = mysql.fetch_time;
        log.plan = mysql.plan;
        Common.snackbar(getApplicationContext(), count + " rows affected", view);
      } else {
        log.database = database;
        log.query = mysql.sql;
        log.result = buffer.toString();
        log.query_time = 0;
        log.fetch_time = 0;
        log.plan = null;
        dialog = Common.toastl(UpdateActivity.this, buffer.toString());
      }
    }
  }

  /**
   * Runs one update on a worker thread with the two list sets built by update(): the changed
   * columns first, then the condition columns; count and buffer work as in InsertTask.
   */
  public class UpdateTask
          extends AsyncTask<String, Void, Void> {
    ProgressDialog pd = null;
    StringBuffer buffer = new StringBuffer();
    String database = null;
    String table = null;
    ArrayList<String> columns1 = null;
    ArrayList<String> rows1 = null;
    ArrayList<Integer> bind1 = null;
    ArrayList<String> columns2 = null;
    ArrayList<String> rows2 = null;
    ArrayList<Integer> bind2 = null;
    ArrayList<String> types1 = null;
    ArrayList<String> types2 = null;
    int count = 0;

    UpdateTask(String database, String table, ArrayList<String> columns1, ArrayList<String> rows1, ArrayList<Integer> bind1,
               ArrayList<String> columns2, ArrayList<String> rows2, ArrayList<Integer> bind2,
               ArrayList<String> types1, ArrayList<String> types2) {
      this.database = database;
      this.table = table;
      this.columns1 = columns1;
      this.rows1 = rows1;
      this.bind1 = bind1;
      this.columns2 = columns2;
      this.rows2 = rows2;
      this.bind2 = bind2;
      this.types1 = types1;
      this.types2 = types2;
    }

    @Override
    protected void onPreExecute() {
      // 処理中は画面の向きを固定する
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
      pd = new ProgressDialog(UpdateActivity.this, R.style.MyTheme);
      Common.setDialogCancelable(pd, mysql);
      pd.show();
    }

    @Override
    protected Void doInBackground(String... strings) {
      // 破棄された時、ダイアログをキャンセルされた時
      if (!isFinishing() && pd.isShowing()) {
        if (!Common.ping(UpdateActivity.this, buffer, mysql)) return null;
        if (pd.isShowing()) {
          count = mysql.mysql_update(database, table, columns1, rows1, bind1, columns2, rows2, bind2, buffer, true, types1, types2);
        } else {
          buffer.append("Statement cancelled due to client request");
        }
      } else {
        buffer.append("Statement cancelled due to client request");
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);

      // 破棄された時
      if (isFinishing()) return;
      if (pd.isShowing()) pd.dismiss();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

      // Recorded in history and in the profile in the same way as an insert.
      if (mysql.sql != null) {
        historyAdd(database, mysql.sql, "?");
      }

      View view = findViewById(R.id.coordinator);
      if (buffer.length() == 0) {
        log.database = database;
        log.query = mysql.sql;
        log.result = count + " rows affected";
        log.query_time = mysql.query_time;
        log.fetch_time = mysql.fetch_time;
        log.plan = mysql.plan;
        Common.snackbar(getApplicationContext(), count + " rows affected", view);
      } else {
        log.database = database;
        log.query = mysql.sql;
        log.result = buffer.toString();
        log.query_time = 0;
        log.fetch_time = 0;
        log.plan = null;
        dialog = Common.toastl(UpdateActivity.this, buffer.toString());
      }
    }
  }

  /**
   * Runs one delete on a worker thread with the condition lists built by delete(); count and
   * buffer work as in InsertTask.
   */
  public class DeleteTask
          extends AsyncTask<String, Void, Void> {
    ProgressDialog pd = null;
    StringBuffer buffer = new StringBuffer();
    String database = null;
    String table = null;
    ArrayList<String> columns = null;
    ArrayList<String> rows = null;
    ArrayList<Integer> bind = null;
    ArrayList<String> types = null;
    int count = 0;

    DeleteTask(String database, String table, ArrayList<String> columns,
               ArrayList<String> rows, ArrayList<Integer> bind, ArrayList<String> types) {
      this.database = database;
      this.table = table;
      this.columns = columns;
      this.rows = rows;
      this.bind = bind;
      this.types = types;
    }

    @Override
    protected void onPreExecute() {
      // 処理中は画面の向きを固定する
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
      pd = new ProgressDialog(UpdateActivity.this, R.style.MyTheme);
      Common.setDialogCancelable(pd, mysql);
      pd.show();
    }

    @Override
    protected Void doInBackground(String... strings) {
      // 破棄された時、ダイアログをキャンセルされた時
      if (!isFinishing() && pd.isShowing()) {
        if (!Common.ping(UpdateActivity.this, buffer, mysql)) return null;
        if (pd.isShowing()) {
          count = mysql.mysql_delete(database, table, columns, rows, buffer, true, bind, types);
        } else {
          buffer.append("Statement cancelled due to client request");
        }
      } else {
        buffer.append("Statement cancelled due to client request");
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);

      // 破棄された時
      if (isFinishing()) return;
      if (pd.isShowing()) pd.dismiss();
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

      // Recorded in history and in the profile in the same way as an insert.
      if (mysql.sql != null) {
        historyAdd(database, mysql.sql, "?");
      }

      View view = findViewById(R.id.coordinator);
      if (buffer.length() == 0) {
        log.database = database;
        log.query = mysql.sql;
        log.result = count + " rows affected";
        log.query_time = mysql.query_time;
        log.fetch_time = mysql.fetch_time;
        log.plan = mysql.plan;
        Common.snackbar(getApplicationContext(), count + " rows affected", view);
      } else {
        log.database = database;
        log.query = mysql.sql;
        log.result = buffer.toString();
        log.query_time = 0;
        log.fetch_time = 0;
        log.plan = null;
        dialog = Common.toastl(UpdateActivity.this, buffer.toString());
      }
    }
  }

  /**
   * Profile of the last statement: timestamp is set before the task starts, and the other fields
   * when it finishes; profile() shows all seven.
   */
  static class Log {
    String timestamp = null;
    String database = null;
    String query = null;
    String result = null;
    long query_time = 0;
    long fetch_time = 0;
    String plan = null;
  }
}
