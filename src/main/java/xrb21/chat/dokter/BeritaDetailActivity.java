/*
 * Displays one article's page in a WebView. onCreate reads the id that ArtikelFragment put under
 * ID_BERITA, and ambilDataSpec then loads the getArtikelDetail/ page for it. While the page loads,
 * its progress is mirrored in the window's progress bar and title, and any load error is shown as
 * a toast.
 */
package xrb21.chat.dokter;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import xrb21.chat.dokter.utility.Constant;

@SuppressLint("NewApi")
public class BeritaDetailActivity extends Activity
{
	private WebView wvCari;
	private String idBerita;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, which is why this call
		// precedes it.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_berita_detail);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar
				.setTitle(Html.fromHtml("<font color=\"white\">Chat Docktor</font>"));
		setTitle(Html.fromHtml("<font color=\"white\">Chat Docktor</font>"));
		actionBar.setSubtitle(Html.fromHtml("<font color=\"white\"> Artikel</font>"));
		wvCari = (WebView) findViewById(R.id.wvBeritaDetail);
		 // Expects the launching intent to carry extras with the article id; the id is appended
		 // directly to the detail URL.
		 idBerita= getIntent().getExtras().getString(ArtikelFragment.ID_BERITA);
		ambilDataSpec(wvCari);
	}
	
	private void ambilDataSpec(WebView wvCari)
	{
		// Colour 0 is fully transparent, so the layout background shows behind the page.
		wvCari.setBackgroundColor(0);
		wvCari.setWebChromeClient(new WebChromeClient());
		WebSettings settings = wvCari.getSettings();
		settings.setJavaScriptEnabled(true);
		
		wvCari.loadUrl(Constant.URL + "getArtikelDetail/"+idBerita);
		// Replaces the plain client set above; this one drives the progress bar and title.
		wvCari.setWebChromeClient(new WebChromeClient()
		{
			public void onProgressChanged(WebView view, int progress)
			{
				setTitle(Html.fromHtml("<font color=\"white\">Loading......</font>"));
				// WebView reports 0 to 100 while the window progress bar spans 0 to 10000, so 45
				// becomes 4500. The title stays at Loading until progress reaches exactly 100.
				setProgress(progress * 100);
				if (progress == 100)
				{
					setTitle(Html
							.fromHtml("<font color=\"white\">Artikel Chat Docktor</font>"));
				}
			}
		});
		wvCari.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl)
			{
				Toast.makeText(getBaseContext(), "Error " + description,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
