/*
 * Opens AboutActivity under Robolectric from its explicit Intent, checks the title and six texts,
 * then checks that the up button finishes it.
 */
package com.melrobex.mysqlviewer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** About: nothing starts it; it opens from its explicit Intent and shows its texts. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void showsItsTexts() {
		AboutActivity about = TestSupport.start(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
		assertEquals("About", about.getSupportActionBar().getTitle().toString());
		// ids[i] must show texts[i]; the loop runs over ids, so both arrays need the same length.
		int[] ids = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView7};
		String[] texts = {"Application", about.getString(R.string.app_name), "Version", BuildConfig.VERSION_NAME, "Libraries", "Fonts"};
		for (int i = 0; i < ids.length; i++)
			assertEquals(texts[i], ((TextView) about.findViewById(ids[i])).getText().toString());
		assertFalse(about.isFinishing());
		// android.R.id.home is the action bar's up button; selecting it must finish the screen.
		about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(about.isFinishing());
	}
}
