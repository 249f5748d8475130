/*
 * Mutable holder for one survey question: its id, text, poll type id, option list, maximum
 * selection count and the mNSNC value. Every field is a string or a list of strings with no
 * parsing, so callers must convert mMaxSelect to a number themselves. The option list is kept by
 * reference exactly as passed to setmOptions.
 */
package net.bridario.core.v2.model;

import java.util.ArrayList;

public class Pregunta {
    private String mIdPollType;
    private String mIdQuestion;
    private String mMaxSelect;
    private String mNSNC;
    private ArrayList<String> mOptions;
    private String mQuestion;

    public String getmIdPollType() {
        return this.mIdPollType;
    }

    public String getmIdQuestion() {
        return this.mIdQuestion;
    }

    public String getmMaxSelect() {
        return this.mMaxSelect;
    }

    public String getmNSNC() {
        return this.mNSNC;
    }

    public ArrayList<String> getmOptions() {
        return this.mOptions;
    }

    public String getmQuestion() {
        return this.mQuestion;
    }

    public void setmIdPollType(String mIdPollType) {
        this.mIdPollType = mIdPollType;
    }

    public void setmIdQuestion(String mIdQuestion) {
        this.mIdQuestion = mIdQuestion;
    }

    public void setmMaxSelect(String mMaxSelect) {
        this.mMaxSelect = mMaxSelect;
    }

    public void setmNSNC(String mNSNC) {
        this.mNSNC = mNSNC;
    }

    public void setmOptions(ArrayList<String> mOptions) {
        this.mOptions = mOptions;
    }

    public void setmQuestion(String mQuestion) {
        this.mQuestion = mQuestion;
    }
}
