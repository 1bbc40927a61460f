package com.quavavex.imagena;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavavex.imagena.activities.AboutActivity;
import com.quavavex.imagena.activities.HelpActivity;
import com.quavavex.imagena.activities.TermsAndCondsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7, 8: help and terms show their bundled pages; about shows the name and version. */
public class InfoScreensTest extends AppTestBase {

	/** The page the screen's WebView loaded, checked to be an asset packaged with the app. */
	private static String loadedAsset(Activity screen) throws Exception {
		String url = shadowOf((WebView) screen.findViewById(R.id.visorWeb)).getLastLoadedUrl();
		try (InputStream page = screen.getAssets().open(url.replace("file:///android_asset/", ""))) {
			assertTrue(page.read() >= 0);
		}
		return url;
	}

	@Test
	public void helpLoadsItsAssetPage() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals("file:///android_asset/help/help.htm", loadedAsset(help));
		// The up arrow closes Help, back to the screen that opened it.
		shadowOf(help).clickMenuItem(android.R.id.home);
		assertTrue(help.isFinishing());
	}

	@Test
	public void termsLoadItsAssetPage() throws Exception {
		TermsAndCondsActivity terms = Robolectric.buildActivity(TermsAndCondsActivity.class).setup().get();
		assertEquals("file:///android_asset/terms_and_conds/terms.htm", loadedAsset(terms));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String text = ((TextView) about.findViewById(R.id.tv_about)).getText().toString();
		assertTrue(text, text.contains("Imagena") && text.contains("1.0"));
	}
}
