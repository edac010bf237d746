/*
 * Robolectric tests drive KonsultasiActivity, the main screen, through its navigation sections,
 * its options menu and its settings list, and they cover password changes, log out and a rejected
 * token. Each test signs in through the inherited login helper, opens the screen with a
 * "menuAktif" extra and then checks which activity was started and which requests the test server
 * recorded. Helpers wait for the fragment in frameKonsultasi and for the loading dialog to close,
 * and they read started activities from the application shadow. The shared SessionManager reads
 * the same preferences the screens write, so login state, GCM id and token can be asserted
 * directly.
 */
package xrb21.chat.dokter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xrb21.chat.dokter.helpers.SessionManager;

/** The main screen, settings, and log out with the forced logout on an expired token. */
public class MainScreenTest extends AppTest {
    /**
     * Used only by pengaturan, which changes this account's password and then sets it back, so
     * DOKTER's login stays untouched.
     */
    private static final String DOKTER2 = "081200000002", DOKTER2_PASS = "dokter2";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built over the same application as the screens, so it sees what they store in the session.
     */
    private final SessionManager sesi = new SessionManager(app);

    /**
     * The index picks the section: 0 is the profile, 1 to 4 are articles, consultations, doctors
     * and settings, as the loop in layarUtamaDokter shows.
     */
    private KonsultasiActivity utama(int menuAktif) {
        return open(KonsultasiActivity.class, new Intent(app, KonsultasiActivity.class).putExtra("menuAktif", menuAktif));
    }

    /**
     * Polls until a fragment sits in frameKonsultasi and only then looks it up, so callers never
     * receive null.
     */
    private static Fragment bagian(Activity a) throws Exception {
        waitFor(() -> a.getFragmentManager().findFragmentById(R.id.frameKonsultasi) != null);
        return a.getFragmentManager().findFragmentById(R.id.frameKonsultasi);
    }

    /** Waits until no "Loading..." dialog shows. */
    private static void dimuat() throws Exception {
        // True when the latest dialog is no ProgressDialog or is dismissed; with no dialog at all,
        // instanceof is false and the wait ends at once.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Picks an item of the screen's options menu. */
    private static boolean pilih(Activity a, int id) {
        // onCreateOptionsMenu fills the fake menu so findItem finds the item; the result is true
        // when the screen handled it.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return a.onOptionsItemSelected(menu.findItem(id));
    }

    /** The class of the next screen started, or null. */
    private Class<?> berikut() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call moves on; null means
        // nothing was started.
        Intent i = shadowOf(app).getNextStartedActivity();
        // Loading the class from the component name lets callers compare against a class literal.
        return i == null ? null : Class.forName(i.getComponent().getClassName());
    }

    private int jumlah(String path) {
        // A prefix match that counts the recorded requests; tests take it before and after a step
        // to see whether a call went out.
        return (int) server.requests().stream().filter(r -> r.get("path").startsWith(path)).count();
    }

    @Test
    public void layarUtamaDokter() throws Exception {
        login(DOKTER, DOKTER_PASS);
        KonsultasiActivity a = utama(0);
        assertTrue(bagian(a) instanceof ProfilDokterFragment);
        // Lets the profile's loading finish before the section is switched.
        dimuat();
        // Navigation item n maps to entry n - 1; for example, item 3 expects DokterFragment.
        Class<?>[] bagian = {ArtikelFragment.class, KonsultasiFragment_03.class, DokterFragment.class, SettingFragment.class};
        for (int i = 1; i <= 4; i++) {
            a.getActionBar().setSelectedNavigationItem(i);
            // The lambda needs an effectively final copy, because i changes.
            final int n = i;
            // each section shows its list once its data came
            waitFor(() -> {
                Fragment f = a.getFragmentManager().findFragmentById(R.id.frameKonsultasi);
                return bagian[n - 1].isInstance(f) && f.getView() != null
                        && ((ListView) f.getView().findViewById(R.id.lvCatatan)).getAdapter() != null;
            });
        }
        // Drops earlier starts, so berikut sees only the screens the menu items open.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(pilih(a, R.id.action_password));
        assertEquals(GantiPasswordActivity.class, berikut());
        assertTrue(pilih(a, R.id.action_disclaimer));
        assertEquals(DisclaimerActivity.class, berikut());
        // the push registration reaches the server with this device's GCM id
        waitFor(() -> {
            Map<String, String> r = lastRequest("/android/updateGcm");
            // The id must be non-empty and equal to the f_gcm of the latest updateGcm request, so
            // two missing values cannot pass as a match.
            return r != null && !sesi.getGcm().isEmpty() && sesi.getGcm().equals(r.get("f_gcm"));
        });
        // The request carries the signed-in doctor's user id as the server's data gives it.
        assertEquals("1", lastRequest("/android/updateGcm").get("f_idUser"));
    }

    @Test
    public void profilPasien() throws Exception {
        login(PASIEN, PASIEN_PASS);
        assertTrue(bagian(utama(0)) instanceof ProfilFragment);
    }

    @Test
    public void tanpaLoginKeLogin() throws Exception {
        // Without a session the screen finishes at once and sends the user to LoginActivity.
        KonsultasiActivity a = utama(2);
        assertTrue(a.isFinishing());
        assertEquals(LoginActivity.class, berikut());
    }

    /** Settings: change the password (then back), and the support and disclaimer texts. */
    @Test
    public void pengaturan() throws Exception {
        login(DOKTER2, DOKTER2_PASS);
        // In the settings list, position 0 changes the password and positions 1 and 2 open support
        // and disclaimer.
        ListView menu = (ListView) bagian(utama(4)).getView().findViewById(R.id.lvCatatan);
        // The arguments are view, position and id; no view is needed here.
        menu.performItemClick(null, 0, 0);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(GantiPasswordActivity.class.getName(), i.getComponent().getClassName());
        // A successful change logs the user out, so the next step logs in again with the new
        // password.
        gantiPassword(open(GantiPasswordActivity.class, i), DOKTER2_PASS, "baru22");
        login(DOKTER2, "baru22");
        assertTrue(sesi.isLoggedIn());
        // Sets the password back so later logins with DOKTER2_PASS still work; this second change
        // logs out too, hence the login that follows.
        gantiPassword(open(GantiPasswordActivity.class), "baru22", DOKTER2_PASS);

        login(DOKTER2, DOKTER2_PASS);
        menu = (ListView) bagian(utama(4)).getView().findViewById(R.id.lvCatatan);
        Class<?>[] layar = {SupportActivity.class, DisclaimerActivity.class};
        int[] teks = {R.string.teks_support, R.string.teks_disclaimer};
        for (int n = 0; n < 2; n++) {
            // n = 0 clicks position 1 (SupportActivity) and n = 1 clicks position 2
            // (DisclaimerActivity).
            menu.performItemClick(null, n + 1, n + 1);
            i = shadowOf(app).getNextStartedActivity();
            assertEquals(layar[n].getName(), i.getComponent().getClassName());
            Activity s = open(layar[n].asSubclass(Activity.class), i);
            // The content frame's first child is the layout root, and the root's first child must
            // be the TextView holding the text.
            ViewGroup isi = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(app.getString(teks[n]), ((TextView) isi.getChildAt(0)).getText().toString());
        }
    }

    /**
     * Fills the old password and the new one twice, then saves; success must finish the form,
     * clear the session and start LoginActivity, and the queue is cleared afterwards so later
     * lookups see only newer starts.
     */
    private void gantiPassword(GantiPasswordActivity g, String lama, String baru) throws Exception {
        type(g, R.id.txtProfilePasswordLama, lama);
        type(g, R.id.txtProfilePasswordBaru, baru);
        type(g, R.id.txtProfilePasswordBaru2, baru);
        click(g, R.id.btnProfilSimpan);
        waitFor(g::isFinishing);
        assertFalse(sesi.isLoggedIn());
        assertEquals(LoginActivity.class, berikut());
        shadowOf(app).clearNextStartedActivities();
    }

    /** GantiPasswordActivity's checks: a mismatched repeat, an empty old password, a wrong old password. */
    @Test
    public void gantiPasswordDitolak() throws Exception {
        login(DOKTER, DOKTER_PASS);
        GantiPasswordActivity g = open(GantiPasswordActivity.class);
        int sebelum = jumlah("/android/updatePassword");
        type(g, R.id.txtProfilePasswordLama, DOKTER_PASS);
        type(g, R.id.txtProfilePasswordBaru, "abc");
        // The repeat differs from the new password.
        type(g, R.id.txtProfilePasswordBaru2, "abd");
        click(g, R.id.btnProfilSimpan);
        assertEquals("Ulangi password baru dengan password baru tidak sama", ShadowToast.getTextOfLatestToast());
        // A single space is refused as empty; the repeat is made equal, so only the old-password
        // check can fail.
        type(g, R.id.txtProfilePasswordLama, " ");
        type(g, R.id.txtProfilePasswordBaru2, "abc");
        click(g, R.id.btnProfilSimpan);
        assertEquals("Password Lama harus diisi", ShadowToast.getTextOfLatestToast());
        assertEquals(sebelum, jumlah("/android/updatePassword"));

        // This passes the local checks and goes to the server, whose refusal appears in an alert
        // once loading ends, while the form stays open and the user stays signed in.
        type(g, R.id.txtProfilePasswordLama, "salah");
        click(g, R.id.btnProfilSimpan);
        dimuat();
        assertEquals("Password lama salah",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(g.isFinishing());
        assertTrue(sesi.isLoggedIn());
    }

    /** Log out from the menu: only the installed flag stays, and the login screen comes over the cleared stack. */
    @Test
    public void logout() throws Exception {
        login(DOKTER, DOKTER_PASS);
        sesi.setAppInstall(true);
        // Baseline that already includes the updateGcm call made at login, so the wait below sees
        // the screen's own call.
        int gcm = jumlah("/android/updateGcm");
        KonsultasiActivity a = utama(4);
        waitFor(() -> jumlah("/android/updateGcm") > gcm); // its push registration is kept by then
        assertTrue(pilih(a, R.id.action_logout));
        assertTrue(a.isFinishing());
        // peek leaves the intent in the queue for berikut; the login screen must clear the stack
        // above it.
        assertTrue((shadowOf(app).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(LoginActivity.class, berikut());
        // Map.of requires exact equality, so every other session key must be gone.
        assertEquals(Map.of(SessionManager.APP_INSTALL, true),
                app.getSharedPreferences("ChatDokterPref", 0).getAll());
    }

    /** A call answered "Sesi Token Salah" (the token was replaced) logs the user out. */
    @Test
    public void tokenKadaluarsa() throws Exception {
        login(PASIEN, PASIEN_PASS);
        // Replaces the stored token so the server answers "Sesi Token Salah"; commit writes it
        // before the screen opens.
        app.getSharedPreferences("ChatDokterPref", 0).edit().putString(SessionManager.KEY_TOKEN, "lama").commit();
        // Section 2 makes a call with that token.
        KonsultasiActivity a = utama(2);
        waitFor(a::isFinishing);
        assertFalse(sesi.isLoggedIn());
        // The forced logout removes the token as well as the login flag.
        assertNull(sesi.getToken());
        assertEquals(LoginActivity.class, berikut());
    }
}
