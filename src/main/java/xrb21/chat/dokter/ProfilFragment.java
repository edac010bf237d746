/*
 * Shows the signed-in user's own profile, filled from values cached in SessionManager with no
 * request beyond loading the photo. onCreateView binds the views, creates the session and copies
 * its values into them. The edit icon opens EditProfileActivityNew. Both the views and sesi must
 * exist before ambilData runs.
 */
package xrb21.chat.dokter;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.pkmmte.circularimageview.CircularImageView;

import java.io.File;

import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.utility.Constant;

@SuppressLint("NewApi")
public class ProfilFragment extends Fragment{

	private TextView tvNama,tvUsername,tvAlamat,tvBerat,tvDarah,tvKelamin,tvKota,tvTinggi,
					tvTTL,tvRiwayat;
	private CircularImageView ivPic;
	private ImageView ivEdit;
	private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
	private SessionManager sesi;
	private String sdcardPath = Environment.getExternalStorageDirectory().toString() + "/pictures/chatdokter/";
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_profil, container, false);
        initView(rootView);
        sesi = new SessionManager(getActivity());
        ambilData();
        return rootView;
    }
    
    private void initView(View v){
    	tvNama = (TextView)v.findViewById(R.id.tvProfilNama);
    	tvUsername = (TextView)v.findViewById(R.id.tvProfilUsername);
    	// The address goes into the view with id tvDokterSpesialis and the city into
    	// tvDokterKlinikJaga in fragment_profil.
    	tvAlamat = (TextView)v.findViewById(R.id.tvDokterSpesialis);
    	tvBerat = (TextView)v.findViewById(R.id.tvProfilBB);
    	tvDarah = (TextView)v.findViewById(R.id.tvProfilDrah);
    	tvKelamin = (TextView)v.findViewById(R.id.tvProfilKelamin);
    	tvKota = (TextView)v.findViewById(R.id.tvDokterKlinikJaga);
    	tvTinggi = (TextView)v.findViewById(R.id.tvProfilTinggiBadan);
    	tvTTL= (TextView)v.findViewById(R.id.tvProfilTtl);
    	ivPic = (CircularImageView)v.findViewById(R.id.ivDokterPic);
    	// Blue border of width 10 plus a shadow on the circular avatar.
    	ivPic.setBorderColor(getResources().getColor(R.color.biru));
    	ivPic.setBorderWidth(10);
    	ivPic.addShadow();
    	ivEdit = (ImageView)v.findViewById(R.id.ivProfilEdit);
    	tvRiwayat = (TextView)v.findViewById(R.id.tvProfilPenyakit);
		ivEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(buttonClick);
				Intent i = new Intent(getActivity(), EditProfileActivityNew.class);
				startActivity(i);
			}
		});
    }
    
    private void ambilData(){
		tvNama.setText(sesi.getNama());
		tvUsername.setText(sesi.getUsername());
		tvAlamat.setText(sesi.getAlamat());
		// Units are appended as text, e.g. weight "70" shows "70 Kg" and height "1.75" shows "1.75
		// m".
		tvBerat.setText(sesi.getBeratbadan()+" Kg");
		tvDarah.setText(sesi.getDarah());
		tvKelamin.setText(sesi.getKelamin());
		tvKota.setText(sesi.getKota());
		tvTinggi.setText(sesi.getTinggibadan()+" m");
		// Place and date are joined with ", ", so an empty place still shows a leading comma.
		tvTTL.setText(sesi.getTempat()+", "+sesi.getTanggal());
		tvRiwayat.setText(sesi.getPenyakit());
		File imgFile = RbHelper.getFile(sesi.getFoto());
		Uri uriFoto = Uri.fromFile(imgFile);
		// The photo is fetched by file name from Constant.SERVER + "img/foto/", with user_profil
		// as the default drawable.
		UrlImageViewHelper.setUrlDrawable(ivPic, Constant.SERVER + "img/foto/"+sesi.getFoto(), R.drawable.user_profil);
	}
    
}
