/*
 * Shows one chat photo in a zoomable view with no title bar. The "isiChat" extra names the image
 * file. The view uses the local content_foto copy when that file exists, and otherwise the
 * server's img/content_foto path.
 */
package xrb21.chat.dokter;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;

import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.TouchImageView;
import xrb21.chat.dokter.utility.Constant;

public class ImageViewActivity extends Activity {


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_view);
		
		   Bundle bundle = this.getIntent().getExtras();
		  String pesan   = bundle.getString("isiChat");
		  
		  TouchImageView photoImageView = (TouchImageView) findViewById(R.id.ivImageView);
		    
		    // local copy first, otherwise load from server
		    String imageSrc = "";
		    File f = RbHelper.getFile(pesan, "content_foto");
			if (f.exists())
				imageSrc = f.toURI().toString();
			else
				imageSrc = Constant.SERVER + "img/content_foto/" + pesan;
		    
		    // The helper loads the chosen URL into the touch view, with logo2 as its default
		    // drawable.
		    UrlImageViewHelper.setUrlDrawable(photoImageView, imageSrc,R.drawable.logo2);		    
	}
	
	
}
