/*
 * Plain mutable holder for one comment's id, author nick, date and text, all kept as strings with
 * no checks; the no-argument constructor leaves each field null until its setter is called.
 */
package net.bridario.core.v2.model;

public class Comentario {
    private String mComment;
    private String mDate;
    private String mId;
    private String mNick;

    public Comentario() {
    }

    public String getmComment() {
        return this.mComment;
    }

    public String getmDate() {
        return this.mDate;
    }

    public String getmId() {
        return this.mId;
    }

    public String getmNick() {
        return this.mNick;
    }

    public void setmComment(String mComment) {
        this.mComment = mComment;
    }

    public void setmDate(String mDate) {
        this.mDate = mDate;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public void setmNick(String mNick) {
        this.mNick = mNick;
    }
}
