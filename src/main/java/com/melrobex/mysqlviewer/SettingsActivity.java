/*
 * Shows the app's preference screen, where each row opens a single-choice dialog, a popup menu or
 * a number prompt that writes an int into the private "settings" preferences, and onCreate reads
 * the same keys back to fill each row's label. Font and scale picks, and theme picks below API 24,
 * commit and then recreate the activity with Common.reloadActivity set. Alignment, touch listener,
 * row count and start screen only update their label. The three switches are not saved when
 * toggled: done(), run from onPause, writes them and copies two into Common. The last dialog shown
 * is kept so onDestroy can dismiss it.
 */
package com.melrobex.mysqlviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuCompat;

public class SettingsActivity extends AppCompatActivity {

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(newBase);
    Common.applyScale(newBase, this);
  }

  /**
   * The position in each array is the value stored in preferences, so reordering entries changes
   * what every saved index means, and the THEME index is also passed as-is to Common.applyTheme.
   */
  final String[] themeArray = new String[] { "Light", "Dark", "System default" };
  /**
   * Filled in onCreate because loading the font resources needs a Context; slot order must match
   * the stored FONT index.
   */
  final SpannableString[] fontArray = new SpannableString[5];
  final String[] scaleArray = new String[] { "System default", "Small", "Default", "Large", "Largest" };
  final String[] gravityArray = new String[] { "Left", "Center", "Right" };
  /**
   * Index 0 and 1 match the values the listener popup maps menu items to.
   */
  final String[] listenerArray = new String[] { "Show overflow menu", "Trigger primary action" };
  final String[] activityArray = new String[] { "Show database list", "Show bookmark list" };
  /**
   * Holds the most recently shown AlertDialog, so it can be dismissed in onDestroy.
   */
  AlertDialog dialog = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate and before the layout is inflated.
    Common.applyFont(this);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    // Each label carries its own typeface, so the font dialog shows every choice in the font it
    // names.
    fontArray[0] = applyTypeface("System default", Typeface.DEFAULT);
    fontArray[1] = applyTypeface("Ubuntu", ResourcesCompat.getFont(this, R.font.ubuntu));
    fontArray[2] = applyTypeface("Open Sans", ResourcesCompat.getFont(this, R.font.opensans));
    fontArray[3] = applyTypeface("Source Sans Pro", ResourcesCompat.getFont(this, R.font.sourcesanspro));
    fontArray[4] = applyTypeface("Source Sans 3", ResourcesCompat.getFont(this, R.font.sourcesans3));

    // Accent colour used to tint the CANCEL button text of the theme, font, scale and alignment
    // dialogs.
    final int color = Common.getThemeColor(this, android.R.attr.colorAccent);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle("Settings");

    LinearLayout theme_layout = findViewById(R.id.theme_layout);
    LinearLayout font_layout = findViewById(R.id.font_layout);
    LinearLayout scale_layout = findViewById(R.id.scale_layout);
    final Switch wifiOnly = findViewById(R.id.wifiOnly);
    final Switch autoComplete = findViewById(R.id.autoComplete);
    final Switch binaryHex = findViewById(R.id.binaryHex);
    final TextView theme = findViewById(R.id.theme);

    theme_layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle("Select Theme");

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

        final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // With nothing saved, 0 preselects "Light".
        int index = prefs.getInt("THEME", 0);
        builder.setSingleChoiceItems(themeArray, index, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE).edit();
            edit.putInt("THEME", which);
            // commit writes synchronously, so the new value is already stored when the activity is
            // recreated below.
            edit.commit();

            // On API 24 and later the theme is applied in place and only the label changes; older
            // versions instead recreate the activity with the reload flag set.
            if(Build.VERSION.SDK_INT >= 24) {
              theme.setText(themeArray[which]);
              Common.applyTheme(which);
              dialog.dismiss();
            }
            else {
              dialog.dismiss();

              Common.reloadActivity = true;
              recreate();
            }
          }
        });

        dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
      }
    });

    final TextView font = findViewById(R.id.font);

    font_layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle("Select Font");

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

        final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        int index = prefs.getInt("FONT", 0);
        builder.setSingleChoiceItems(fontArray, index, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Without Premium nothing is saved and the dialog stays open, because the early return
            // skips dismiss.
            if (!Billing.premiumPurchased) {
              Common.toast(SettingsActivity.this, "You haven't purchased Premium yet");
              return;
            }

            SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE).edit();
            edit.putInt("FONT", which);
            edit.commit();
            dialog.dismiss();

            // The flag is set before recreate(), as in the scale branch.
            Common.reloadActivity = true;
            recreate();
          }
        });

        dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
      }
    });

    final TextView scale = findViewById(R.id.scale);

    scale_layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle("Select Scale");

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

        final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        int index = prefs.getInt("SCALE", 0);
        builder.setSingleChoiceItems(scaleArray, index, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE).edit();
            edit.putInt("SCALE", which);
            edit.commit();
            dialog.dismiss();

            Common.reloadActivity = true;
            recreate();
          }
        });

        dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
      }
    });

    LinearLayout gravity_layout = findViewById(R.id.gravity_layout);
    final TextView gravity = findViewById(R.id.gravity);

    gravity_layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle("Select Alignment");

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

        final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Default 1 is "Center", the same default used when the label is filled at the end of
        // onCreate.
        int index = prefs.getInt("GRAVITY", 1);
        builder.setSingleChoiceItems(gravityArray, index, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE).edit();
            edit.putInt("GRAVITY", which);
            edit.commit();
            gravity.setText(gravityArray[which]);
            dialog.dismiss();
          }
        });

        dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
      }
    });

    final View anchor1 = findViewById(R.id.anchor1);
    LinearLayout listener_layout = findViewById(R.id.listener_layout);
    final TextView listener = findViewById(R.id.listener);

    listener_layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The popup is anchored to a separate anchor view, not to the clicked row.
        PopupMenu popup = new PopupMenu(anchor1.getContext(), anchor1);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            int which;

            // Any item other than the primary-action entry maps to 0, "Show overflow menu".
            switch (item.getItemId()) {
              case R.id.listener_primary_action:  which = 1; break;
              default: which = 0; break;
            }

            SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE).edit();
            edit.putInt("LISTENER", which);
            edit.commit();
            listener.setText(listenerArray[which]);

            // Also copied into Common, so the new behaviour applies without reading the preference
            // again.
            Common.touchListener = which;
            return false;
          }
        });
        popup.inflate(R.menu.listener_menu);
        popup.setGravity(Gravity.LEFT);
        MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
        popup.show();
      }
    });

    LinearLayout count_layout = findViewById(R.id.count_layout);
    final TextView count = findViewById(R.id.count);

    count_layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        LayoutInflater inflater = getLayoutInflater();

        TextView view = (TextView)inflater.inflate(R.layout.alert_title, null);
        view.setText("Please type a number (1~1000).");
        builder.setCustomTitle(view);

        View countView = inflater.inflate(R.layout.count, null);
        final EditText input = countView.findViewById(R.id.count);
        // Rejects each keystroke that would leave a number outside 1..1000, e.g. typing a fourth
        // "0" after "1000".
        input.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "1000") });
        input.setText(count.getText().toString());
        builder.setView(countView);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            // Deletions always get through the filter, because returning "" for a removed range
            // still removes it, so the field can end up empty.
            if (input.getText().toString().isEmpty()) {
              Common.toast(SettingsActivity.this, "Number was empty");
              return;
            }
            // Deleting a leading digit can also leave zeros, such as "00" from "100".
            if (Integer.parseInt(input.getText().toString()) < 1) {
              Common.toast(SettingsActivity.this, "Please type a number (1~1000).");
              return;
            }

            SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE).edit();
            // The text is parsed again here, e.g. "250" is stored as the int 250 and shown
            // unchanged in the row.
            edit.putInt("ROW_COUNT", Integer.parseInt(input.getText().toString()));
            edit.commit();

            count.setText(input.getText().toString());
          }
        });

        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

        dialog = builder.show();
        Common.setDialogButtonColor(dialog, SettingsActivity.this, false);
      }
    });

    final View anchor2 = findViewById(R.id.anchor2);
    LinearLayout activity_layout = findViewById(R.id.activity_layout);
    final TextView activity = findViewById(R.id.activity);

    activity_layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same pattern as the listener popup, anchored to its own anchor view.
        PopupMenu popup = new PopupMenu(anchor2.getContext(), anchor2);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            int which;

            switch (item.getItemId()) {
              // Any item other than the bookmark entry maps to 0, "Show database list".
              case R.id.activity_bookmark: which = 1; break;
              default: which = 0; break;
            }

            SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE).edit();
            edit.putInt("ACTIVITY", which);
            edit.commit();
            activity.setText(activityArray[which]);
            return false;
          }
        });
        popup.inflate(R.menu.activity_menu);
        popup.setGravity(Gravity.LEFT);
        MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
        popup.show();
      }
    });

    TextView version = findViewById(R.id.version);
    version.setText("Version 1.204");

    SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);

    // WIFI_ONLY is stored as an int 0/1 while the other two switches use booleans, and done()
    // writes it in the same form.
    int wifi = prefs.getInt("WIFI_ONLY", 0);
    if(wifi == 1) wifiOnly.setChecked(true);
    autoComplete.setChecked(prefs.getBoolean("AUTO_COMPLETE", true));
    binaryHex.setChecked(prefs.getBoolean("BINARY_HEX", true));
    // Each stored index is used directly as an array position, with defaults picking Light, System
    // default font, System default scale and Center.
    int index = prefs.getInt("THEME", 0);
    theme.setText(themeArray[index]);
    // The saved theme is applied again on every creation of this screen.
    Common.applyTheme(index);
    index = prefs.getInt("FONT", 0);
    font.setText(fontArray[index]);
    index = prefs.getInt("SCALE", 0);
    scale.setText(scaleArray[index]);
    index = prefs.getInt("GRAVITY", 1);
    gravity.setText(gravityArray[index]);
    // The label's default here is 1, "Trigger primary action".
    index = prefs.getInt("LISTENER", 1);
    listener.setText(listenerArray[index]);
    // Row count defaults to 100 when never set.
    count.setText(String.valueOf(prefs.getInt("ROW_COUNT", 100)));
    index = prefs.getInt("ACTIVITY", 0);
    activity.setText(activityArray[index]);

    Common.applyIM(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Dismissing a still-showing dialog before the activity goes away, then dropping the
    // reference.
    if(dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      dialog = null;
    }
  }

  @Override
  protected void onStart() {
    Common.clearTask(this);
    super.onStart();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving on each pause keeps switch changes whether the screen is left by back, home or
    // another activity.
    done();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    item.getItemId();
    // Every options item, including the Up arrow, just closes the screen.
    finish();
    return true;
  }

  /**
   * Looks the switches up again by id because onCreate kept them only as locals.
   */
  void done() {
    final Switch wifiOnly = findViewById(R.id.wifiOnly);
    final Switch autoComplete = findViewById(R.id.autoComplete);
    final Switch binaryHex = findViewById(R.id.binaryHex);
    SharedPreferences.Editor edit = getSharedPreferences("settings", MODE_PRIVATE).edit();
    if(wifiOnly.isChecked()) edit.putInt("WIFI_ONLY", 1);
    else                     edit.putInt("WIFI_ONLY", 0);
    edit.putBoolean("AUTO_COMPLETE", autoComplete.isChecked());
    edit.putBoolean("BINARY_HEX", binaryHex.isChecked());
    // The in-memory Common flags are updated along with the stored values, so other code sees the
    // change at once.
    Common.autoComplete = autoComplete.isChecked();
    Common.binaryHex = binaryHex.isChecked();
    edit.commit();
  }

  /**
   * Returns true only when there is an active network and its type is Wi-Fi; no active network,
   * mobile data or any other type all give false.
   */
  public static boolean isWiFiConnected(Context context) {
    ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connManager.getActiveNetworkInfo();

    if (info != null) {
      if (info.getType() == ConnectivityManager.TYPE_WIFI)      return true;
      else if (info.getType() == ConnectivityManager.TYPE_MOBILE) return false;
    }

    return false;
  }

  SpannableString applyTypeface(String fontName, Typeface typeface) {
    SpannableString spanString = new SpannableString(fontName);
    TypefaceSpan typefaceSpan = new CustomTypefaceSpan("", typeface);
    // The span covers the whole name, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either
    // edge from taking the typeface.
    spanString.setSpan(typefaceSpan, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return spanString;
  }

  /**
   * Applies a Typeface object directly for both drawing and measuring, so text widths match the
   * glyphs drawn; the family name passed to the superclass is not what selects the font.
   */
  public static class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
      super(family);
      newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      ds.setTypeface(newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
      paint.setTypeface(newType);
    }
  }

  public static class InputFilterMinMax implements InputFilter {
    private int min, max;

    public InputFilterMinMax(int min, int max) {
      this.min = min;
      this.max = max;
    }

    /**
     * Parses both bounds; a non-numeric string throws NumberFormatException from the constructor.
     */
    public InputFilterMinMax(String min, String max) {
      this.min = Integer.parseInt(min);
      this.max = Integer.parseInt(max);
    }

    // Accepts the edit only if the resulting text is a number within [min, max]
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      try {
        // Builds the text as it would be after the edit: o is dest with the replaced range
        // [dstart, dend) removed, and n inserts source at dstart. Example: dest "10", typing "5"
        // at the end gives dstart = dend = 2, o = "10", n = "105", which is in range, so null
        // accepts it.
        String o = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
        String n = o.substring(0, dstart) + source.toString() + o.substring(dstart, o.length());
        // Empty text, non-digits or a value too large for int throw here and are caught, so the
        // edit is refused by returning "".
        int input = Integer.parseInt(n);
        if(isInRange(min, max, input)) return null;
      }
      catch (Exception ignored) { }

      // Returning "" replaces the incoming text with nothing; for a pure deletion that still lets
      // the deletion through.
      return "";
    }

    private boolean isInRange(int a, int b, int c) {
      // Inclusive check that accepts the bounds in either order, e.g. (1, 1000, 0) is false and
      // (1000, 1, 1000) is true.
      return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
  }
}
