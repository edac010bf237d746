/*
 * Mutable holder for five strings (idBerita, beritaJudul, beritaTanggal, beritaIsi,
 * beritaPenulis), each with a plain getter and setter. Nothing checks or converts a value, and
 * each field stays null until set.
 */
package xrb21.chat.dokter.models;

public class Berita {
    private String beritaJudul;
    private String beritaTanggal;
    /**
     * The date is kept as text, so any parsing or ordering by it happens outside this class.
     */
    private String beritaIsi;
    private String beritaPenulis;
    private String idBerita;

    public String getIdBerita() {
        return idBerita;
    }

    public void setIdBerita(String idBerita) {
        this.idBerita = idBerita;
    }

    public String getBeritaJudul() {
        return beritaJudul;
    }

    public void setBeritaJudul(String beritaJudul) {
        this.beritaJudul = beritaJudul;
    }

    public String getBeritaTanggal() {
        return beritaTanggal;
    }

    public void setBeritaTanggal(String beritaTanggal) {
        this.beritaTanggal = beritaTanggal;
    }

    public String getBeritaIsi() {
        return beritaIsi;
    }

    public void setBeritaIsi(String beritaIsi) {
        this.beritaIsi = beritaIsi;
    }

    public String getBeritaPenulis() {
        return beritaPenulis;
    }

    public void setBeritaPenulis(String beritaPenulis) {
        this.beritaPenulis = beritaPenulis;
    }
}
