/*
 * Immutable holder for one feed entry: the constructor sets the title, link, pub and kategori
 * strings once, and the getters only read them back, so an instance never changes after it is
 * built.
 */
package xrb21.chat.dokter.rss;

public class RssItem {

    private final String title;
    private final String link;
    private final String pub;
    private final String kategori;

    public RssItem(String title, String link, String pub, String kategori) {
        this.title = title;
        this.link = link;
        this.pub = pub;
        this.kategori = kategori;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getPub() {
        return pub;
    }

    public String getKategori() {
        return kategori;
    }

}
