/*
 * Robolectric tests cover articles, the patient and doctor profiles and their edit forms, the map
 * and rating flows, and AsyncResponse's handling of bad replies. Each test logs in, opens a screen
 * with an Intent, drives its views and then checks the recorded server request, the files the
 * server received, the next started activity and what SessionManager stored. Galeri is registered
 * under the "media" authority and answers gallery picks with the file path held in its static
 * field. started() takes the latest started activity and clears the queue, pilihFoto answers a
 * photo pick, and updates() counts profile saves so a test can wait for a new one.
 */
package xrb21.chat.dokter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.utility.AsyncResponse;
import xrb21.chat.dokter.utility.Constant;
import xrb21.chat.dokter.utility.services.LoadImageService;

/** Articles, the profiles and their edits, a doctor's map and rating. */
public class ProfileTest extends AppTest {

    @Test
    public void articlesListAndDetail() throws Exception {
        login(PASIEN, PASIEN_PASS);
        // Section 1 is the article list.
        KonsultasiActivity k = open(KonsultasiActivity.class, menu(1));
        ListView lv = (ListView) k.findViewById(R.id.lvCatatan);
        waitFor(() -> lv.getAdapter() != null);
        // Makes the list build its row views, so getChildAt works without a layout pass.
        shadowOf(lv).populateItems();
        assertEquals(3, lv.getCount());
        assertEquals("Mengenali Demam pada Anak",
                ((TextView) lv.getChildAt(1).findViewById(R.id.tvCustomBerita)).getText().toString());
        // The row at position 1 opens the detail of article 2, as the URL below shows.
        shadowOf(lv).performItemClick(1);
        BeritaDetailActivity d = open(BeritaDetailActivity.class, started(BeritaDetailActivity.class));
        assertEquals(Constant.URL + "getArtikelDetail/2",
                shadowOf((WebView) d.findViewById(R.id.wvBeritaDetail)).getLastLoadedUrl());
    }

    @Test
    public void patientEditsProfileWithPhoto() throws Exception {
        // A new number for each run: nanoTime taken modulo 100000000 (floorMod keeps it
        // non-negative) and padded to 8 digits; for example, a remainder of 12345 gives
        // "085700012345".
        String hp = "0857" + String.format("%08d", Math.floorMod(System.nanoTime(), 100000000L));
        JSONParser j = new JSONParser(); // a new patient, registered and verified, so the seed's stays as it is
        // Registration goes straight to the server, and verification then sends the code the
        // server recorded for this number.
        j.sendData(List.of(new BasicNameValuePair("username", hp), new BasicNameValuePair("password", "rahasia"),
                new BasicNameValuePair("nama", "Citra")), Constant.URL + "daftar");
        j.sendData(List.of(new BasicNameValuePair("username", hp),
                new BasicNameValuePair("verifikasi", server.lastCode(hp))), Constant.URL + "verifikasi");
        login(hp, "rahasia");
        KonsultasiActivity k = open(KonsultasiActivity.class, menu(0));
        assertEquals("Citra", text(k, R.id.tvProfilNama));
        assertEquals(hp, text(k, R.id.tvProfilUsername));
        click(k, R.id.ivProfilEdit);
        EditProfileActivityNew e = open(EditProfileActivityNew.class, started(EditProfileActivityNew.class));
        type(e, R.id.txtProfilNama, "Citra Dewi");
        type(e, R.id.txtProfilKota, "Bogor");
        type(e, R.id.txtProfilRiwayat, "Alergi");
        ((Spinner) e.findViewById(R.id.spProfilKelamin)).setSelection(2);
        click(e, R.id.ivProfilPic);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Gallery
        // Content URIs under "media" now reach Galeri, which names the JPEG written by jpeg().
        Robolectric.setupContentProvider(Galeri.class, "media");
        Galeri.path = jpeg();
        IntentForResult pick = shadowOf(e).getNextStartedActivityForResult();
        shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        click(e, R.id.btnProfilUpdate);
        waitFor(e::isFinishing);
        // After a save, this form returns to the main screen on section 0.
        assertEquals(0, started(KonsultasiActivity.class).getIntExtra("menuAktif", -1));
        Map<String, String> r = lastRequest("/android/updatePasien");
        assertEquals("Citra Dewi", r.get("f_nama"));
        assertEquals("Perempuan", r.get("f_kelamin"));
        assertEquals("ya", r.get("f_gantiPoto"));
        // The upload runs in LoadImageService; Robolectric only records the start, so the test
        // builds the service and runs its command.
        Intent upload = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(LoadImageService.class, upload).create().startCommand(0, 1);
        // The service's Constant.NAME extra is the file name, which the server must receive under
        // "foto/" and the session must keep as the photo.
        String foto = upload.getStringExtra(Constant.NAME);
        waitFor(() -> server.files().contains("foto/" + foto));
        SessionManager s = new SessionManager(app());
        assertEquals("Citra Dewi", s.getNama());
        assertEquals("Bogor", s.getKota());
        assertEquals("Alergi", s.getPenyakit());
        assertTrue(s.getIspasien());
        assertFalse(s.getIdPasien().isEmpty());
        assertEquals(foto, s.getFoto());
    }

    /** A refused save shows the server's message; the next press shows its loading dialog again. */
    @Test
    public void aRefusedSaveCanBeSentAgain() throws Exception {
        login(PASIEN, PASIEN_PASS);
        new SessionManager(app()).setIdUser("999"); // an account the server no longer has
        EditProfileActivityNew e = open(EditProfileActivityNew.class);
        click(e, R.id.btnProfilUpdate);
        waitFor(() -> ShadowToast.showedToast("Profil gagal diperbarui"));
        // After the refusal the loading dialog is dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(e, R.id.btnProfilUpdate);
        // A second press shows the dialog again, and the test then waits for that reply too.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The old patient form: a photo picked, then a second pick cancelled, is still sent. */
    @Test
    public void aCancelledSecondPickKeepsThePhoto() throws Exception {
        login(PASIEN, PASIEN_PASS);
        new SessionManager(app()).setIdUser("999"); // the server refuses it: the seed stays as it is
        EditProfileActivity e = open(EditProfileActivity.class);
        Robolectric.setupContentProvider(Galeri.class, "media");
        Galeri.path = jpeg();
        // The first pick is accepted and the second is cancelled; the cancel must not drop the
        // first photo.
        pilihFoto(e, 0, Activity.RESULT_OK);
        pilihFoto(e, 0, Activity.RESULT_CANCELED);
        // Baseline count, so the wait below needs one new save request.
        long sent = updates();
        click(e, R.id.btnProfilUpdate);
        waitFor(() -> updates() > sent);
        assertEquals("true", lastRequest("/android/updatePasien").get("f_gantiPoto"));
        assertNotNull(lastRequest("/android/updatePasien").get("f_nama_file"));
    }

    /** A picked image whose file the gallery cannot name changes nothing, on either form. */
    @Test
    public void anUnreadablePickIsNotTaken() throws Exception {
        login(DOKTER, DOKTER_PASS);
        new SessionManager(app()).setIdUser("999");
        Robolectric.setupContentProvider(Galeri.class, "media");
        // Galeri then answers with a null DATA value, so no file can be named.
        Galeri.path = null;
        EditProfileActivityNew p = open(EditProfileActivityNew.class);
        pilihFoto(p, 0, Activity.RESULT_OK);
        long sent = updates();
        click(p, R.id.btnProfilUpdate);
        waitFor(() -> updates() > sent);
        assertEquals("tidak", lastRequest("/android/updatePasien").get("f_gantiPoto"));
        EditProfileDokterActivity d = open(EditProfileDokterActivity.class);
        pilihFoto(d, 1, Activity.RESULT_OK);
        click(d, R.id.btnProfilUpdate);
        // One save was already counted from the patient form, so the doctor form must raise the
        // count past sent + 1.
        waitFor(() -> updates() > sent + 1);
        assertEquals("false", lastRequest("/android/updateDokter").get("f_gantiPoto"));
    }

    /** Taps the photo, takes the gallery (the dialog's item at that place) and answers its pick. */
    private static void pilihFoto(Activity a, int galeri, int hasil) {
        // Opens the photo dialog, chooses the gallery entry, and returns the given result code
        // with a content URI that Galeri answers.
        click(a, R.id.ivProfilPic);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(galeri);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, hasil,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    @Test
    public void doctorEditsOwnProfile() throws Exception {
        login("081200000002", "dokter2"); // not DOKTER, whom the other tests show as seeded
        KonsultasiActivity k = open(KonsultasiActivity.class, menu(0));
        assertEquals("dr. Sari Lestari, Sp.A", text(k, R.id.tvDokterProfileNama));
        // The rating count fills in asynchronously; the request recorded shows the lookup used id
        // 2.
        waitFor(() -> text(k, R.id.tvRatingCount).length() > 0);
        assertNotNull(lastRequest("/android/getRatingDokter/2"));
        click(k, R.id.ivDokterProfileEdit);
        EditProfileDokterActivity e = open(EditProfileDokterActivity.class, started(EditProfileDokterActivity.class));
        type(e, R.id.txtProfilJadwalJaga, "Sabtu 08.00 - 12.00");
        // Focusing the latitude field starts MapActivity for a result with getPosisi true, which
        // means picking a position.
        e.findViewById(R.id.txtProfilKlinikLat).requestFocus();
        IntentForResult peta = shadowOf(e).getNextStartedActivityForResult();
        assertTrue(peta.intent.getBooleanExtra("getPosisi", false));
        MapActivity m = open(MapActivity.class, peta.intent);
        View v = m.findViewById(R.id.map); // a tap off the middle: a position that is not 0, 0
        // A down and then an up event at x = width / 4, y = 9 make one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() / 4f, 9, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, v.getWidth() / 4f, 9, 0));
        // MapActivity's result carries the tapped "lat" and "lng".
        Intent posisi = shadowOf(m).getResultIntent();
        shadowOf(e).receiveResult(peta.intent, Activity.RESULT_OK, posisi);
        click(e, R.id.ivProfilPic);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Take Image
        IntentForResult kamera = shadowOf(e).getNextStartedActivityForResult();
        assertEquals(AmbilPhotoActivity.class.getName(), kamera.intent.getComponent().getClassName());
        // The camera screen answers with a "filePath" extra naming a JPEG.
        shadowOf(e).receiveResult(kamera.intent, Activity.RESULT_OK, new Intent().putExtra("filePath", jpeg()));
        click(e, R.id.btnProfilUpdate);
        waitFor(e::isFinishing);
        Map<String, String> r = lastRequest("/android/updateDokter");
        // The defaults 99 and 999 apply only when an extra is missing, and the comparison with the
        // request would then fail.
        String lat = String.valueOf(posisi.getDoubleExtra("lat", 99));
        assertEquals(lat, r.get("f_lat"));
        assertEquals(String.valueOf(posisi.getDoubleExtra("lng", 999)), r.get("f_lng"));
        assertEquals("Sabtu 08.00 - 12.00", r.get("f_jadwal"));
        // The server stores the upload under the name sent in f_nama_file.
        assertTrue(server.files().contains("foto/" + r.get("f_nama_file")));
        SessionManager s = new SessionManager(app());
        assertEquals(lat, s.getKlinikLat());
        assertEquals("Sabtu 08.00 - 12.00", s.getKlinikJaga());
        assertEquals(r.get("f_nama_file"), s.getFoto());
    }

    @Test
    public void patientSeesDoctorMapAndRates() throws Exception {
        login(PASIEN, PASIEN_PASS);
        Intent i = new Intent(app(), ProfilDokterActivity.class) // as DokterFragment opens it
                .putExtra("idDokter", "1").putExtra("idUser", "1").putExtra("userLevel", "2");
        ProfilDokterActivity p = open(ProfilDokterActivity.class, i);
        waitFor(() -> text(p, R.id.tvDokterProfileNama).length() > 0);
        assertEquals("dr. Andi Wijaya", text(p, R.id.tvDokterProfileNama));
        assertEquals("Klinik Sehat", text(p, R.id.tvDokterKlinik));
        ViewGroup g = (ViewGroup) p.findViewById(R.id.tvDokterTempatPraktek).getParent();
        // The map button is the last child of the practice address's parent.
        g.getChildAt(g.getChildCount() - 1).performClick(); // onMapKlik
        Intent peta = started(MapActivity.class);
        // getPosisi false opens the map to show a position, not to pick one.
        assertFalse(peta.getBooleanExtra("getPosisi", true));
        open(MapActivity.class, peta);
        // No "no position" toast appears, so this doctor has stored coordinates.
        assertFalse(ShadowToast.showedToast(app().getString(R.string.map_tanpa_posisi)));
        assertTrue(p.findViewById(R.id.ivEditRating).isShown());
        click(p, R.id.ivEditRating);
        RateActivity rate = open(RateActivity.class, started(RateActivity.class));
        ((RatingBar) rate.findViewById(R.id.ratingRate)).setRating(4);
        click(rate, R.id.btnRateRating);
        waitFor(rate::isFinishing);
        // setRating(4) is a float, so it is sent as "4.0".
        assertEquals("4.0", lastRequest("/android/rateDokter").get("f_value"));
        // After rating, a fresh doctor profile is started; with a single rating of 4 its average
        // is 4 and its count is "1".
        ProfilDokterActivity p2 = open(ProfilDokterActivity.class, started(ProfilDokterActivity.class));
        waitFor(() -> text(p2, R.id.tvRatingCount).length() > 0);
        assertEquals(4f, ((RatingBar) p2.findViewById(R.id.ratingbarDokter)).getRating(), 0.01f);
        assertEquals("1", text(p2, R.id.tvRatingCount));
    }

    @Test
    public void doctorSeesPatientProfile() throws Exception {
        login(DOKTER, DOKTER_PASS);
        // User id 3 is the seeded patient shown below.
        ProfilActivity p = open(ProfilActivity.class, new Intent(app(), ProfilActivity.class).putExtra("idUser", "3"));
        waitFor(() -> text(p, R.id.tvProfilNama).length() > 0);
        assertEquals("Budi Santoso", text(p, R.id.tvProfilNama));
        // The city and birth date are shown joined by ", ".
        assertEquals("Jakarta, 1990-05-17", text(p, R.id.tvProfilTtl));
        assertEquals("Asma", text(p, R.id.tvProfilPenyakit));
    }

    @Test
    public void asyncResponseOnNullOrBrokenReply() {
        // Both a null reply and a non-JSON body count as failure, with the generic message, null
        // data and a count of 0.
        for (String reply : new String[] { null, "<html>502 Bad Gateway</html>" }) {
            AsyncResponse r = new AsyncResponse(reply);
            assertFalse(r.ifSuccess());
            assertEquals("Some error occured. Please try again.", r.getMessage());
            assertNull(r.getData());
            assertEquals(0, r.getCount());
        }
        // The count is the length of the data array: two objects give 2.
        assertEquals(2, new AsyncResponse("{\"success\":true,\"data\":[{},{}]}").getCount());
    }

    @Test
    public void profileFormsNeedAName() throws Exception {
        login(PASIEN, PASIEN_PASS);
        long sent = updates();
        // Both forms reject an empty name with an error on the field.
        for (Class<? extends Activity> c : List.of(EditProfileActivityNew.class, EditProfileDokterActivity.class)) {
            Activity a = open(c);
            type(a, R.id.txtProfilNama, "");
            click(a, R.id.btnProfilUpdate);
            assertEquals("Nama Harus diisi", ((EditText) a.findViewById(R.id.txtProfilNama)).getError().toString());
        }
        // Gives any send a second and runs pending main-thread work before checking that no update
        // arrived.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, updates());
    }

    private static long updates() {
        // matches needs the whole path, so only updatePasien and updateDokter count.
        return server.requests().stream().filter(r -> r.get("path").matches("/android/update(Pasien|Dokter)")).count();
    }

    /** The gallery's answer for a picked image: MediaStore's DATA column holds its file. */
    public static class Galeri extends ContentProvider {
        /**
         * Static so tests can set it before the provider is queried; null gives a row whose DATA
         * value is null.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] kolom, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            c.addRow(new Object[] { path });
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String where, String[] args) {
            return 0;
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent menu(int menuAktif) {
        return new Intent(app(), KonsultasiActivity.class).putExtra("menuAktif", menuAktif);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The last activity started, which must be the given screen; the ones before are dropped. */
    private static Intent started(Class<?> screen) {
        Intent last = shadowOf(app()).getNextStartedActivity(); // the most recent
        shadowOf(app()).clearNextStartedActivities();
        assertEquals(screen.getName(), last.getComponent().getClassName());
        return last;
    }

    /** A small photo, as the camera or the gallery leaves one. */
    private static String jpeg() throws Exception {
        // Every call rewrites the same cache file with a 40×30 bitmap compressed as a JPEG at
        // quality 90.
        File f = new File(app().getCacheDir(), "foto.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getAbsolutePath();
    }
}
