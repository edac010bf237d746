/*
 * Lets a signed-in user edit their profile and photo, then sends the changes to the server.
 * onCreate builds the views, fills them from the SessionManager and wires one AsyncLoadVolley task
 * whose listener handles the server reply. The photo is chosen through onUploadClick, which opens
 * the camera or the gallery; onActivityResult then stores the chosen file in path and sets
 * isGantiPhoto. On submit the name is checked, any chosen photo is handed to LoadImageService
 * under a fresh file name, and the form fields plus the session ids are posted as a key/value map.
 * A successful reply copies the fields into the session and opens KonsultasiActivity, while a
 * token-expired reply logs the user out and opens LoginActivity.
 */
package xrb21.chat.dokter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xrb21.chat.dokter.helpers.AlertDialogManager;
import xrb21.chat.dokter.helpers.DatePickerFragment;
import xrb21.chat.dokter.helpers.RealPathUtil;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.utility.AsyncLoadVolley;
import xrb21.chat.dokter.utility.ConnectionDetector;
import xrb21.chat.dokter.utility.FileUtility;
import xrb21.chat.dokter.utility.ImageCustomize;
import xrb21.chat.dokter.utility.interfaces.OnAsyncTaskListener;
import xrb21.chat.dokter.utility.services.LoadImageService;
import xrb21.chat.dokter.utility.Constant;

public class EditProfileActivityNew  extends  FragmentActivity{
    /**
     * Fades the view from full opacity to 0.3 when played; it is started on the profile picture as
     * tap feedback.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1.0F, 0.3F);
    private EditText txtNama, txtAlamat, txtBerat, txtDarah, txtKelamin, txtKota, txtTanggal, txtTinggi, txtTTL, txtRiwayat;
    private ImageView ivPic;
    private TextView txtUsername;
    private SessionManager sesi;
    private AsyncLoadVolley asyncLoadVolley;
    private Button btnSubmit;
    /**
     * Hold the current spinner choices as strings; an empty string means the placeholder at
     * position 0 is chosen. They are posted as they are and later saved by updateDataLocal.
     */
    protected String kelamin = "", darah = "";
    private Spinner spDarah, spKelamin;
    /**
     * Set in onTaskComplete, from the session or from the reply's idPasien, and then saved by
     * updateDataLocal.
     */
    private String newIdPasien;
    /**
     * Non-null only while a request is running. The submit handler skips creating a second dialog
     * when one exists, and the listener dismisses it and clears it to null.
     */
    private ProgressDialog pDialog;
    public String pesan;
    private Context context;
//start ganti profil
private boolean isGantiPhoto;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int TAKE_PHOTO = 0;
    public static final int SELECT_PHOTO = 1;
    private String sdcardPath = Environment.getExternalStorageDirectory().toString()+"/pictures/chatdokter/";
    /**
     * Stays empty unless submit started a photo upload, and this value is what updateDataLocal
     * passes to the session.
     */
    private String namaFile, namaFilePhoto = "";
    /**
     * Absolute path of the last picked image, or null before any pick; a non-null value makes
     * submit start the photo upload.
     */
    private String path = null;
    //end ganti profil sementara
    /**
     * Alert Dialog Manager
     */
    private AlertDialogManager alert = new AlertDialogManager();

    /**
     * Connection detector
     */
    private ConnectionDetector cd;
    /**
     * initView must run before ambilData, which writes into the views it finds. The listener is
     * attached here, before any submit click can call beginTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        context = this;
        initView();
        sesi = new SessionManager(this);
        ambilData();
        isGantiPhoto = false;
        // One task object is reused for every submit; each click replaces its parameter map before
        // starting it.
        asyncLoadVolley = new AsyncLoadVolley(context, "updatePasien");
        asyncLoadVolley.setOnAsyncTaskListener(asyncTaskListener);

        // Checked on submit so that no request or upload starts while offline.
        cd = new ConnectionDetector(getApplicationContext());

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView(){
        txtNama = ( EditText ) findViewById(R.id.txtProfilNama);
        txtUsername =(TextView)findViewById(R.id.tvProfilUsername);
        txtAlamat = ( EditText ) findViewById(R.id.txtProfilAlamat);
        txtBerat = ( EditText ) findViewById(R.id.txtProfilBerat);
        txtKota = ( EditText ) findViewById(R.id.txtProfilKota);
        txtTinggi = ( EditText ) findViewById(R.id.txtProfilTinggi);
        txtTTL = ( EditText ) findViewById(R.id.txtProfilTempatLahir);
        txtTanggal = ( EditText ) findViewById(R.id.txtProfilTanggal);
        // The date picker opens when the field gains focus, not on a click. The picker's month is
        // zero-based, hence month + 1; for example year 1990, month 2, day 5 is written as
        // formatInt(5)-formatInt(3)-1990.
        txtTanggal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    DialogFragment newFragment = new DatePickerFragment() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            txtTanggal.setText(RbHelper.formatInt(day) + "-" + RbHelper.formatInt(month + 1) + "-" + year);
                        }
                    };

                    newFragment.show(getSupportFragmentManager(), "Tanggal Lahir Anda");
                }
            }
        });
        ivPic = ( ImageView ) findViewById(R.id.ivProfilPic);
        txtRiwayat = ( EditText ) findViewById(R.id.txtProfilRiwayat);
        ivPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(buttonClick);
                onUploadClick();
            }
        });
        spDarah = ( Spinner ) findViewById(R.id.spProfilDarah);
        spDarah.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int posisi, long id) {
                // Position 0 is the placeholder and maps to an empty value; every other position
                // is converted by RbHelper.golonganDarah.
                if (posisi == 0) {
                    darah = "";
                } else {
                    darah = RbHelper.golonganDarah(posisi);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spKelamin = ( Spinner ) findViewById(R.id.spProfilKelamin);
        spKelamin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int posisi, long id) {
                // Same rule as the blood-type spinner: position 0 gives an empty value, and any
                // other position goes through RbHelper.kelamin.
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
        btnSubmit = ( Button ) findViewById(R.id.btnProfilUpdate);
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the error left by an earlier attempt before checking again.
                txtNama.setError(null);
                View focusView = null;
                boolean cancel = false;
                // Only the name is required. When it is empty, the error is shown, focus moves to
                // the field and nothing is sent.
                if (RbHelper.isEmpty(txtNama)) {

                    txtNama.setError("Nama Harus diisi");
                    focusView = txtNama;
                    cancel = true;

                }    if (cancel) {
                    focusView.requestFocus();
                } else {
                    if (cd.isConnectedToInternet()) {
                        // The photo upload runs as a separate service and is started before the
                        // form request. It also sets namaFilePhoto, which updateDataLocal saves
                        // after a successful reply.
                        if (path != null) {
                            onSelectPhoto(sesi.getNama(), path);
                        }

                        // Keys sent to the server; f_gantiPoto tells it whether a new photo
                        // accompanies this update.
                        Map<String, String> map = new HashMap<String, String>();
                        if (isGantiPhoto) {
                            map.put("f_gantiPoto", "ya");
                        } else {
                            map.put("f_gantiPoto", "tidak");
                        }
                        map.put("f_device", RbHelper.getDeviceUUID(getBaseContext()));
                        map.put("f_token", sesi.getToken());
                        map.put("f_nama", txtNama.getText().toString());
                        map.put("f_kelamin", kelamin);
                        map.put("f_tempat", txtTTL.getText().toString());
                        map.put("f_tanggal", txtTanggal.getText().toString());
                        map.put("f_darah", darah);
                        map.put("f_tinggi", txtTinggi.getText().toString());
                        map.put("f_berat", txtBerat.getText().toString());
                        map.put("f_alamat", txtAlamat.getText().toString());
                        map.put("f_kota", txtKota.getText().toString());
                        map.put("f_riwayat", txtRiwayat.getText().toString());
                        map.put("f_idUser", sesi.getIdUser());
                        // The session's patient id and patient flag are sent as strings.
                        map.put("f_idPasien", String.valueOf(sesi.getIdPasien()));
                        map.put("f_isPasien", String.valueOf(sesi.getIspasien()));
                        asyncLoadVolley.setBasicNameValuePair(map);

                        // The dialog cannot be cancelled, so it stays until onTaskComplete
                        // dismisses it.
                        if (pDialog == null) {
                            pDialog = new ProgressDialog(context);
                            pDialog.setMessage("Loading...");
                            pDialog.setIndeterminate(false);
                            pDialog.setCancelable(false);
                            pDialog.show();
                        }
                        asyncLoadVolley.beginTask();


                    } else {
                        // When offline only an alert is shown; path and isGantiPhoto are kept, so
                        // a later submit still uses the chosen photo.
                        String noInternet = getResources().getString(R.string.internet_lost);
                        alert.showAlertDialog(context, "No Internet!", noInternet, false);
                    }



                }

            }
        });
    }

    /**
     * Fills the form from the session. Each spinner is set by finding the stored string in the
     * same array its adapter was built from, so the index matches the list position; an empty
     * stored value selects the placeholder at 0.
     */
    private void ambilData() {
        txtNama.setText(sesi.getNama());
        txtUsername.setText(sesi.getUsername());
        txtAlamat.setText(sesi.getAlamat());
        txtBerat.setText(sesi.getBeratbadan());
        txtKota.setText(sesi.getKota());
        txtTinggi.setText(sesi.getTinggibadan());

        txtTTL.setText(sesi.getTempat());
        txtTanggal.setText(sesi.getTanggal());
        txtRiwayat.setText(sesi.getPenyakit());

        //part spinner
        // Spinner Drop down elements
        ArrayAdapter<String> kelaminAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, RbHelper.kelamin());
        // Drop down layout style - list view with radio button
        kelaminAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spKelamin.setAdapter(kelaminAdapter);
        // Spinner Drop down elements
        ArrayAdapter<String> darahAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, RbHelper.golonganDarah());
        // Drop down layout style - list view with radio button
        darahAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spDarah.setAdapter(darahAdapter);

        if (sesi.getKelamin().equals("")) {
            spKelamin.setSelection(0);
        } else {
            spKelamin.setSelection(Arrays.asList(RbHelper.kelamin()).indexOf(sesi.getKelamin()));
        }

        if (sesi.getDarah().equals("")) {
            spDarah.setSelection(0);
        } else {
            spDarah.setSelection(Arrays.asList(RbHelper.golonganDarah()).indexOf(sesi.getDarah()));
        }

        // Loads the current photo from Constant.SERVER + "img/foto/" + the stored file name,
        // showing user_profil as the placeholder. Exceptions are only printed, so the form still
        // opens.
        try {
            new FileUtility(context);
            UrlImageViewHelper.setUrlDrawable(ivPic, Constant.SERVER + "img/foto/" + sesi.getFoto(), R.drawable.user_profil);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    OnAsyncTaskListener asyncTaskListener = new OnAsyncTaskListener() {

        @Override
        public void onTaskBegin() {
        }

        // The reply is parsed as JSON with a "result" and a "message" key.
        @Override
        public void onTaskComplete(boolean isComplete, String message) {
            // Dismissed before parsing, so the dialog goes away on every reply, including an
            // unparsable one.
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            RbHelper.log("response task komplete" + message);

            RbHelper.log(message);
            try {
                String pesan;

                JSONObject jRespon = new JSONObject(message);
                String result = jRespon.getString("result");

                //bila idPasien belom ada
                newIdPasien = sesi.getIdPasien();

                // "result" is compared to "true" ignoring case; any other value takes the failure
                // branch.
                if (result.equalsIgnoreCase("true")) {
                    pesan = jRespon.getString("message");
                    if (!sesi.getIspasien()) {
                        newIdPasien = jRespon.getString("idPasien");
                    }
                    //pesan sukses update
                    RbHelper.pesan(getBaseContext(), pesan);
                    //update data element diDevice
                    updateDataLocal();

                    Intent i = new Intent(getBaseContext(), KonsultasiActivity.class);
                    i.putExtra("menuAktif", 0);
                    startActivity(i);
                    finish();


                } else {
                    pesan = jRespon.getString("message");
                    // An expired token is recognised only by this exact message text, ignoring
                    // case. In that case the session is logged out and LoginActivity opens.
                    if (pesan.equalsIgnoreCase("Sesi Token Salah, Silahkan Logout dan kemudian Login Kembali")) {
                        //paksa user login
                        RbHelper.pesan(getBaseContext(), "Sesi Token Anda Sudah Expired, Silahkan Login Kembali.");
                        sesi.logoutUser();
                        Intent ii = new Intent(getBaseContext(), LoginActivity.class);
                        startActivity(ii);
                        finish();
                    } else {
                        //bukan masalah token
                        RbHelper.pesan(getBaseContext(), pesan);

                    }
                }


            } catch (JSONException e) {
                // menampung data kesalahan(error)
                e.printStackTrace();
                // Reached when the body is not JSON or a key is missing, for example "result" or,
                // on success for a new patient, "idPasien".
                RbHelper.pesan(getBaseContext(), "Terjadi Error, Silahkan cek koneksi Anda");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Copies the submitted form values into the session in two calls. updatePasien gets true as
     * its first argument and newIdPasien as the patient id; exceptions are only printed.
     */
    private void updateDataLocal() {
        try {
            sesi.updateUser(
                    txtAlamat.getText().toString(),
                    txtKota.getText().toString(),
                    kelamin,
                    txtNama.getText().toString(),
                    namaFilePhoto

            );
            sesi.updatePasien(
                    true,
                    txtTTL.getText().toString(),
                    txtTanggal.getText().toString(),
                    txtTinggi.getText().toString(),
                    txtBerat.getText().toString(),
                    darah,
                    txtRiwayat.getText().toString(),
                    newIdPasien
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //bagian-bagian ganti Profil sementara
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {

        // A cancelled or failed pick leaves the photo-change flag as the last picked photo set it.
        if (resultCode != RESULT_OK){
            isGantiPhoto = path != null;
        }

        switch (requestCode) {
            case TAKE_PHOTO:
                // The camera wrote the photo to the file passed as EXTRA_OUTPUT in callCamera, so
                // the result intent is not read. The same temp file is opened here.
                if (resultCode == RESULT_OK) {
                    isGantiPhoto = true;
                    // The same temp file that callCamera passed as the output location. The local
                    // path variable hides the field until it is copied to this.path below.
                    FileUtility fileUtility = new FileUtility(context);
                    File imageFile = fileUtility.getTempJpgImageFile();
                    String path = imageFile.getAbsolutePath();
                    Bitmap bitmap = ImageCustomize.decodeFile(new File(path), 200);
                    ivPic.setImageBitmap(bitmap);
                    this.path = path;
                }

                break;
            case SELECT_PHOTO:
                // The gallery URI is turned into a file path. If that fails, the flag falls back
                // to whether an earlier photo is still waiting, and path keeps its earlier value.
                if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK) {
                    if (imageReturnedIntent != null) {
                        isGantiPhoto = true;
                        Uri selectedImage = imageReturnedIntent.getData();
                        String picturePath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, selectedImage);
                        if (picturePath == null) {
                            isGantiPhoto = path != null;
                            break;
                        }
                        Bitmap bitmap = ImageCustomize.decodeFile(new File(picturePath), 200);
                        ivPic.setImageBitmap(bitmap);
                        path = picturePath;
                    }
                }
                break;
        }
    }

    /**
     * The item index follows the array order: 0 opens the gallery and 1 opens the camera.
     */
    public void onUploadClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Image Source");
        builder.setItems(new CharSequence[]{"Gallery", "Camera"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:
                                callgalery();
                                break;
                            case 1:
                                callCamera();
                                break;
                        }

                    }
                });
        builder.show();
    }

    /**
     * The camera writes into FileUtility's temp JPEG file, which onActivityResult opens again for
     * TAKE_PHOTO. FLAG_ACTIVITY_NO_HISTORY keeps the camera screen out of the back stack.
     */
    public void callCamera() {
        FileUtility fileUtility = new FileUtility(context);
        Uri uriSavedImage = Uri.fromFile(fileUtility
                .getTempJpgImageFile());
        Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(i, TAKE_PHOTO);
    }

    /**
     * Picks from the device's external images; the picked item's URI arrives in onActivityResult
     * under SELECT_PHOTO.
     */
    protected void callgalery() {
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(i, SELECT_PHOTO);
    }

    /**
     * Builds the file name as userName + "_" + current milliseconds + ".jpg", for example
     * name_<millis>.jpg, so every submit gets a new name. The name is stored in the session before
     * the service starts, and the service receives the name, the local path and the value "2".
     */
    private void onSelectPhoto(String userName, String path) {
        namaFilePhoto = userName + "_" + new Date().getTime() + ".jpg";
        sesi.setUserFoto(namaFilePhoto);
        Intent intent = new Intent(context, LoadImageService.class);
        intent.putExtra("name", namaFilePhoto);
        intent.putExtra("path", path);
        intent.putExtra("value", "2");
        startService(intent);
    }
    //end ganti profil sementara
}
