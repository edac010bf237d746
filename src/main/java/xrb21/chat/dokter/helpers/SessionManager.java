/*
 * Keeps the signed-in user's session and profile in one SharedPreferences file: a profile common
 * to all users, plus doctor and patient sections that callers fill after login. Each writer stages
 * values on one shared editor and commits at its end, so the getters see new values only after
 * that commit. Single-value getters fall back when a key is missing: null for the token, "0" for
 * the level, Integer.MIN_VALUE for the app version, false for flags and "" for the rest. Logging
 * out wipes the file except the installed flag and opens LoginActivity, as checkLogin does when no
 * login is stored.
 */
package xrb21.chat.dokter.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

import xrb21.chat.dokter.LoginActivity;

public class SessionManager {
    // Sharedpref file name
    private static final String PREF_NAME = "ChatDokterPref";
    // All Shared Preferences Keys
    private static final String IS_REGISTER = "isRegister";
    /**
     * Set to true only by createLoginSession and removed only by the clear in logoutUser;
     * isLoggedIn and checkLogin read it.
     */
    private static final String IS_LOGIN = "isLoggedIn";
    private static final String IS_RESET = "isRest";
    public static final String KEY_TOKEN = "token";
    public static final String IDUSER = "id_user";
    public static final String IDLEVEL = "id_level";
    /**
     * The one key that logoutUser writes back after clearing the file, so its value outlives a
     * logout.
     */
    public static final String APP_INSTALL = "isAppInstalled";
    public static final String NOANGGOTA = "no_anggota";
    public static final String USERNAME = "username";
    public static final String ALAMAT = "alamat";
    public static final String KOTA = "kota";
    public static final String KELAMIN = "kelamin";
    public static final String USERNAMA = "nama";
    public static final String EMAIL = "imel";
    public static final String HP = "hp";
    /**
     * IDGCM holds a string and ISGCM a separate boolean; setGcm never changes ISGCM, so each must
     * be set on its own.
     */
    public static final String IDGCM = "id_gcm";
    public static final String ISGCM = "isGcm";
    /**
     * Same key string as USERNAMA, so both name one stored value. In createLoginSession the later
     * put of nama replaces name: with name "A" and nama "B", getNama and getUserDetails both give
     * "B".
     */
    public static final String KEY_NAME = "nama";
    private static final String FOTO = "foto";
    private static final String ISDOKTER = "isDokter";
    private static final String IDDOKTER = "id_dokter";
    private static final String SPESIALIS = "spesialis";
    private static final String SIP = "sip";
    private static final String KLINIKNAMA = "namaklinik";
    private static final String KLINIK_ALAMAT = "alamatklinik";
    private static final String KLINIKJAGA = "jadwaljaga";
    private static final String KLINIKLAT = "klinik_lat";
    private static final String KLINIKLNG = "klinik_lng";
    private static final String ISPASIEN = "isPasien";
    private static final String IDPASIEN = "id_Pasien";
    private static final String TEMPAT = "tempatLahir";
    private static final String TANGGAL = "tanggalLhir";
    private static final String TINGGIBADAN = "tt";
    private static final String BERATBADAN = "bb";
    private static final String DARAH = "darah";
    private static final String PENYAKIT = "penyakit";
    /**
     * Stored as an int, unlike the other values here; getAppVersion returns Integer.MIN_VALUE when
     * it was never set.
     */
    public static final String APPVERSION = "app_version";
    // Shared Preferences
    SharedPreferences pref;
    /**
     * Made once in the constructor and shared by every writer; staged puts stay invisible to
     * getters on pref until a commit.
     */
    SharedPreferences.Editor editor;
    // Context
    Context _context;
    // Shared pref mode
    int PRIVATE_MODE = 0;

    /**
     * Mode 0 is Context.MODE_PRIVATE. The context is kept so that checkLogin and logoutUser can
     * start LoginActivity.
     */
    public SessionManager(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Marks the user logged in and stores the login profile in a single commit. It leaves doctor,
     * patient, HP and GCM keys as they are, so values from an earlier session stay unless
     * logoutUser cleared them.
     */
    public void createLoginSession(String name,
                                   String token,
                                   String username,
                                   String idUser,
                                   String idLevel,
                                   String noAnggota,
                                   String alamat,
                                   String kota,
                                   String kelamin,
                                   String nama,
                                   String imel,
                                   String foto){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);
        // Storing name in pref
        editor.putString(KEY_NAME, name);
        // Storing token in pref
        editor.putString(KEY_TOKEN, token);
        editor.putString(USERNAME, username);
        editor.putString(IDUSER, idUser);
        editor.putString(IDLEVEL, idLevel);
        editor.putString(NOANGGOTA, noAnggota);
        editor.putString(ALAMAT, alamat);
        editor.putString(KOTA, kota);
        editor.putString(KELAMIN, kelamin);
        editor.putString(USERNAMA, nama);
        editor.putString(EMAIL, imel);
        // Stored as given, even "", unlike updateUser, which keeps the old photo when given "".
        editor.putString(FOTO, foto);
        // commit changes
        editor.commit();
    }

    /**
     * Writes the whole doctor section, including IDDOKTER, which updateDokter never writes; the
     * coordinates are kept as strings and returned unparsed.
     */
    public void dataDokter(boolean isDokter,
                           String idDokter,
                           String spesialis,
                           String sip,
                           String klinikNama,
                           String klinikAlamat,
                           String klinikJaga,
                           String klLat,
                           String klLng){
        editor.putBoolean(ISDOKTER, isDokter);
        editor.putString(IDDOKTER, idDokter);
        editor.putString(SPESIALIS, spesialis);
        editor.putString(SIP, sip);
        editor.putString(KLINIKNAMA, klinikNama);
        editor.putString(KLINIK_ALAMAT, klinikAlamat);
        editor.putString(KLINIKJAGA, klinikJaga);
        editor.putString(KLINIKLAT, klLat);
        editor.putString(KLINIKLNG, klLng);
        editor.commit();
    }

    /**
     * Writes the same eight keys as updatePasien, but here the id is the second argument, while in
     * updatePasien it is the last.
     */
    public void dataPasien(boolean isPasien,
                           String idPasien,
                           String tmp,
                           String tgl,
                           String tt,
                           String bb,
                           String dr,
                           String ptk){
        editor.putBoolean(ISPASIEN, isPasien);
        editor.putString(IDPASIEN, idPasien);
        editor.putString(TEMPAT, tmp);
        editor.putString(TANGGAL, tgl);
        editor.putString(TINGGIBADAN, tt);
        editor.putString(BERATBADAN, bb);
        editor.putString(DARAH, dr);
        editor.putString(PENYAKIT, ptk);
        editor.commit();
    }

    /**
     * Gives null rather than "" when no token is stored, so callers must check for null.
     */
    public String getToken() {
        return pref.getString(KEY_TOKEN, null);
    }

    public String getUsername(){
        return pref.getString(USERNAME, "");
    }

    public void setUsername(String username){
        editor.putString(USERNAME,username);
        editor.commit();
    }

    public String getIdUser(){
        return pref.getString(IDUSER, "");
    }

    public String getNama(){
        return pref.getString(USERNAMA, "");
    }

    /**
     * Falls back to the string "0" when no level has been stored.
     */
    public String getLevel(){
        return pref.getString(IDLEVEL, "0");
    }

    public String getEmail(){
        return pref.getString(EMAIL, "");
    }

    /**
     * HP is written only by editUser, so after login it stays "" until editUser runs.
     */
    public String getHp(){
        return pref.getString(HP, "");
    }

    /**
     * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
     */
    public void setIsRegister(Boolean x){
        editor.putBoolean(IS_REGISTER, x);
        editor.commit();
    }

    /**
     * Check login method wil check user login status
     * If false it will redirect user to login page
     * Else won't do anything
     * */
    public void checkLogin(){
        // Check login status
        if(!this.isLoggedIn()){
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, LoginActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Staring Login Activity
            _context.startActivity(i);
        }
    }

    /**
     * The name goes under the shared "nama" key, so getUserDetails and getNama both reflect it
     * after the commit.
     */
    public void editUser(String nama, String email, String hp){
        editor.putString(USERNAMA, nama);
        editor.putString(EMAIL, email);
        editor.putString(HP, hp);
        editor.commit();
    }

    public void setAppInstall(boolean isInstall){
        editor.putBoolean(APP_INSTALL, isInstall);
        editor.commit();
    }

    public boolean getAppInstall(){
        return pref.getBoolean(APP_INSTALL, false);
    }

    /**
     * Get stored session data
     * */
    public HashMap<String, String> getUserDetails(){
        // Builds a new map with exactly two entries, "nama" and "token". A missing value is stored
        // as null here, unlike getNama, which gives "".
        HashMap<String, String> user = new HashMap<>();
        // user name
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        // user token
        user.put(KEY_TOKEN, pref.getString(KEY_TOKEN, null));
        // return user
        return user;
    }

    /**
     * Clear session details
     * */
    public void logoutUser(){
        // remember the installed flag so it survives the clear
        boolean x = getAppInstall();
        // Clearing all data from Shared Preferences
        editor.clear();
        // The clear also removes the login, register, reset, GCM and app-version keys;
        // setAppInstall below writes back only the installed flag.
        editor.commit();
        // restore the installed flag
        setAppInstall(x);
        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, LoginActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Staring Login Activity
        _context.startActivity(i);
    }

    /**
     * Quick check for login
     * @return boolean
     * */
    public boolean isLoggedIn(){
        // False on first run and after logoutUser, because the key is then absent.
        return pref.getBoolean(IS_LOGIN, false);
    }

    public boolean isRegister(){
        return pref.getBoolean(IS_REGISTER, false);
    }

    public String getAlamat(){ return pref.getString(ALAMAT, ""); }

    public String getKota(){
        return pref.getString(KOTA, "");
    }

    public String getKelamin(){
        return pref.getString(KELAMIN, "");
    }

    public String getFoto(){
        return pref.getString(FOTO, "");
    }

    public String getIddokter(){
        return pref.getString(IDDOKTER, "");
    }

    public String getIdPasien(){ return pref.getString(IDPASIEN, ""); }

    public String getSpesialis(){
        return pref.getString(SPESIALIS, "");
    }

    public String getSip(){
        return pref.getString(SIP, "");
    }

    /**
     * False until dataDokter or updateDokter stores true. No code here ties it to the patient
     * flag, so both can be true at once.
     */
    public boolean getIsdokter(){
        return pref.getBoolean(ISDOKTER, false);
    }

    public boolean getIspasien(){
        return pref.getBoolean(ISPASIEN, false);
    }

    public String getTempat(){
        return pref.getString(TEMPAT, "");
    }

    public String getTanggal(){
        return pref.getString(TANGGAL, "");
    }

    public String getTinggibadan(){
        return pref.getString(TINGGIBADAN, "");
    }

    public String getBeratbadan(){
        return pref.getString(BERATBADAN, "");
    }

    public String getDarah(){
        return pref.getString(DARAH, "");
    }

    public String getPenyakit(){
        return pref.getString(PENYAKIT, "");
    }

    public String getKlinikNama(){
        return pref.getString(KLINIKNAMA, "");
    }

    public String getKlinikAlamat(){
        return pref.getString(KLINIK_ALAMAT, "");
    }

    public String getKlinikJaga(){
        return pref.getString(KLINIKJAGA, "");
    }

    /**
     * The stored text, unparsed, or "" when none is stored, which is not a number.
     */
    public String getKlinikLat(){
        return pref.getString(KLINIKLAT, "");
    }

    public String getKlinikLng(){
        return pref.getString(KLINIKLNG, "");
    }

    public void updateUser(String alamat,
                           String kota,
                           String kel,
                           String nama,
                           String foto){
        editor.putString(ALAMAT, alamat);
        editor.putString(KOTA, kota);
        editor.putString(KELAMIN, kel);
        editor.putString(USERNAMA, nama);
        // An empty foto keeps the stored photo; a null foto throws NullPointerException from
        // equalsIgnoreCase before the commit, so none of the staged values is saved.
        if(!foto.equalsIgnoreCase(""))
        editor.putString(FOTO,foto);
        editor.commit();
    }

    public void updatePasien(boolean ispas,
                             String tmplhr,
                             String tgllhr,
                             String tginggi,
                             String brtbdn,
                             String darh,
                             String pnykt,
                             String idPas){
        // Same keys as dataPasien; here the id comes last.
        editor.putBoolean(ISPASIEN,ispas);
        editor.putString(TEMPAT,tmplhr);
        editor.putString(TANGGAL,tgllhr);
        editor.putString(TINGGIBADAN,tginggi);
        editor.putString(BERATBADAN,brtbdn);
        editor.putString(DARAH,darh);
        editor.putString(PENYAKIT,pnykt);
        editor.putString(IDPASIEN,idPas);
        editor.commit();
    }

    /**
     * klinLat and klinLong hold the coordinates. An empty foto keeps the stored photo, and a null
     * one throws.
     */
    public void updateDokter(boolean isdokt,
                             String spesial,
                             String sip,
                             String klinik,
                             String klinikAlamat,
                             String klinikJag,
                             String klinLat,
                             String klinLong,
                             String nama,
                             String kelamin,
                             String foto) {
        // Unlike dataDokter, it leaves IDDOKTER untouched and also rewrites the name and gender.
        editor.putBoolean(ISDOKTER,isdokt);
        editor.putString(SPESIALIS,spesial);
        editor.putString(SIP,sip);
        editor.putString(KLINIKNAMA,klinik);
        editor.putString(KLINIK_ALAMAT,klinikAlamat);
        editor.putString(KLINIKJAGA,klinikJag);
        editor.putString(KLINIKLAT,klinLat);
        editor.putString(KLINIKLNG,klinLong);
        editor.putString(KELAMIN,kelamin);
        editor.putString(USERNAMA,nama);
        if(!foto.equalsIgnoreCase(""))
        editor.putString(FOTO,foto);
        editor.commit();
    }

    /**
     * Writes without the empty check of updateUser, so "" replaces the stored photo.
     */
    public void setUserFoto(String foto){
        editor.putString(FOTO, foto);
        editor.commit();
    }

    public void setIsReset(boolean v){
        editor.putBoolean(IS_RESET,v);
        editor.commit();
    }

    public boolean isReset(){
        return pref.getBoolean(IS_RESET, false);
    }

    public void setIdUser(String v){
        editor.putString(IDUSER,v);
        editor.commit();
    }

    public boolean isGcm(){
        return pref.getBoolean(ISGCM, false);
    }

    /**
     * Changes only the flag; the id set by setGcm is kept separately.
     */
    public void setIsGcm(boolean isGcm){
        editor.putBoolean(ISGCM, isGcm);
        editor.commit();
    }

    public String getGcm(){
        return pref.getString(IDGCM, "");
    }

    public void setGcm(String gcm){
        editor.putString(IDGCM, gcm);
        editor.commit();
    }

    public int getAppVersion(){
        // Integer.MIN_VALUE marks a version that was never stored; it differs from any value
        // setAppVersion wrote, unless MIN_VALUE itself was written.
        return pref.getInt(APPVERSION, Integer.MIN_VALUE);
    }

    public void setAppVersion(int versi){
        editor.putInt(APPVERSION, versi);
        editor.commit();
    }
}
