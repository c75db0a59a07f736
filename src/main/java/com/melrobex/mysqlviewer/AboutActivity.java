/*
 * Shows a static about screen. After inflating the layout it recolors four labels with the theme's
 * primary text color and sets the toolbar as the action bar with an Up arrow. Any menu selection
 * closes the screen.
 */
package com.melrobex.mysqlviewer;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Common.applyFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The color comes from the current theme's textColorPrimary attribute, so the four labels
        // follow whichever theme is active.
        int primary = Common.getThemeColor(this, android.R.attr.textColorPrimary);
        TextView textView1 = (TextView) findViewById(R.id.textView1);
        TextView textView3 = (TextView) findViewById(R.id.textView3);
        TextView textView5 = (TextView) findViewById(R.id.textView5);
        TextView textView7 = (TextView) findViewById(R.id.textView7);

        textView1.setTextColor(primary);
        textView3.setTextColor(primary);
        textView5.setTextColor(primary);
        textView7.setTextColor(primary);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Common.setTitle(getSupportActionBar(), "About");

        Common.applyIM(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Every menu item, including Up, closes the screen; the item id does not change the
        // outcome.
        finish();
        return true;
    }

    @Override
    protected void onStart()
    {
        Common.clearTask(this);
        super.onStart();
    }

}
