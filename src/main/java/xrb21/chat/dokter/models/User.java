/*
 * Holds one user's profile as plain strings, each field with a getter that returns exactly what
 * was stored and a setter that replaces it. There is no parsing, validation or default, so any
 * getter can return null. Turning a value into a number, flag or date falls to whoever reads it.
 */
package xrb21.chat.dokter.models;

/**
 * One user as the server lists them: the fields shared by Dokter and Pasien. All are strings and
 * null until set. userOnline is "1" while the user is online; lastSeen is the server's "lihat".
 */
public class User {
    /**
     * Ids stay text, so comparing two users means equals, not ==, and no numeric order is implied.
     */
    private String userId;
    private String userNama;
    private String userUsername;
    private String userLevel;
    private String userAlamat;
    private String userKota;
    private String userKelamin;
    private String userEmail;
    private String userPic;
    /**
     * Being text, this is best tested as "1".equals(getUserOnline()), which gives false rather
     * than throwing when the value was never set.
     */
    private String userOnline;
    /**
     * Kept exactly as sent; nothing here parses it into a time.
     */
    private String lastSeen;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserNama() {
        return userNama;
    }

    public void setUserNama(String userNama) {
        this.userNama = userNama;
    }

    public String getUserUsername() {
        return userUsername;
    }

    public void setUserUsername(String userUsername) {
        this.userUsername = userUsername;
    }

    public String getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(String userLevel) {
        this.userLevel = userLevel;
    }

    public String getUserAlamat() {
        return userAlamat;
    }

    public void setUserAlamat(String userAlamat) {
        this.userAlamat = userAlamat;
    }

    public String getUserKota() {
        return userKota;
    }

    public void setUserKota(String userKota) {
        this.userKota = userKota;
    }

    public String getUserKelamin() {
        return userKelamin;
    }

    public void setUserKelamin(String userKelamin) {
        this.userKelamin = userKelamin;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public String getUserOnline() {
        return userOnline;
    }

    public void setUserOnline(String userOnline) {
        this.userOnline = userOnline;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }
}
