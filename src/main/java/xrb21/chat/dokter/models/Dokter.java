/*
 * Adds doctor data to User: ids, specialist field, SIP, status, clinic name, address, hours and
 * coordinates as strings, plus a double rating and an int countRate. Each is a plain field with a
 * getter and setter, and nothing is validated or computed. Strings start null, and the rating and
 * count start at zero.
 */
package xrb21.chat.dokter.models;

public class Dokter extends User {
    private String idDokter;
    private String dokterSpesialist;
    private String dokterSip;
    private String dokterStatus;
    private String klinikNama;
    private String klinikAlamat;
    private String klinikJaga;
    /**
     * Coordinates are kept as text, matching what SessionManager stores, so turning them into
     * numbers happens elsewhere.
     */
    private String klinikLat;
    private String klinikLng;
    /**
     * A plain stored number; setting it does nothing to countRate, and no averaging happens in
     * this class.
     */
    private double rating;

    /**
     * Independent of rating: changing one leaves the other as it was.
     */
    private int countRate;

    public int getCountRate() {
        return countRate;
    }

    public void setCountRate(int countRate) {
        this.countRate = countRate;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public String getKlinikLat() {
        return klinikLat;
    }

    public void setKlinikLat(String klinikLat) {
        this.klinikLat = klinikLat;
    }

    public String getKlinikLng() {
        return klinikLng;
    }

    public void setKlinikLng(String klinikLng) {
        this.klinikLng = klinikLng;
    }

    public String getKlinikNama() {
        return klinikNama;
    }

    public void setKlinikNama(String klinikNama) {
        this.klinikNama = klinikNama;
    }

    public String getKlinikAlamat() {
        return klinikAlamat;
    }

    public void setKlinikAlamat(String klinikAlamat) {
        this.klinikAlamat = klinikAlamat;
    }

    public String getKlinikJaga() {
        return klinikJaga;
    }

    public void setKlinikJaga(String klinikJaga) {
        this.klinikJaga = klinikJaga;
    }

    public String getIdDokter() {
        return idDokter;
    }

    public void setIdDokter(String idDokter) {
        this.idDokter = idDokter;
    }

    public String getDokterSpesialist() {
        return dokterSpesialist;
    }

    public void setDokterSpesialist(String dokterSpesialist) {
        this.dokterSpesialist = dokterSpesialist;
    }

    public String getDokterSip() {
        return dokterSip;
    }

    public void setDokterSip(String dokterSip) {
        this.dokterSip = dokterSip;
    }

    public String getDokterStatus() {
        return dokterStatus;
    }

    public void setDokterStatus(String dokterStatus) {
        this.dokterStatus = dokterStatus;
    }
}
