/*
 * Lets a signed-in user edit their patient profile and optional photo, then posts the form to the
 * server's updatePasien endpoint. onCreate binds the views and their listeners in initView, then
 * ambilData fills the form from the SessionManager. Choosing a photo runs the camera or gallery
 * through onActivityResult, which leaves a decoded bitmap, its source path and the isGantiPhoto
 * flag for the submit handler. The submit handler builds one multipart request from the form and
 * session. On a "true" result, updateDataLocal writes the same values back into the session before
 * moving on to KonsultasiActivity.
 */
package xrb21.chat.dokter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pkmmte.circularimageview.CircularImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.DatePickerFragment;
import xrb21.chat.dokter.helpers.RealPathUtil;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.utility.FileUtility;
import xrb21.chat.dokter.utility.ImageCustomize;
import xrb21.chat.dokter.utility.Constant;

public class EditProfileActivity extends FragmentActivity{
	
	private TextView txtUsername;
	private EditText txtNama,txtTTL,txtTanggal,txtKelamin,txtDarah,txtTinggi,txtBerat,txtAlamat,txtRiwayat,txtKota;
	private CircularImageView ivPic;
	private Spinner spKelamin,spDarah;
	private ProgressDialog pDialog;
	private SessionManager sesi;
	private Button btnSubmit;
	private Context context;
	private ArrayList<NameValuePair> dataPost;
	private String newIdPasien;
	/**
	 * Message text from the last server response, shown as a toast or alert and compared against
	 * the expired-token message.
	 */
	public String pesan;
	/**
	 * Request codes that onActivityResult switches on to tell a gallery result from a camera
	 * result.
	 */
	public static final int SELECT_PHOTO = 1;
	public static final int TAKE_PHOTO = 0;
	/**
	 * Click feedback on the profile picture, fading from full opacity to 0.3.
	 */
	private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
	/**
	 * Bitmap decoded from the last chosen photo; it is what gets saved and uploaded, not the
	 * original file at path.
	 */
	private Bitmap bitmap;
	/**
	 * Path of the last successfully chosen photo; non-null means a photo has been picked at some
	 * point, which onActivityResult uses to restore isGantiPhoto after a cancelled pick.
	 */
	private String path;
	/**
	 * Server values for the spinners, set by their listeners; an empty string stands for position
	 * 0, the unselected entry.
	 */
	protected String kelamin="";
	protected String darah="";
	private String sdcardPath = (Environment.getExternalStorageDirectory().toString())+"/pictures/chatdokter/";
	/**
	 * Generated upload name, set only when a changed photo is sent; otherwise it stays empty and
	 * that empty value reaches updateUser.
	 */
	private String namaFilePhoto = "";
	/**
	 * True when a photo is picked and should be uploaded; sent as f_gantiPoto and cleared if
	 * saving the photo fails.
	 */
	private boolean isGantiPhoto;
	private Future<File> uploading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		
		this.context = this;
		initView();
		sesi = new SessionManager(this);
		ambilData();
		// Reset only after ambilData, so loading the profile never counts as a photo change.
		isGantiPhoto=false;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void initView(){
		txtNama=(EditText)findViewById(R.id.txtProfilNama);
		txtUsername=(TextView)findViewById(R.id.tvProfilUsername);
		txtAlamat=(EditText)findViewById(R.id.txtProfilAlamat);
		txtBerat=(EditText)findViewById(R.id.txtProfilBerat);
		txtKota=(EditText)findViewById(R.id.txtProfilKota);
		txtTinggi=(EditText)findViewById(R.id.txtProfilTinggi);
		txtTTL=(EditText)findViewById(R.id.txtProfilTempatLahir);
		txtTanggal=(EditText)findViewById(R.id.txtProfilTanggal);
		txtTanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Opens the picker each time the date field gains focus, so tapping it does
					// not need a separate click handler.
					DialogFragment newFragment = new DatePickerFragment(){
						
						@Override
						public void onDateSet(DatePicker view, int tahun, int bulan,
								int hari) {
							// DatePicker months are zero-based, so bulan 0 becomes month 1;
							// RbHelper.formatInt is applied to day and month, and the text is
							// joined as day-month-year.
							txtTanggal.setText(new StringBuilder().append(RbHelper.formatInt(hari)).append("-")
							.append(RbHelper.formatInt(bulan+1)).append("-").append(tahun));
						}
					};
					newFragment.show(getSupportFragmentManager(), "Tanggal Lahir Anda");
				}
			}
		});
		ivPic = (CircularImageView) findViewById(R.id.ivProfilPic);
		ivPic.setBorderColor(getResources().getColor(R.color.biru));
		ivPic.setBorderWidth(10);
		ivPic.addShadow();
		txtRiwayat=(EditText)findViewById(R.id.txtProfilRiwayat);
		ivPic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				view.startAnimation(buttonClick);
				onUploadClick();
			}
		});
		
		spDarah=(Spinner)findViewById(R.id.spProfilDarah);
		spDarah.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int posisi, long arg3) {
				// Position 0 maps to an empty value; other positions go through
				// RbHelper.golonganDarah(position) to get the value sent to the server.
				if(posisi==0){
					darah="";
				}else{
					darah=RbHelper.golonganDarah(posisi);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		spKelamin=(Spinner)findViewById(R.id.spProfilKelamin);
		spKelamin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int posisi, long arg3) {
				if(posisi==0){
					kelamin="";
				}else{
					kelamin=RbHelper.kelamin(posisi);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
				
			}
			
		});
		btnSubmit=(Button)findViewById(R.id.btnProfilUpdate);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				txtNama.setError(null);
				View focusView = null;
				boolean cancel = false;
				
				// Only the name is required; every other field is sent as typed, including empty
				// text.
				if(RbHelper.isEmpty(txtNama)){
					txtNama.setError("Nama Harus diisi");
					focusView = txtNama;
					cancel = true;
				}
				
				if(cancel){
					focusView.requestFocus();
				}else{
					String url = Constant.URL + "updatePasien";
					AsyncHttpClient client = new AsyncHttpClient();
					// Timeout is in milliseconds, so 10000 gives the request ten seconds.
					client.setTimeout(10000);
					RequestParams params = new RequestParams();
					RbHelper.log(namaFilePhoto);
					// The upload name is built from the source file name plus the current time in
					// milliseconds, so a file "a.jpg" at time 123 becomes "a.jpg_123.jpg". The
					// decoded bitmap is written under that name with RbHelper.saveFile, fetched
					// back with RbHelper.getFile and attached as the "userfile" part.
					if(isGantiPhoto==true){
					try {
						File f = new File(path);
						namaFilePhoto = f.getName() + "_" + new Date().getTime() + ".jpg";
						RbHelper.saveFile(bitmap, namaFilePhoto);
						f = RbHelper.getFile(namaFilePhoto);
						RbHelper.log(f.toString());
						 params.put("userfile", f, "image/jpeg");
						 params.put("f_nama_file", namaFilePhoto);
					}
					catch (Exception e) {
						e.printStackTrace();
						// If saving or attaching fails, the flag drops to false so the server is
						// told no new photo came with the request.
						isGantiPhoto=false;
					}
					}
				    params.put("f_gantiPoto", isGantiPhoto);
				    params.put("f_device",RbHelper.getDeviceUUID(getBaseContext()));
					params.put("f_token",sesi.getToken());
					params.put("f_nama",txtNama.getText().toString());
					params.put("f_kelamin",kelamin);
					params.put("f_tempat",txtTTL.getText().toString());
					params.put("f_tanggal",txtTanggal.getText().toString());
					params.put("f_darah",darah);
					params.put("f_tinggi",txtTinggi.getText().toString());
					params.put("f_berat",txtBerat.getText().toString());
					params.put("f_alamat",txtAlamat.getText().toString());
					params.put("f_kota",txtKota.getText().toString());
					params.put("f_riwayat",txtRiwayat.getText().toString());
					params.put("f_idUser",sesi.getIdUser());
					params.put("f_idPasien",String.valueOf(sesi.getIdPasien()));
					params.put("f_isPasien",String.valueOf(sesi.getIspasien()));
					
					client.post(url,params, new AsyncHttpResponseHandler() {
			        	
			        	@Override
			            public void onStart() {
			                // called before request is started
			                pDialog = new ProgressDialog(EditProfileActivity.this);
			                pDialog.setMessage("Loading...");
			                pDialog.setIndeterminate(false);
			                pDialog.setCancelable(false);
			                pDialog.show();                
			            }
			        	
			        	@Override
			        	public void onRetry(int retryNo) {
			        		// called when request is retried
			        	}
			        	
			            @Override
			            public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable throwable) {
			            	
			            	// called when response HTTP status is "4XX" (eg. 401, 403, 404)
			            	if (pDialog != null) {
			                    pDialog.dismiss();
			                }
			            	// Every failure, whatever its status code, shows the same connection
			            	// message and leaves the form as it is for another try.
			            	RbHelper.pesan(getBaseContext(), "Terjadi Error, Silahkan cek koneksi Anda");
			            }
		
			            @Override
			            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			            	// called when response HTTP status is "200 OK"
			            	if (pDialog != null) {
			                    pDialog.dismiss();
			                }
			            	String respon= new String(response);
			            	RbHelper.log(respon);
			            	try {
			            		JSONObject jRespon = new JSONObject(respon);
							    String result = jRespon.getString("result");
							    // newIdPasien defaults to the patient id already in the session;
							    // only a user who is not yet a patient gets the new id returned by
							    // the server.
							    newIdPasien = sesi.getIdPasien();
							    if(result.equalsIgnoreCase("true")){
								    pesan=jRespon.getString("message");
								    if(sesi.getIspasien()==false){
								    	newIdPasien = jRespon.getString("idPasien");
								    }
							    }else{
							    	pesan=jRespon.getString("message");
							    }
								if(result.equalsIgnoreCase("true")){
									RbHelper.pesan(getBaseContext(), pesan);
									// The session is updated before switching screens, so the next
									// activity reads the edited profile.
									updateDataLocal();
									Intent i = new Intent(getBaseContext(), KonsultasiActivity.class);
									i.putExtra("menuAktif", 0);
									startActivity(i);
									finish();
								}else if(pesan.equalsIgnoreCase("Sesi Token Salah, Silahkan Logout dan kemudian Login Kembali")){
									RbHelper.pesan(getBaseContext(), "Sesi Token Anda Sudah Expired, Silahkan Login Kembali.");
									sesi.logoutUser();
									Intent ii = new Intent(getBaseContext(), LoginActivity.class);
									startActivity(ii);
									finish();
								}else{
									RbHelper.alert(getBaseContext(), "Informasi", pesan, null);
								}
								
							} catch (JSONException e) {
								Log.e("JSON Parser", "Error parsing data " + e.toString());
								RbHelper.pesan(getBaseContext(), "Terjadi Error, Silahkan cek koneksi Anda");
							} catch (Exception e) {
								e.printStackTrace();
							}
			            }
		
			        });
				}
				
			}
			
			
		});
	}
	
	private void ambilData(){
		txtNama.setText(sesi.getNama());
		txtUsername.setText(sesi.getUsername());
		txtAlamat.setText(sesi.getAlamat());
		txtBerat.setText(sesi.getBeratbadan());
		txtKota.setText(sesi.getKota());
		txtTinggi.setText(sesi.getTinggibadan());
		txtTTL.setText(sesi.getTempat());
		txtTanggal.setText(sesi.getTanggal());
		txtRiwayat.setText(sesi.getPenyakit());
		
		ArrayAdapter<String> kelaminAdapter = new ArrayAdapter<String>(getBaseContext(),
	    		android.R.layout.simple_spinner_item, RbHelper.kelamin());
		kelaminAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spKelamin.setAdapter(kelaminAdapter);
		ArrayAdapter<String> darahAdapter = new ArrayAdapter<String>(getBaseContext(),
	    		android.R.layout.simple_spinner_item, RbHelper.golonganDarah());
		darahAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spDarah.setAdapter(darahAdapter);
		// An empty stored value selects position 0; otherwise the position is the value's index in
		// the list, and indexOf gives -1 if the value is not in it. The spinner listeners then
		// turn that position back into kelamin and darah.
		if(sesi.getKelamin().equals("")){
			spKelamin.setSelection(0);
		}else{
			spKelamin.setSelection(Arrays.asList(RbHelper.kelamin()).indexOf(sesi.getKelamin()));
		}
		if(sesi.getDarah().equals("")){
			spDarah.setSelection(0);
		}else{
			spDarah.setSelection(Arrays.asList(RbHelper.golonganDarah()).indexOf(sesi.getDarah()));
		}
		
		Uri.fromFile(RbHelper.getFile(sesi.getFoto()));
		// The photo is loaded from the server's img/foto folder by its stored file name, with
		// user_profil as the placeholder.
		UrlImageViewHelper.setUrlDrawable(ivPic, 
				  Constant.SERVER + "img/foto/"+sesi.getFoto(),R.drawable.user_profil);
		
	}
	
	private void updateDataLocal(){
		// Saves what is currently in the form, which is what the server just accepted; a failure
		// here is only printed, after the server was already updated.
		try {
			sesi.updateUser(txtAlamat.getText().toString(), txtKota.getText().toString(),
					kelamin, txtNama.getText().toString(), namaFilePhoto);
			// newIdPasien here is the value chosen in onSuccess.
			sesi.updatePasien(true,txtTTL.getText().toString(), txtTanggal.getText().toString(),
					txtTinggi.getText().toString(), txtBerat.getText().toString(), darah,
					txtRiwayat.getText().toString(), newIdPasien);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	protected void showDialogPhoto(){
		final CharSequence[] items = {
			"Take Image","Select Image"
		};
		AlertDialog.Builder dialog = new AlertDialog.Builder(EditProfileActivity.this); 
		dialog.setTitle("Pilih Sumber Gambar");
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 opens AmbilPhotoActivity for a camera shot; item 1 opens any app that
				// returns an image. Both reuse the request codes that onActivityResult handles.
				switch (which){
					case 0:
						Intent intent = new Intent(getBaseContext(), AmbilPhotoActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivityForResult(intent, TAKE_PHOTO);
						break;
					case 1:
						Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT); 
						intent1.setType("image/*"); 
						intent1.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivityForResult(intent1, SELECT_PHOTO); 
						break;
				}
			}
		});
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		
	    switch(requestCode) {
	    
		    case TAKE_PHOTO:
		        // The image is read from the temp file that callCamera passed as EXTRA_OUTPUT,
		        // found through the same FileUtility call, since the result intent does not carry
		        // it. It is decoded with ImageCustomize.decodeFile using 200.
		        if(resultCode == RESULT_OK){
		        	isGantiPhoto=true;
		        	FileUtility fileUtility = new FileUtility(context);
					File imageFile = fileUtility.getTempJpgImageFile();
					String path = imageFile.getAbsolutePath();
					bitmap = ImageCustomize.decodeFile(new File(path),200);
					ivPic.setImageBitmap(bitmap);
					this.path=path;
		        }
		    	break;
		    case SELECT_PHOTO:
		        // The result URI is turned into a file path; when that fails, no new image is
		        // shown and the flag falls back to whether an earlier photo is still held in path.
		        if(SELECT_PHOTO == requestCode &&resultCode == RESULT_OK && null != imageReturnedIntent) {
		        	isGantiPhoto=true;
		            Uri selectedImage = imageReturnedIntent.getData();
		            String picturePath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, selectedImage);
		            if (picturePath == null) {
		            	isGantiPhoto=path!=null;
		            	break;
		            }

		            bitmap = ImageCustomize.decodeFile(new File(picturePath), 200);
		            ivPic.setImageBitmap(bitmap);
		            this.path=picturePath;

		        }
		    	break;
		    default:
		    	break;
		    
	    }
	    
	    // A cancelled pick keeps a photo chosen earlier: with path already set, isGantiPhoto stays
	    // true, and with no earlier pick it becomes false.
	    if(resultCode != RESULT_OK){
	    	isGantiPhoto=path!=null;
	    }
	}
	
	/*pendekin gambar*/
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
	    // Scales each axis separately, so the aspect ratio can change. Note the argument order is
	    // height, then width: a 400x200 bitmap with newHeight 100 and newWidth 50 gets scales
	    // 0.125 and 0.5 and comes out about 50x100.
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // create a matrix for the manipulation
	    Matrix matrix = new Matrix();
	    // resize the bit map
	    matrix.postScale(scaleWidth, scaleHeight);
	    // recreate the new Bitmap
	    Bitmap resizedBitmap = Bitmap.createBitmap( 
	                        bm, 0, 0, width, height, matrix, true);
	    return resizedBitmap;
	}
	
	public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
	    // The output always has exactly the wanted size, with each axis scaled on its own. For a
	    // 400x200 bitmap into 100x100, scalex is 0.25 and scaley is 0.5, and yTranslation is (100
	    // - 200*0.5)/2 = 0.
	    Bitmap output = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	    Matrix m = new Matrix();
	    float scalex = (float)wantedWidth/bitmap.getWidth();
	    float scaley = (float)wantedHeight/bitmap.getHeight();
	    float xTranslation = 0.0f;
	   	float yTranslation = (wantedHeight - bitmap.getHeight() * scaley)/ 2.0f;

	    m.postTranslate(xTranslation,yTranslation);
	    // preScale after postTranslate makes the matrix scale first and then translate, so the
	    // offset is applied in output pixels.
	    m.preScale(scalex, scaley);
	    Paint paint = new Paint();
	    // Filtering smooths the result when the bitmap is shrunk or enlarged.
	    paint.setFilterBitmap(true);
	    canvas.drawBitmap(bitmap, m, paint);

	    return output;
	}
	public void onUploadClick(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose Image Source");
			
		// Item order is Gallery then Camera, the reverse of showDialogPhoto, so each index maps to
		// its own call here.
		builder.setItems(new CharSequence[]{"Gallery","Camera"}, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				switch(item){
				case 0: callgalery();break;
				case 1: callCamera();break;
						
				}
			}
		}).show();
		
	}
	public void callCamera(){
		FileUtility fileUtility = new FileUtility(context);
		// The camera writes its full-size image to this temp file, and onActivityResult reads it
		// back from there.
		Uri uriSavedImage = Uri.fromFile(fileUtility.getTempJpgImageFile());
		
		Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
		i.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage); 
	    // NO_HISTORY keeps the launched activity out of the back stack once the user leaves it.
	    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(i, TAKE_PHOTO);
	}
	protected void callgalery(){
		// ACTION_PICK on external images returns a content URI, which onActivityResult turns into
		// a file path with RealPathUtil.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(i, SELECT_PHOTO);	             
	}
}
