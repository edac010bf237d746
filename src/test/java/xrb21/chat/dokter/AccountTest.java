/*
 * Drives the account screens as a user would, against the shared back-end stub. type fills a
 * field, click presses a button, and waitFor runs the main looper until the reply has been
 * handled. Each test then checks the next started screen, the SessionManager flags and the fields
 * the stub recorded. Accounts a test needs are made on fresh numbers from nomorBaru and registered
 * straight on the stub by akunBaru, while PASIEN is a fixed account the stub already has.
 */
package xrb21.chat.dokter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import xrb21.chat.dokter.helpers.JSONParser;
import xrb21.chat.dokter.helpers.RbHelper;
import xrb21.chat.dokter.helpers.SessionManager;
import xrb21.chat.dokter.utility.Constant;

/** Log in, register, verify, reset a password, and the form and reply rules they rest on. */
public class AccountTest extends AppTest {

    @Test
    public void loginOpensConsultationsAndKeepsTheSession() throws Exception {
        // the launcher, as the manifest names it
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the MAIN/LAUNCHER activity from the app's manifest, so the test fails if a
        // different screen becomes the entry point.
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0).activityInfo.name;
        assertEquals(LoginActivity.class.getName(), launcher);
        LoginActivity a = open(LoginActivity.class, main);
        type(a, R.id.txtLoginHp, PASIEN);
        type(a, R.id.txtLoginPassword, PASIEN_PASS);
        click(a, R.id.btnLoginSubmit);
        waitFor(a::isFinishing);
        // The -1 default makes a missing menuAktif extra fail the check instead of passing as some
        // other value.
        assertEquals(2, assertStarted(KonsultasiActivity.class).getIntExtra("menuAktif", -1));
        SessionManager s = sesi();
        assertTrue(s.isLoggedIn());
        // These ids and this level are what the stub returns for the PASIEN account.
        assertEquals("3", s.getIdUser());
        assertEquals("3", s.getLevel());
        assertEquals("1", s.getIdPasien());
        // The login request has to carry the same device UUID that RbHelper derives on this
        // device.
        assertEquals(RbHelper.getDeviceUUID(a), lastRequest("/android/login").get("device"));
        // the next start goes straight to the consultations
        assertTrue(open(LoginActivity.class).isFinishing());
        assertEquals(2, assertStarted(KonsultasiActivity.class).getIntExtra("menuAktif", -1));
    }

    @Test
    public void registerCreatesTheAccountAndGoesOnToVerification() throws Exception {
        // A fresh number is needed because the stub lives for the whole JVM and keeps the accounts
        // made by earlier tests.
        String hp = nomorBaru();
        DaftarActivity a = open(DaftarActivity.class);
        type(a, R.id.txtDaftarNama, "Budi");
        type(a, R.id.txtDaftarHp, hp);
        type(a, R.id.txtDaftarPassword, "rahasia");
        type(a, R.id.txtDaftarRepassword, "rahasia");
        click(a, R.id.btnDaftarSubmit);
        // The register flag is set when the reply is handled, so waiting on it waits for the whole
        // round trip.
        waitFor(() -> sesi().isRegister());
        assertEquals(hp, sesi().getUsername());
        assertEquals("Budi", lastRequest("/android/daftar").get("nama"));
        assertEquals("rahasia", lastRequest("/android/daftar").get("password"));
        // The stub has issued a verification code for this number.
        assertTrue(server.lastCode(hp) != null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work, so its startActivity is recorded before assertStarted
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(VerifikasiActivity.class);
    }

    @Test
    public void verifyWithANewCodeLogsIn() throws Exception {
        String hp = akunBaru(false);
        sesi().setUsername(hp);
        sesi().setIsRegister(true);
        final VerifikasiActivity a = open(VerifikasiActivity.class);
        // Remembered so the wait below can tell when the stub has issued a newer code.
        String lama = server.lastCode(hp);
        click(a, R.id.btnVerifikasiRequest);
        // Waiting for the dialog to close as well makes sure the app has handled the reply, not
        // just that the stub answered.
        waitFor(() -> !lama.equals(server.lastCode(hp)) && !dialog().isShowing());
        assertEquals(hp, lastRequest("/android/requestNewKode").get("username"));
        assertTrue(sesi().isRegister()); // the registration still waits for its code
        type(a, R.id.txtVerifikasiKode, server.lastCode(hp));
        click(a, R.id.btnVerifikasiSubmit);
        waitFor(a::isFinishing);
        assertEquals(2, assertStarted(KonsultasiActivity.class).getIntExtra("menuAktif", -1));
        SessionManager s = sesi();
        assertTrue(s.isLoggedIn());
        assertFalse(s.isRegister());
        assertEquals(hp, s.getUsername());
        assertEquals("3", s.getLevel());
        assertEquals(RbHelper.getDeviceUUID(a), lastRequest("/android/verifikasi").get("device"));
    }

    @Test
    public void resetAForgottenPasswordThenLogIn() throws Exception {
        // akunBaru(true) also posts the code back, so the account has finished registration before
        // the reset starts.
        String hp = akunBaru(true);
        final ResetPasswordRequestActivity a = open(ResetPasswordRequestActivity.class);
        type(a, R.id.txtLoginHp, hp);
        click(a, R.id.btnVerifikasiSubmit);
        waitFor(a::isFinishing);
        assertTrue(sesi().isReset());
        // The next screen is opened with the exact intent the previous one started, so any extras
        // it set reach it.
        final Activity b = open(ResetPasswordVerifikasiActivity.class,
                assertStarted(ResetPasswordVerifikasiActivity.class));
        String lama = server.lastCode(hp);
        click(b, R.id.btnVerifikasiRequest);
        waitFor(() -> !lama.equals(server.lastCode(hp)) && !dialog().isShowing());
        type(b, R.id.txtVerifikasiKode, server.lastCode(hp));
        click(b, R.id.btnVerifikasiSubmit);
        waitFor(b::isFinishing);
        // The reset flag is cleared once the code is accepted, so a restart would no longer land
        // on the code screen.
        assertFalse(sesi().isReset());
        final Activity c = open(ResetPasswordActivity.class, assertStarted(ResetPasswordActivity.class));
        type(c, R.id.txtProfilePasswordBaru, "baru99");
        type(c, R.id.txtProfilePasswordBaru2, "baru99");
        click(c, R.id.btnProfilSimpan);
        waitFor(c::isFinishing);
        assertStarted(LoginActivity.class);
        // Saving the new password does not log the user in.
        assertFalse(sesi().isLoggedIn());
        // This login with the new password shows that the stub stored it.
        login(hp, "baru99");
        assertTrue(sesi().isLoggedIn());
    }

    /** Each kind of form check stops the form before anything is sent. */
    @Test
    public void formChecksStopTheSubmit() throws Exception {
        // Request count taken before any form; comparing it at the end proves none of the three
        // submits reached the stub.
        int sent = server.requests().size();
        LoginActivity l = open(LoginActivity.class);
        type(l, R.id.txtLoginPassword, "x");
        click(l, R.id.btnLoginSubmit);
        assertEquals("Nomor Hp Harus diisi", error(l, R.id.txtLoginHp));

        DaftarActivity d = open(DaftarActivity.class);
        type(d, R.id.txtDaftarNama, "Budi");
        type(d, R.id.txtDaftarHp, nomorBaru());
        type(d, R.id.txtDaftarPassword, "abc");
        type(d, R.id.txtDaftarRepassword, "abd");
        click(d, R.id.btnDaftarSubmit);
        // "abc" and "abd" differ and both are three characters long, so the repeat error and the
        // length error show together.
        assertEquals("Ulangi Password Harus sama dengan password.", error(d, R.id.txtDaftarRepassword));
        assertEquals("Password minimal 4 digit", error(d, R.id.txtDaftarPassword));

        VerifikasiActivity v = open(VerifikasiActivity.class);
        type(v, R.id.txtVerifikasiKode, "1234");
        click(v, R.id.btnVerifikasiSubmit);
        // Four digits, one short of the five the code field asks for.
        assertEquals("Minimal 5 digit angka.", error(v, R.id.txtVerifikasiKode));
        // Lets pending main-thread work run before the count is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, server.requests().size());
    }

    @Test
    public void aFalseReplyShowsTheServerMessageAndStays() throws Exception {
        LoginActivity a = open(LoginActivity.class);
        type(a, R.id.txtLoginHp, PASIEN);
        type(a, R.id.txtLoginPassword, "salah");
        click(a, R.id.btnLoginSubmit);
        // ProgressDialog is an AlertDialog too, so the wait skips it and stops at the message
        // dialog.
        waitFor(() -> dialog() != null && !(dialog() instanceof ProgressDialog));
        assertEquals("Nomor Handphone atau Password salah", shadowOf(dialog()).getMessage().toString());
        assertFalse(a.isFinishing());
        assertFalse(sesi().isLoggedIn());
        // Nothing was started, so the user stays on the login form.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A registration or a reset that is waiting takes the start straight to its code screen. */
    @Test
    public void startGoesToTheWaitingCode() {
        sesi().setIsRegister(true);
        assertTrue(open(LoginActivity.class).isFinishing());
        assertStarted(VerifikasiActivity.class);
        sesi().setIsRegister(false);
        sesi().setIsReset(true);
        assertTrue(open(LoginActivity.class).isFinishing());
        assertStarted(ResetPasswordVerifikasiActivity.class);
    }

    private static Intent assertStarted(Class<?> screen) {
        // Each call takes the next recorded start and removes it, so calls must follow the order
        // in which the screens were started. A null intent, meaning nothing was started, fails
        // with an exception.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private static SessionManager sesi() {
        // A new instance each time, on the application context, so nothing is held between calls.
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    private static AlertDialog dialog() {
        // The latest alert dialog shown, which may be a ProgressDialog because that class extends
        // AlertDialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        // Null when the field shows no error.
        return e == null ? null : e.toString();
    }

    private static String nomorBaru() {
        // "0877" followed by nanoTime modulo 10^8, padded to eight digits: a nanoTime of
        // 123456789012 gives "087756789012", twelve characters.
        return String.format("0877%08d", System.nanoTime() % 100000000L);
    }

    /** A new account on the stub (verified when asked), set up through the back end itself. */
    private static String akunBaru(boolean verified) {
        String hp = nomorBaru();
        // Posted straight to the stub with JSONParser, without going through the screens.
        post("daftar", "username", hp, "password", "lama1", "nama", "Budi");
        if (verified) {
            // Sends back the code the stub just issued, with "x" as the device.
            post("verifikasi", "username", hp, "verifikasi", server.lastCode(hp), "device", "x");
        }
        return hp;
    }

    private static void post(String path, String... kv) {
        ArrayList<NameValuePair> p = new ArrayList<>();
        // kv holds key and value pairs in turn; an odd count makes the last key throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        }
        // The reply is not checked here.
        new JSONParser().sendData(p, Constant.URL + path);
    }
}
