/*
 * Lets a logged-in doctor edit their profile. onCreate binds the views, fills them from the
 * SessionManager session through ambilData, and wires the listeners. Tapping the photo opens a
 * camera-or-gallery chooser whose result comes back through onActivityResult, which scales the
 * image to 300x300, saves it under a new name and sets isGantiPhoto. Focusing either coordinate
 * field opens MapActivity, and its result fills latitude and longitude. The update button checks
 * the name, posts every field (plus the saved photo when isGantiPhoto is set) to the updateDokter
 * endpoint, and on success copies the values into the session before opening KonsultasiActivity.
 */
package xrb21.chat.dokter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.RealPathUtil;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.utility.Constant;

public class EditProfileDokterActivity extends FragmentActivity{

	
	private EditText txtStr;
    private EditText txtSpesialisasi;
    private EditText txtKlinik;
    private EditText txtKlinikAlamat;
    private EditText txtNama;
    private EditText txtKelamin;
    private EditText txtLat,txtLng;    
    private EditText txtJadwalJaga;
    private TextView txtUsername;
    
	private Button btnSubmit;
	
	private String newIdDokter;
	private SessionManager sesi;
	public String pesan;	
	private ImageView ivPic;
	
	/**
	 * Fades a view from full opacity to 30 percent; played on the photo view as tap feedback
	 * before the chooser opens.
	 */
	private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
	/**
	 * Value sent as f_kelamin and stored by updateDataLocal; it stays "" while the spinner is at
	 * position 0.
	 */
	protected String kelamin = "";
    protected String darah = "";
    private ArrayList<NameValuePair> dataPost;
    private Spinner spKelamin;
    private Spinner spDarah;
    private ProgressDialog pDialog;
    
    /**
     * Request codes that onActivityResult uses to tell a camera result, a gallery result and a map
     * result apart.
     */
    public static final int TAKE_PHOTO = 0;								//untuk take photo
	public static final int SELECT_PHOTO = 1;	
	public static final int PETA_CODE = 300;
	/**
	 * Set only from the result of saving a picked photo, and cleared again if attaching the file
	 * fails; it decides whether the upload includes a file.
	 */
	private boolean isGantiPhoto;
	private String sdcardPath = Environment.getExternalStorageDirectory().toString()+"/pictures/chatdokter/";
	/**
	 * Name of the scaled photo saved by onActivityResult; it is read back through RbHelper.getFile
	 * at upload and stored in the session by updateDataLocal, and it stays "" until a photo is
	 * saved.
	 */
	private String namaFilePhoto = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile_dokter);
		
		initView();						
		sesi = new SessionManager(this);
		// ambilData reads from sesi and writes into the views, so it must run after both the
		// session is created and initView has bound the fields.
		ambilData();
		isGantiPhoto = false;
	}
	
	private void initView() {
    	txtNama = (EditText) findViewById( R.id.txtProfilNama);
    	txtUsername = (TextView) findViewById( R.id.tvProfilUsername);
        txtJadwalJaga = (EditText) findViewById(R.id.txtProfilJadwalJaga);
        txtKlinikAlamat = (EditText) findViewById(R.id.txtProfilAlamatKlinik);
        
        txtLat = (EditText) findViewById(R.id.txtProfilKlinikLat);        
        // Both coordinate fields open the map as soon as they gain focus instead of taking typed
        // input; the chosen point arrives in onActivityResult under PETA_CODE.
        txtLat.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					Intent i = new Intent(getBaseContext(),MapActivity.class);
					i.putExtra("getPosisi", true);
					startActivityForResult(i, EditProfileDokterActivity.PETA_CODE);
				}
				
			}
		});       
        txtLng = (EditText) findViewById(R.id.txtProfilKlinikLng);
        txtLng.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					Intent i = new Intent(getBaseContext(),MapActivity.class);
					i.putExtra("getPosisi", true);
					startActivityForResult(i, EditProfileDokterActivity.PETA_CODE);
				}
				
			}
		});           
        txtKlinik = (EditText) findViewById(R.id.txtProfilKlinik);
        txtStr = (EditText) findViewById(R.id.txtProfilSTR);
        txtSpesialisasi = (EditText) findViewById(R.id.txtProfilSpesialisasi);
        
        ivPic = (ImageView) findViewById(R.id.ivProfilPic);
        ivPic.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				view.startAnimation(buttonClick);
				showDialogPhoto();
			}
		});
        
        spKelamin = (Spinner) findViewById(R.id.spProfilKelamin);
        spKelamin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int posisi, long id) {

                // Position 0 is treated as "no selection" and leaves kelamin empty; every other
                // position is turned into a value by RbHelper.kelamin(posisi).
                if (posisi == 0) {
                    kelamin = "";
                } else {
                    kelamin = RbHelper.kelamin(posisi);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
                
        btnSubmit = (Button) findViewById( R.id.btnProfilUpdate );
        btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				                
                // Clears any earlier error so that only the current check decides whether the
                // field is flagged.
                txtNama.setError(null);
                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty(txtNama.getText().toString())) {
                    txtNama.setError("Nama Harus diisi");
                    focusView = txtNama;
                    cancel = true;
                }
                
                if (cancel) {
                    focusView.requestFocus();
                } else {
        			
        			String url = Constant.URL + "updateDokter";

        			AsyncHttpClient client = new AsyncHttpClient();
        			// Requests that get no response within 10000 ms end in onFailure.
        			client.setTimeout(10000);
        			RequestParams params = new RequestParams();
        			// If looking up or attaching the saved file throws, the flag is reset to
        			// false, so the server is told no new photo was sent.
        			if(isGantiPhoto){
        				try {
        					File f = RbHelper.getFile(namaFilePhoto);
        					RbHelper.log(f.toString());
        					params.put("userfile", f, "image/jpeg");
        					params.put("f_nama_file", namaFilePhoto);
						} catch (Exception e) {
							e.printStackTrace();
							isGantiPhoto = false;
						}											
					}
					// Put after the photo block so it reflects a failure inside that block.
					params.put("f_gantiPoto", isGantiPhoto);
        			params.put("f_device", RbHelper.getDeviceUUID(getBaseContext()));
        			params.put("f_token", sesi.getToken());
        			params.put("f_nama", txtNama.getText().toString());
        			params.put("f_kelamin", kelamin);
        			params.put("f_str", txtStr.getText().toString());
        			params.put("f_spesialisasi", txtSpesialisasi.getText().toString());
        			params.put("f_klinik", txtKlinik.getText().toString());
        			params.put("f_klinikAlamat", txtKlinikAlamat.getText().toString());
        			params.put("f_jadwal", txtJadwalJaga.getText().toString());
        			params.put("f_lat", txtLat.getText().toString());
        			params.put("f_lng", txtLng.getText().toString());
        			
        			// The identity fields come from the session, not from the form, so the user
        			// cannot edit them here.
        			params.put("f_idUser", sesi.getIdUser());
        			params.put("f_idDokter", String.valueOf(sesi.getIddokter()));
        			params.put("f_isDokter", String.valueOf(sesi.getIsdokter()));
        			
        			client.post(url, params, new AsyncHttpResponseHandler() {
        						
        						// The dialog cannot be cancelled, and it is dismissed in both
        						// onFailure and onSuccess, so the screen stays blocked until the
        						// request ends.
        						@Override
        				        public void onStart() {
        				            // show dialog
        							pDialog = new ProgressDialog(EditProfileDokterActivity.this);
        							pDialog.setMessage("Loading...");
        							pDialog.setIndeterminate(false);
        							pDialog.setCancelable(false);
        							pDialog.show();
        				        }

        						@Override
        						public void onRetry(int retryNo) {
        						}
        						
        						

        						@Override
        						public void onFailure(int statusCode, Header[] headers,
        								byte[] error, Throwable arg3) {
        							// hide dialog
        							if (pDialog != null) {
        								pDialog.dismiss();
        							}
        							RbHelper.pesan(getBaseContext(), "Terjadi Error, Silahkan cek koneksi Anda");
        						}

        						@Override
        						public void onSuccess(int statusCode, Header[] headers,
        								byte[] response) {
        							// hide dialog
        							if (pDialog != null) {
        								pDialog.dismiss();
        							}
        							// The body is parsed as JSON expected to hold "result" and
        							// "message" keys.
        							String respon = new String(response);
        							RbHelper.log(respon);
        								        							

        							JSONObject jRespon;
        							try {
        								jRespon = new JSONObject(respon);
        								String result = jRespon.getString("result");
        								
        								newIdDokter = sesi.getIddokter();
        								// Success is the string "true" in any case. The form
        								// values are written to the session first, and then this
        								// screen is replaced by KonsultasiActivity with menuAktif
        								// 0.
        								if (result.equalsIgnoreCase("true")) {
        									pesan = jRespon.getString("message");
        									RbHelper.pesan(getBaseContext(), pesan);
        									updateDataLocal();
        									Intent i = new Intent(getBaseContext(), KonsultasiActivity.class);
    										i.putExtra("menuAktif", 0);
    										startActivity(i);
    										finish();
        								
        								} else {
        									pesan = jRespon.getString("message");
        									// Only this exact server message is treated as an
        									// expired token; it logs the user out and opens
        									// LoginActivity, while any other message is shown in
        									// an alert.
        									if(pesan.equalsIgnoreCase("Sesi Token Salah, Silahkan Logout dan kemudian Login Kembali")){
        										RbHelper.pesan(getBaseContext(), "Sesi Token Anda Sudah Expired, Silahkan Login Kembali.");
    											sesi.logoutUser();
    											Intent ii = new Intent(getBaseContext(), LoginActivity.class);
    											startActivity(ii);
    											finish();
        									}
        									else{
        										RbHelper.alert(getBaseContext(), "Informasi", pesan,null);
        									}
        	        								
        								}							
        							} catch (JSONException e) {								
        								Log.e("JSON Parser", "Error parsing data " + e.toString());
        								e.printStackTrace();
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
		txtJadwalJaga.setText(sesi.getKlinikJaga());
		txtKlinikAlamat.setText(sesi.getKlinikAlamat());
		txtLat.setText(sesi.getKlinikLat());
		txtKlinik.setText(sesi.getKlinikNama());
        txtStr.setText(sesi.getSip());
        txtSpesialisasi.setText(sesi.getSpesialis());
        txtLng.setText(sesi.getKlinikLng());
        
        ArrayAdapter<String> kelaminAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, RbHelper.kelamin());
        kelaminAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spKelamin.setAdapter(kelaminAdapter);
        
        // An empty stored value selects the placeholder at index 0; otherwise the index is found
        // by looking the stored value up in the same RbHelper.kelamin() array that fills the
        // adapter.
        if (sesi.getKelamin().equals("")) {
            spKelamin.setSelection(0);
        } else {
            spKelamin.setSelection(Arrays.asList(RbHelper.kelamin()).indexOf(
                    sesi.getKelamin()));
        }
		
		Uri image = Uri.fromFile(RbHelper.getFile(sesi.getFoto()));		
		// Loads the current photo from the server folder img/foto/ by the file name kept in the
		// session, with pic_dokter shown as the placeholder.
		UrlImageViewHelper.setUrlDrawable(ivPic, Constant.SERVER + "img/foto/"+sesi.getFoto(), R.drawable.pic_dokter);
		
	}
	
	private void updateDataLocal(){
		try {
			// namaFilePhoto is passed as-is, so it is "" when no new photo was saved during this
			// visit.
			sesi.updateDokter(true,txtSpesialisasi.getText().toString(), txtStr.getText().toString(), txtKlinik.getText().toString(), txtKlinikAlamat.getText().toString(), txtJadwalJaga.getText().toString(),
					txtLat.getText().toString(), txtLng.getText().toString(), txtNama.getText().toString(), kelamin, namaFilePhoto);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void showDialogPhoto() {
		 String[] items = {"Take Image", "Select Image"};
		 AlertDialog.Builder dialog = new AlertDialog.Builder(EditProfileDokterActivity.this);
		 
		    dialog.setTitle("Pilih Sumber Gambar");
		    dialog.setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            // which is the index in items: 0 opens AmbilPhotoActivity for the camera, and
		            // 1 opens the system picker for any image type.
		            switch (which) {
					case 0: {
						Intent intent = new Intent(getBaseContext(),
								AmbilPhotoActivity.class);
						// FLAG_ACTIVITY_NO_HISTORY keeps the started screen out of the back stack
						// once the user leaves it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivityForResult(intent, TAKE_PHOTO);
						break;
					}
					case 1: {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");       
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);                
						startActivityForResult(intent, SELECT_PHOTO);				
						break;
					}
					default:
						break;
					}
		        }
		    });

		    dialog.show();
	}
	
	
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    // Asks for only the DATA column and reads it from the first row, so the result is the file
	    // path the media store holds for that URI.
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {		
		Bitmap bmpResult = null;
		// Photo results are handled only when the user confirmed and an Intent came back; map
		// results go to the else-if branch below.
		if (resultCode == RESULT_OK && (requestCode == SELECT_PHOTO || requestCode == TAKE_PHOTO)) {
			if(imageReturnedIntent != null){
				Uri selectedImage = null;
				switch (requestCode) {
					case TAKE_PHOTO:
						// AmbilPhotoActivity hands back the picture as a file path in the
						// "filePath" extra.
						String filePath = imageReturnedIntent.getStringExtra("filePath");
						bmpResult = BitmapFactory.decodeFile(filePath);
				
						selectedImage = Uri.parse(filePath);
					break;
					
					case SELECT_PHOTO:
							
							// The URI from the picker is turned into a file path by an
							// RealPathUtil method chosen by SDK level: below 11, 11 to 18, and 19
							// or above.
							String realPath = "";
							// SDK < API11
				            if (android.os.Build.VERSION.SDK_INT < 11)
				                realPath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, imageReturnedIntent.getData());

				                // SDK >= 11 && SDK < 19
				            else if (android.os.Build.VERSION.SDK_INT < 19)
				                realPath = RealPathUtil.getRealPathFromURI_API11to18(this, imageReturnedIntent.getData());

				                // SDK >= 19 (Android 4.4)
				            else
				                realPath = RealPathUtil.getRealPathFromURI_API19(this, imageReturnedIntent.getData());
				            
				            bmpResult = BitmapFactory.decodeFile(realPath);
				            // Leaves without changing namaFilePhoto or isGantiPhoto when the path
				            // or the decoded image is missing.
				            if (realPath == null || bmpResult == null) return;
				            selectedImage = Uri.parse(realPath);
						break;

					default:
						break;
				}
				
				// rubah ukuran bitmap
				bmpResult=scaleBitmap(bmpResult,300,300);	        
				// The File is built only so that getName can take the last path segment of the
				// picked image.
				File f = new File(selectedImage.toString());
				
				// Prefixes the original name with an MD5 of the current date and time, so choosing
				// the same picture twice still gives a new file name.
				namaFilePhoto = RbHelper.md5(RbHelper.tglJamSekarang())+"_"+f.getName();
				
				boolean hasil = RbHelper.saveFile(bmpResult, namaFilePhoto);			
				
				File f1 = RbHelper.getFile(namaFilePhoto);
				// The preview switches to the local file only when saving worked; user_profil is
				// the placeholder.
				if(hasil){
					Uri uri = Uri.fromFile(f1);
					UrlImageViewHelper.setUrlDrawable(ivPic, uri.toString(),R.drawable.user_profil);
				}
				isGantiPhoto = hasil;
			}
		}
		else if(requestCode == PETA_CODE && resultCode == RESULT_OK){
			// Bundle.getDouble gives 0.0 for a missing key, so an absent coordinate becomes "0.0"
			// in the field.
			Bundle myReturnData = imageReturnedIntent.getExtras();
			Double lat = myReturnData.getDouble("lat");
			txtLat.setText(String.valueOf(lat));
			
			Double lng = myReturnData.getDouble("lng");
			txtLng.setText(String.valueOf(lng));
		}	
	}
	
	/**
	 * Scales each axis on its own: for a 600x400 bitmap with newHeight 300 and newWidth 300,
	 * scaleWidth is 0.5 and scaleHeight 0.75, giving a 300x300 result. Height comes before width
	 * in the parameters.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // CREATE A MATRIX FOR THE MANIPULATION
	    Matrix matrix = new Matrix();
	    // RESIZE THE BIT MAP
	    matrix.postScale(scaleWidth, scaleHeight);

	    // "RECREATE" THE NEW BITMAP
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);	    
	    return resizedBitmap;
	}
	
	/**
	 * Draws the source into a new ARGB_8888 bitmap of exactly the wanted size, stretching each
	 * axis separately: a 1200x800 photo at 300x300 uses scalex 0.25 and scaley 0.375.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
	    Bitmap output = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	    Matrix m = new Matrix();
	    float scalex = (float)wantedWidth/bitmap.getWidth();
	    float scaley = (float)wantedHeight/bitmap.getHeight();
	    float height = bitmap.getHeight() * scaley;
	    float xTranslation = 0;
	    // height equals the source height times scaley, which works out to wantedHeight, so this
	    // translation comes to about 0 and the image fills the output from the top.
	    float yTranslation = (wantedHeight - height) / 2.0f;
	    m.postTranslate(xTranslation, yTranslation);
	    m.preScale(scalex, scaley);	    
	    Paint paint = new Paint();
	    paint.setFilterBitmap(true);
	    canvas.drawBitmap(bitmap, m, paint);	    
	    return output;
	}
	
}
