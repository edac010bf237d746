package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stands in for the app's back end (the server at Constant.SERVER): the JSON calls under android/
 * and the uploaded files under img/, on 127.0.0.1, plain JDK only. State is kept in memory,
 * starting from seed.json beside this class (accounts, doctors with their clinics, a patient,
 * articles). Codes go out as an SMS gateway would send them, printed to System.out; the messages
 * it would send through GCM are printed and kept (see pushes()).
 */
public class BackendStub {

    static final String TOKEN_SALAH = "Sesi Token Salah, Silahkan Logout dan kemudian Login Kembali";
    /** The calls that carry no session token; every other call is checked. */
    static final Set<String> TANPA_TOKEN = Set.of("login", "daftar", "requestNewKode", "verifikasi",
            "requestResetPassword", "requestNewKodeResetPassword", "verifikasiResetPassword", "resetPassword",
            "getArtikel", "getArtikelDetail");
    static final Set<String> FOLDER = Set.of("foto", "content_foto", "content_video");
    /** A user is online while its last call is younger than this. */
    static final long ONLINE_MS = 5 * 60 * 1000;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom acak = new SecureRandom();
    // the tables; users also hold password, token, device, gcm, codes and lastSeen
    private final List<Map<String, String>> users = new ArrayList<>();
    private final List<Map<String, String>> dokter = new ArrayList<>();
    private final List<Map<String, String>> pasien = new ArrayList<>();
    private final List<Map<String, String>> artikel = new ArrayList<>();
    private final List<Map<String, String>> chats = new ArrayList<>();
    private final List<Map<String, String>> ratings = new ArrayList<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    // what came in, and what went out through GCM
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final List<Map<String, String>> pushes = new ArrayList<>();

    private BackendStub(int port) throws IOException {
        muatSeed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static BackendStub start(int port) throws IOException {
        return new BackendStub(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("BackendStub " + stub.url());
    }

    /** The last verification or reset code sent to a username, or null. */
    public synchronized String lastCode(String username) {
        Map<String, String> u = cari(users, "user_username", username);
        return u == null ? null : u.get("kode_terakhir");
    }

    /** Every request so far: "path" plus its parameters (a file part as its file name). */
    public synchronized List<Map<String, String>> requests() {
        return salin(requests);
    }

    /** The chats stored on the server. */
    public synchronized List<Map<String, String>> chats() {
        return salin(chats);
    }

    /** The stored files, as "folder/name" under img/. */
    public synchronized Set<String> files() {
        return new LinkedHashSet<>(files.keySet());
    }

    /** The GCM messages sent: "to" (id_user), "gcm" (registration id) and "message" (JSON). */
    public synchronized List<Map<String, String>> pushes() {
        return salin(pushes);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, byte[]> f = new HashMap<>();
            baca(ex, p, f);
            Object reply = null;
            String tipe = "application/json";
            synchronized (this) {
                Map<String, String> r = row("path", path);
                r.putAll(p);
                requests.add(r);
                if (path.startsWith("/img/")) {
                    reply = files.get(path.substring(5));
                    tipe = path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".png") ? "image/png" : "image/jpeg";
                } else if (path.startsWith("/android/")) {
                    String[] s = path.substring(9).split("/", 2);
                    reply = jawab(s[0], s.length > 1 ? s[1] : "", p, f);
                    tipe = reply instanceof String ? "text/html; charset=UTF-8" : tipe;
                }
            }
            if (reply == null) {
                kirim(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                kirim(ex, 200, tipe, reply instanceof byte[] ? (byte[]) reply
                        : (reply instanceof String ? (String) reply : json(reply)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            kirim(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void kirim(HttpExchange ex, int status, String tipe, byte[] isi) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipe);
        ex.sendResponseHeaders(status, isi.length == 0 ? -1 : isi.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(isi);
        }
    }

    /** The query string, then a form-encoded or a multipart/form-data body (files go to f). */
    private static void baca(HttpExchange ex, Map<String, String> p, Map<String, byte[]> f) throws IOException {
        form(ex.getRequestURI().getRawQuery(), p);
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1); // one char per byte
        }
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!ct.startsWith("multipart/form-data") || !m.find()) {
            form(body, p);
            return;
        }
        String batas = "--" + m.group(1);
        int pos = body.indexOf(batas);
        while (pos >= 0) {
            int awal = pos + batas.length() + 2;
            int next = body.indexOf(batas, awal);
            int kepala = body.indexOf("\r\n\r\n", awal);
            if (next < 0 || kepala < 0 || kepala > next) {
                break;
            }
            String head = body.substring(awal, kepala);
            byte[] isi = body.substring(kepala + 4, next - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = atribut(head, "name"), filename = atribut(head, "filename");
            if (filename != null) {
                f.put(name, isi);
            }
            p.put(name, filename != null ? filename : new String(isi, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String atribut(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }

    private static void form(String s, Map<String, String> p) {
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    // ---- the calls ----

    private Object jawab(String name, String arg, Map<String, String> p, Map<String, byte[]> f) {
        if (!TANPA_TOKEN.contains(name)) {
            String token = p.getOrDefault("f_token", "");
            Map<String, String> u = token.isEmpty() ? null : cari(users, "token", token);
            if (u == null || !u.get("device").equals(p.getOrDefault("f_device", ""))) {
                return gagal(TOKEN_SALAH);
            }
            u.put("lastSeen", String.valueOf(System.currentTimeMillis()));
        }
        switch (name) {
            case "login": return login(p);
            case "daftar": return daftar(p);
            case "requestNewKode": return requestNewKode(p);
            case "verifikasi": return verifikasi(p);
            case "requestResetPassword":
            case "requestNewKodeResetPassword": return requestReset(p);
            case "verifikasiResetPassword": return verifikasiReset(p);
            case "resetPassword": return resetPassword(p);
            case "updatePassword": return updatePassword(p);
            case "updateGcm": return updateGcm(p);
            case "getDokter": return arg.isEmpty() ? daftarDokter() : satuDokter(arg, p);
            case "getRatingDokter": return ok("Rating dokter", "rating", rating(arg));
            case "rateDokter": return rateDokter(p);
            case "getKonsultasiDokter": return konsultasi(arg, "2");
            case "getKonsultasiPasien": return konsultasi(arg, "3");
            case "hapus": return hapus(p);
            case "insertChat": return insertChat(p, f);
            case "getLastChatInsert": return lastChat(p);
            case "getDataUser": return dataUser(arg);
            case "writeMessage": return writeMessage(arg, p);
            case "getArtikel": return ok("Data artikel", "data", artikel.stream()
                    .map(a -> pilih(a, "id_artikel", "artikel_judul", "artikel_tanggal")).collect(Collectors.toList()));
            case "getArtikelDetail": return artikelDetail(arg);
            case "updatePasien": return updatePasien(p, f);
            case "updateDokter": return updateDokter(p, f);
            case "uploadFoto": return uploadFoto(p, f);
            default: return null;
        }
    }

    private Object login(Map<String, String> p) {
        Map<String, String> u = akun(p);
        if (u == null || !u.get("user_password").equals(p.get("password"))) {
            return gagal("Nomor Handphone atau Password salah");
        }
        if (!"1".equals(u.get("verified"))) {
            return gagal("Akun Anda belum diverifikasi, silahkan masukkan kode verifikasi");
        }
        return sesi(u, p.get("device"), "Login berhasil");
    }

    private Object daftar(Map<String, String> p) {
        String username = p.getOrDefault("username", "");
        if (username.isEmpty() || p.getOrDefault("password", "").isEmpty() || p.getOrDefault("nama", "").isEmpty()) {
            return gagal("Nama, Nomor Handphone dan Password harus diisi");
        }
        if (akun(p) != null) {
            return gagal("Nomor Handphone sudah terdaftar");
        }
        String id = idBaru(users, "id_user");
        Map<String, String> u = row("id_user", id, "user_username", username, "user_password", p.get("password"),
                "user_level", "3", "user_nama", p.get("nama"), "user_noAnggota", String.format("%06d", Integer.parseInt(id)),
                "user_alamat", "", "user_kota", "", "user_kelamin", "", "user_email", "", "user_foto", "", "verified", "0");
        users.add(u);
        return kirimKode(u, "verifikasi", "Pendaftaran berhasil, kode verifikasi telah dikirim ke nomor Anda");
    }

    private Object requestNewKode(Map<String, String> p) {
        Map<String, String> u = akun(p);
        if (u == null || "1".equals(u.get("verified"))) {
            return gagal("Nomor Handphone tidak terdaftar atau sudah diverifikasi");
        }
        return kirimKode(u, "verifikasi", "Kode verifikasi baru telah dikirim ke nomor Anda");
    }

    private Object verifikasi(Map<String, String> p) {
        Map<String, String> u = cocok(p, "verifikasi");
        if (u == null) {
            return gagal("Kode verifikasi salah");
        }
        u.put("verified", "1");
        return sesi(u, p.get("device"), "Verifikasi berhasil");
    }

    private Object requestReset(Map<String, String> p) {
        Map<String, String> u = akun(p);
        if (u == null || !"1".equals(u.get("verified"))) {
            return gagal("Nomor Handphone tidak terdaftar");
        }
        return kirimKode(u, "reset", "Kode reset password telah dikirim ke nomor Anda");
    }

    private Object verifikasiReset(Map<String, String> p) {
        Map<String, String> u = cocok(p, "reset");
        if (u == null) {
            return gagal("Kode reset salah");
        }
        u.put("boleh_reset", "1");
        return ok("Kode reset benar, silahkan masukkan password baru", "idUser", u.get("id_user"));
    }

    /** Allowed once after verifikasiResetPassword; the app has no token yet, so none is checked. */
    private Object resetPassword(Map<String, String> p) {
        Map<String, String> u = user(p.get("f_id"));
        if (u == null || !u.get("user_username").equals(p.get("f_username"))
                || p.getOrDefault("f_password", "").isEmpty() || u.remove("boleh_reset") == null) {
            return gagal("Reset password gagal", "error", "Reset password gagal");
        }
        u.put("user_password", p.get("f_password"));
        u.remove("token");
        return ok("Password berhasil diubah", "error", "Password berhasil diubah, silahkan login kembali");
    }

    private Object updatePassword(Map<String, String> p) {
        Map<String, String> u = user(p.get("f_id"));
        if (u == null || !u.get("user_password").equals(p.get("f_passwordLama"))) {
            return gagal("Password lama salah", "error", "Password lama salah");
        }
        u.put("user_password", p.get("f_password"));
        return ok("Password berhasil diubah");
    }

    private Object updateGcm(Map<String, String> p) {
        Map<String, String> u = user(p.get("f_idUser"));
        if (u == null) {
            return gagal("User tidak ditemukan");
        }
        u.put("gcm", p.getOrDefault("f_gcm", ""));
        return ok("GCM tersimpan");
    }

    private Object daftarDokter() {
        return ok("Data dokter", "data", dokter.stream().map(this::dokterRow).collect(Collectors.toList()));
    }

    private Object satuDokter(String idUser, Map<String, String> p) {
        Map<String, String> d = cari(dokter, "id_user", idUser);
        if (d == null) {
            return gagal("Dokter tidak ditemukan");
        }
        Map<String, String> penanya = user(p.get("f_user"));
        boolean canRate = penanya != null && "3".equals(penanya.get("user_level"));
        return ok("Data dokter", "data", List.of(dokterRow(d)), "canRate", String.valueOf(canRate),
                "rating", rating(idUser));
    }

    /** The average of a doctor's ratings ("jumlah") and how many there are ("count"). */
    private Map<String, Object> rating(String idUserDokter) {
        DoubleSummaryStatistics st = ratings.stream().filter(r -> r.get("dokter").equals(idUserDokter))
                .mapToDouble(r -> Double.parseDouble(r.get("value"))).summaryStatistics();
        return obj("jumlah", st.getCount() == 0 ? 0.0 : st.getAverage(), "count", st.getCount());
    }

    /** One rating per patient and doctor; a new one replaces the patient's earlier one. */
    private Object rateDokter(Map<String, String> p) {
        Map<String, String> u = user(p.get("f_idUser"));
        String nilai = p.getOrDefault("f_value", "");
        if (cari(dokter, "id_user", p.get("f_idDokter")) == null || u == null || !"3".equals(u.get("user_level"))
                || !nilai.matches("[0-5](\\.\\d+)?") || Double.parseDouble(nilai) > 5) {
            return gagal("Rating tidak dapat disimpan");
        }
        ratings.removeIf(r -> r.get("dokter").equals(p.get("f_idDokter")) && r.get("pasien").equals(u.get("id_user")));
        ratings.add(row("dokter", p.get("f_idDokter"), "pasien", u.get("id_user"), "value", nilai));
        return ok("Terima kasih, rating Anda telah disimpan");
    }

    /** The users of the given level that idUser has chats with, the latest chat first. */
    private Object konsultasi(String idUser, String level) {
        Set<String> lawan = new LinkedHashSet<>();
        for (int i = chats.size() - 1; i >= 0; i--) {
            Map<String, String> c = chats.get(i);
            if (c.get("chat_from").equals(idUser) || c.get("chat_to").equals(idUser)) {
                lawan.add(c.get("chat_from").equals(idUser) ? c.get("chat_to") : c.get("chat_from"));
            }
        }
        List<Object> data = new ArrayList<>();
        for (String id : lawan) {
            Map<String, String> u = user(id), d = cari(dokter, "id_user", id);
            if (u != null && level.equals(u.get("user_level"))) {
                data.add(d != null ? dokterRow(d) : userRow(u));
            }
        }
        return ok("Data konsultasi", "data", data);
    }

    private Object hapus(Map<String, String> p) {
        String a = p.get("f_idUser"), b = p.get("f_idUserChat");
        chats.removeIf(c -> c.get("chat_from").equals(a) && c.get("chat_to").equals(b)
                || c.get("chat_from").equals(b) && c.get("chat_to").equals(a));
        return ok("Chat berhasil dihapus");
    }

    /** Stores the chat (a resend carries the same id and replaces it) and pushes it to f_to. */
    private Object insertChat(Map<String, String> p, Map<String, byte[]> f) {
        Map<String, String> dari = user(p.get("f_from")), ke = user(p.get("f_to"));
        String id = p.getOrDefault("f_idChat", ""), folder = f.containsKey("userfile") ? p.get("f_folder") : "";
        if (dari == null || ke == null || id.isEmpty()) {
            return gagal("Pesan gagal dikirim");
        }
        if (f.containsKey("userfile") && !simpan(folder, p.get("f_nama_file"), f.get("userfile"))) {
            return gagal("File gagal diupload");
        }
        chats.removeIf(c -> c.get("id_chat").equals(id));
        String sekarang = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Map<String, String> c = row("id_chat", id, "chat_from", dari.get("id_user"), "chat_to", ke.get("id_user"),
                "chat_tanggal", p.getOrDefault("f_tanggal", sekarang), "chat_isi", p.getOrDefault("f_pesan", ""),
                "chat_attach", folder, "chat_status", "1", "chat_tipe", p.getOrDefault("f_tipe", "0"));
        chats.add(c);
        Map<String, Object> push = obj("isInsert", "1");
        push.putAll(c);
        push.putAll(pilih(dari, "user_nama", "user_level", "user_foto"));
        push(ke, push);
        return ok("Pesan terkirim", "lastId", id, "status", "1");
    }

    /** The highest number among the chat ids f_hash + "-" + number, "0" when there is none. */
    private Object lastChat(Map<String, String> p) {
        String awal = p.getOrDefault("f_hash", "") + "-";
        String last = "0";
        for (Map<String, String> c : chats) {
            String nomor = c.get("id_chat").startsWith(awal) ? c.get("id_chat").substring(awal.length()) : "";
            last = nomor.compareTo(last) > 0 ? nomor : last;
        }
        return ok("Last id", "lastId", last);
    }

    private Object dataUser(String id) {
        Map<String, String> u = user(id);
        if (u == null) {
            return gagal("User tidak ditemukan");
        }
        Map<String, Object> data = userRow(u);
        data.putAll(pilih(u, "user_alamat", "user_kota"));
        String seen = u.get("lastSeen");
        data.put("lihat", seen == null ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(seen))));
        Map<String, String> ps = cari(pasien, "id_user", id);
        data.putAll(ps != null ? ps : Map.of());
        return ok("Data user", "data", List.of(data));
    }

    /**
     * The typing state: tipe "1" while f_from writes to f_to, "2" when it stops; f_to hears it by
     * push (isInsert "3"). With the chat open f_from has also read f_to's chats: they turn to status
     * "2", pushed to f_to (isInsert "2").
     */
    private Object writeMessage(String tipe, Map<String, String> p) {
        Map<String, String> dari = user(p.get("f_from")), ke = user(p.get("f_to"));
        if (dari == null || ke == null) {
            return gagal("User tidak ditemukan");
        }
        String pesan = "1".equals(tipe) ? "sedang mengetik..." : "online";
        push(ke, obj("isInsert", "3", "pesan", pesan));
        for (Map<String, String> c : chats) {
            if (c.get("chat_from").equals(ke.get("id_user")) && c.get("chat_to").equals(dari.get("id_user"))
                    && c.get("chat_status").equals("1")) {
                c.put("chat_status", "2");
                push(ke, obj("isInsert", "2", "id_chat", c.get("id_chat")));
            }
        }
        return ok(pesan);
    }

    private Object artikelDetail(String id) {
        Map<String, String> a = cari(artikel, "id_artikel", id);
        return a == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + a.get("artikel_judul")
                + "</title></head><body><h3>" + a.get("artikel_judul") + "</h3><p><i>" + a.get("artikel_tanggal")
                + "</i></p>" + a.get("artikel_isi") + "</body></html>";
    }

    private Object updatePasien(Map<String, String> p, Map<String, byte[]> f) {
        Map<String, String> u = user(p.get("f_idUser"));
        if (u == null || !simpanFoto(u, p, f)) {
            return gagal("Profil gagal diperbarui");
        }
        isi(u, p, "f_nama", "user_nama", "f_kelamin", "user_kelamin", "f_alamat", "user_alamat", "f_kota", "user_kota");
        Map<String, String> ps = cari(pasien, "id_user", u.get("id_user"));
        if (ps == null) {
            pasien.add(ps = row("id_pasien", idBaru(pasien, "id_pasien"), "id_user", u.get("id_user")));
        }
        isi(ps, p, "f_tempat", "pasien_tempatlahir", "f_tanggal", "pasien_tanggalLahir", "f_tinggi", "pasien_tinggiBadan",
                "f_berat", "pasien_beratBadan", "f_darah", "pasien_golDarah", "f_riwayat", "pasien_riwayatPenyakit");
        return ok("Profil berhasil diperbarui", "idPasien", ps.get("id_pasien"));
    }

    private Object updateDokter(Map<String, String> p, Map<String, byte[]> f) {
        Map<String, String> u = user(p.get("f_idUser"));
        if (u == null || !"2".equals(u.get("user_level")) || !simpanFoto(u, p, f)) {
            return gagal("Profil gagal diperbarui");
        }
        isi(u, p, "f_nama", "user_nama", "f_kelamin", "user_kelamin");
        Map<String, String> d = cari(dokter, "id_user", u.get("id_user"));
        if (d == null) {
            dokter.add(d = row("id_dokter", idBaru(dokter, "id_dokter"), "id_user", u.get("id_user"), "dokter_status", "1"));
        }
        isi(d, p, "f_str", "dokter_sip", "f_spesialisasi", "dokter_spesialisasi", "f_klinik", "klinik_nama",
                "f_klinikAlamat", "klinik_alamat", "f_jadwal", "klinik_jadwaljaga", "f_lat", "klinik_latitude",
                "f_lng", "klinik_longitude");
        return ok("Profil berhasil diperbarui", "idDokter", d.get("id_dokter"));
    }

    private Object uploadFoto(Map<String, String> p, Map<String, byte[]> f) {
        Map<String, String> u = user(p.get("f_idUser"));
        boolean berhasil = u != null && f.containsKey("userfile") && simpanFoto(u, p, f);
        return obj("success", berhasil, "message", berhasil ? "Foto berhasil diupload" : "Foto gagal diupload");
    }

    /** A sent "userfile" becomes the user's photo under img/foto/; true also when none was sent. */
    private boolean simpanFoto(Map<String, String> u, Map<String, String> p, Map<String, byte[]> f) {
        String nama = p.getOrDefault("f_nama_file", p.get("userfile"));
        if (f.containsKey("userfile")) {
            if (!simpan("foto", nama, f.get("userfile"))) {
                return false;
            }
            u.put("user_foto", nama);
        }
        return true;
    }

    private boolean simpan(String folder, String nama, byte[] isi) {
        if (!FOLDER.contains(String.valueOf(folder)) || nama == null || nama.isEmpty() || nama.contains("/")
                || nama.contains("\\") || nama.equals("..")) {
            return false;
        }
        files.put(folder + "/" + nama, isi);
        System.out.println("[BackendStub] file img/" + folder + "/" + nama + " (" + isi.length + " bytes)");
        return true;
    }

    // ---- rows and replies ----

    private Map<String, String> user(String id) {
        return cari(users, "id_user", id);
    }

    private Map<String, String> akun(Map<String, String> p) {
        return cari(users, "user_username", p.get("username"));
    }

    /** Sends a new code of this kind ("verifikasi" or "reset") to u's phone number, by SMS. */
    private Object kirimKode(Map<String, String> u, String jenis, String pesan) {
        String kode = String.format("%06d", acak.nextInt(1000000));
        u.put("kode_" + jenis, kode);
        u.put("kode_terakhir", kode);
        System.out.println("[BackendStub] SMS ke " + u.get("user_username") + ": kode " + jenis + " Chat Dokter Anda " + kode);
        return ok(pesan);
    }

    /** The account of p's username when p's "verifikasi" is its code of this kind; the code is used up. */
    private Map<String, String> cocok(Map<String, String> p, String jenis) {
        Map<String, String> u = akun(p);
        if (u == null || u.get("kode_" + jenis) == null || !u.get("kode_" + jenis).equals(p.get("verifikasi"))) {
            return null;
        }
        u.remove("kode_" + jenis);
        return u;
    }

    /** The login reply, with a new token (the older one stops working) bound to the device. */
    private Object sesi(Map<String, String> u, String device, String pesan) {
        String token = String.format("%032x", new java.math.BigInteger(128, acak));
        u.put("token", token);
        u.put("device", device == null ? "" : device);
        u.put("lastSeen", String.valueOf(System.currentTimeMillis()));
        Map<String, String> d = cari(dokter, "id_user", u.get("id_user")), ps = cari(pasien, "id_user", u.get("id_user"));
        return ok(pesan, "token", token, "data", pilih(u, "id_user", "user_nama", "user_username", "user_level",
                        "user_noAnggota", "user_alamat", "user_kota", "user_kelamin", "user_email", "user_foto"),
                "isDokter", d != null, "dokter", d != null ? d : Map.of(),
                "isPasien", ps != null, "pasien", ps != null ? ps : Map.of());
    }

    private Map<String, Object> userRow(Map<String, String> u) {
        Map<String, Object> r = pilih(u, "id_user", "user_nama", "user_username", "user_level", "user_kelamin", "user_foto");
        String seen = u.get("lastSeen");
        r.put("online", seen != null && System.currentTimeMillis() - Long.parseLong(seen) < ONLINE_MS ? "1" : "0");
        return r;
    }

    private Map<String, Object> dokterRow(Map<String, String> d) {
        Map<String, Object> r = new LinkedHashMap<>(d);
        r.putAll(userRow(user(d.get("id_user"))));
        r.putAll(pilih(user(d.get("id_user")), "user_alamat", "user_kota", "user_email"));
        return r;
    }

    /** What GCM would deliver to the user's registered app; nothing when it has none. */
    private void push(Map<String, String> ke, Map<String, Object> pesan) {
        if (!ke.getOrDefault("gcm", "").isEmpty()) {
            pushes.add(row("to", ke.get("id_user"), "gcm", ke.get("gcm"), "message", json(pesan)));
            System.out.println("[BackendStub] GCM ke user " + ke.get("id_user") + ": " + json(pesan));
        }
    }

    private static Map<String, Object> ok(String message, Object... kv) {
        Map<String, Object> m = obj("result", "true", "message", message);
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> gagal(String message, Object... kv) {
        Map<String, Object> m = obj("result", "false", "message", message);
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return m;
    }

    /** Copies the sent fields to the row: pairs of (parameter, field); a field not sent stays. */
    private static void isi(Map<String, String> r, Map<String, String> p, String... pasangan) {
        for (int i = 0; i < pasangan.length; i += 2) {
            if (p.get(pasangan[i]) != null) {
                r.put(pasangan[i + 1], p.get(pasangan[i]));
            }
        }
    }

    private static Map<String, String> cari(List<Map<String, String>> tabel, String key, String value) {
        return tabel.stream().filter(r -> value != null && value.equals(r.get(key))).findFirst().orElse(null);
    }

    private static Map<String, Object> pilih(Map<String, String> r, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, r.getOrDefault(k, ""));
        }
        return m;
    }

    private static String idBaru(List<Map<String, String>> tabel, String key) {
        return String.valueOf(tabel.stream().mapToInt(r -> Integer.parseInt(r.get(key))).max().orElse(0) + 1);
    }

    private static List<Map<String, String>> salin(List<Map<String, String>> l) {
        return l.stream().map(m -> (Map<String, String>) new LinkedHashMap<>(m)).collect(Collectors.toList());
    }

    // ---- seed and JSON ----

    @SuppressWarnings("unchecked")
    private void muatSeed() throws IOException {
        String teks;
        try (InputStream in = BackendStub.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("server/seed.json is not on the class path");
            }
            teks = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, Object> seed = (Map<String, Object>) parse(teks, new int[1]);
        for (Object o : (List<Object>) seed.get("users")) {
            Map<String, Object> u = (Map<String, Object>) o;
            Map<String, String> d = (Map<String, String>) u.remove("dokter"), ps = (Map<String, String>) u.remove("pasien");
            u.put("verified", "1");
            users.add((Map<String, String>) (Map<?, ?>) u);
            if (d != null) {
                d.put("id_user", (String) u.get("id_user"));
                dokter.add(d);
            }
            if (ps != null) {
                ps.put("id_user", (String) u.get("id_user"));
                pasien.add(ps);
            }
        }
        ((List<Object>) seed.get("artikel")).forEach(a -> artikel.add((Map<String, String>) a));
    }

    /** Reads the JSON value at i[0]: objects, arrays and strings; any other literal as its text. */
    static Object parse(String s, int[] i) {
        while (Character.isWhitespace(s.charAt(i[0]))) {
            i[0]++;
        }
        char c = s.charAt(i[0]++);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            while (true) {
                while (" \t\r\n,:".indexOf(s.charAt(i[0])) >= 0) {
                    i[0]++;
                }
                if (s.charAt(i[0]) == '}' || s.charAt(i[0]) == ']') {
                    i[0]++;
                    return c == '{' ? m : l;
                }
                Object v = parse(s, i);
                if (c == '[') {
                    l.add(v);
                } else {
                    i[0] = s.indexOf(':', i[0]) + 1;
                    m.put((String) v, parse(s, i));
                }
            }
        }
        StringBuilder b = new StringBuilder();
        if (c != '"') {
            for (i[0]--; ",}] \t\r\n".indexOf(s.charAt(i[0])) < 0; i[0]++) {
                b.append(s.charAt(i[0]));
            }
            return b.toString();
        }
        for (; s.charAt(i[0]) != '"'; i[0]++) {
            char x = s.charAt(i[0]);
            if (x == '\\') {
                x = s.charAt(++i[0]);
                if (x == 'u') {
                    x = (char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16);
                    i[0] += 4;
                } else {
                    x = x == 'n' ? '\n' : x == 't' ? '\t' : x == 'r' ? '\r' : x;
                }
            }
            b.append(x);
        }
        i[0]++;
        return b.toString();
    }

    static String json(Object o) {
        if (o instanceof Map || o instanceof List) {
            boolean map = o instanceof Map;
            Collection<?> isi = map ? ((Map<?, ?>) o).entrySet() : (List<?>) o;
            return isi.stream().map(e -> map ? json(((Map.Entry<?, ?>) e).getKey()) + ":"
                    + json(((Map.Entry<?, ?>) e).getValue()) : json(e))
                    .collect(Collectors.joining(",", map ? "{" : "[", map ? "}" : "]"));
        }
        if (o instanceof Number || o instanceof Boolean) {
            return o.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(o).toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
