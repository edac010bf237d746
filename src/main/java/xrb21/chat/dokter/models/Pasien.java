/*
 * Adds patient data to User: id, birthplace, birth date, TT, BB, blood, status and penyakit, all
 * as plain strings. These match the strings that SessionManager.dataPasien stores. Each field has
 * a getter and setter, starts null and is stored without any check.
 */
package xrb21.chat.dokter.models;

public class Pasien extends User {
    private String idPasien;
    private String pasienTempatLahir;
    private String pasienTglLahir;
    /**
     * TT and BB are text rather than numbers, so no unit or range is checked here.
     */
    private String pasienTT;
    private String pasienBB;
    private String pasienDarah;
    private String pasienStatus;
    private String pasienPenyakit;

    public String getPasienPenyakit() {
        return pasienPenyakit;
    }

    public void setPasienPenyakit(String pasienPenyakit) {
        this.pasienPenyakit = pasienPenyakit;
    }

    public String getIdPasien() {
        return idPasien;
    }

    public void setIdPasien(String idPasien) {
        this.idPasien = idPasien;
    }

    public String getPasienTempatLahir() {
        return pasienTempatLahir;
    }

    public void setPasienTempatLahir(String pasienTempatLahir) {
        this.pasienTempatLahir = pasienTempatLahir;
    }

    public String getPasienTglLahir() {
        return pasienTglLahir;
    }

    public void setPasienTglLahir(String pasienTglLahir) {
        this.pasienTglLahir = pasienTglLahir;
    }

    public String getPasienTT() {
        return pasienTT;
    }

    public void setPasienTT(String pasienTT) {
        this.pasienTT = pasienTT;
    }

    public String getPasienBB() {
        return pasienBB;
    }

    public void setPasienBB(String pasienBB) {
        this.pasienBB = pasienBB;
    }

    public String getPasienDarah() {
        return pasienDarah;
    }

    public void setPasienDarah(String pasienDarah) {
        this.pasienDarah = pasienDarah;
    }

    public String getPasienStatus() {
        return pasienStatus;
    }

    public void setPasienStatus(String pasienStatus) {
        this.pasienStatus = pasienStatus;
    }
}
