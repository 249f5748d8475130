package net.bridario.core.v2.chat.modal;

/**
 * A chat contact as the users list of the chat service gives it: lastMsgTime is
 * "yyyy-MM-dd HH:mm:ss" or "0" when there is no conversation, banned is "0" or "1", colorIcon the
 * name of a ChatActivity.ColorIcon.
 */
public class Contact {

    private final String idUserDevice;
    private final String name;
    private final String email;
    private final String platform;
    private final String genre;
    private final String colorIcon;
    private final String banned;
    private final String lastMsgTime;
    private final int unreadMsgs;

    public Contact(String idUserDevice, String name, String email, String platform, String genre,
                   String colorIcon, String banned, String lastMsgTime, int unreadMsgs) {
        this.idUserDevice = idUserDevice;
        this.name = name;
        this.email = email;
        this.platform = platform;
        this.genre = genre;
        this.colorIcon = colorIcon;
        this.banned = banned;
        this.lastMsgTime = lastMsgTime;
        this.unreadMsgs = unreadMsgs;
    }

    public String getIdUserDevice() {
        return idUserDevice;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPlatform() {
        return platform;
    }

    public String getGenre() {
        return genre;
    }

    public String getColorIcon() {
        return colorIcon;
    }

    public String getBanned() {
        return banned;
    }

    public String getLastMsgTime() {
        return lastMsgTime;
    }

    public int getUnreadMsgs() {
        return unreadMsgs;
    }
}
