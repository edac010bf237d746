/*
 * Mutable holder for one chat record made of fourteen strings: ids for both sides and the record,
 * sender and receiver names, a display name and photo, a user level, date, body, attachment,
 * status, type and read marker. Each has a plain getter and setter. Nothing here checks or
 * converts values, so all of them start null, and the meaning of status, type, level and read
 * comes from code outside this class. The accessors are not in field order, which changes nothing.
 */
package xrb21.chat.dokter.models;

public class Chat {
    /**
     * Eight fields share one declaration; each of them is still a separate String starting at
     * null.
     */
    private String idChat, chatFrom, chatTo, chatTanggal, chatIsi, chatAttach, chatStatus, chatTipe;
    private String chatFromNama;
    private String chatToNama;
    private String chatNama;
    private String chatFoto;
    private String chatUserLevel;
    /**
     * Kept as a String, not a boolean, so any read check has to compare text.
     */
    private String chatRead;

    public String getChatRead() {
        return chatRead;
    }

    public void setChatRead(String chatRead) {
        this.chatRead = chatRead;
    }

    public String getChatNama() {
        return chatNama;
    }

    public void setChatNama(String chatNama) {
        this.chatNama = chatNama;
    }

    public String getChatFoto() {
        return chatFoto;
    }

    public void setChatFoto(String chatFoto) {
        this.chatFoto = chatFoto;
    }

    public String getChatFromNama() {
        return chatFromNama;
    }

    public String getChatUserLevel() {
        return chatUserLevel;
    }

    public void setChatUserLevel(String chatUserLevel) {
        this.chatUserLevel = chatUserLevel;
    }

    public void setChatFromNama(String chatFromNama) {
        this.chatFromNama = chatFromNama;
    }

    public String getChatToNama() {
        return chatToNama;
    }

    public void setChatToNama(String chatToNama) {
        this.chatToNama = chatToNama;
    }

    public String getChatIsi() {
        return chatIsi;
    }

    public void setChatIsi(String chatIsi) {
        this.chatIsi = chatIsi;
    }

    public String getIdChat() {
        return idChat;
    }

    public void setIdChat(String idChat) {
        this.idChat = idChat;
    }



    public String getChatFrom() {
        return chatFrom;
    }

    public void setChatFrom(String chatFrom) {
        this.chatFrom = chatFrom;
    }

    public String getChatTo() {
        return chatTo;
    }

    public void setChatTo(String chatTo) {
        this.chatTo = chatTo;
    }

    /**
     * The date stays as the text that was set; comparing two of them orders them as strings, not
     * as dates.
     */
    public String getChatTanggal() {
        return chatTanggal;
    }

    public void setChatTanggal(String chatTanggal) {
        this.chatTanggal = chatTanggal;
    }

    public String getChatAttach() {
        return chatAttach;
    }

    public void setChatAttach(String chatAttach) {
        this.chatAttach = chatAttach;
    }

    public String getChatStatus() {
        return chatStatus;
    }

    public void setChatStatus(String chatStatus) {
        this.chatStatus = chatStatus;
    }

    public String getChatTipe() {
        return chatTipe;
    }

    public void setChatTipe(String chatTipe) {
        this.chatTipe = chatTipe;
    }
}
