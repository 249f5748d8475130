/*
 * Mutable holder for one survey: its id, title, description, start and end values as strings, and
 * its list of Pregunta questions. With no constructor, every field starts null; the setter stores
 * the given list itself and the getter returns that same list, so changes through either reference
 * show in both.
 */
package net.bridario.core.v2.model;

import java.util.ArrayList;

public class Encuesta {
    private String mDescription;
    /**
     * Kept as raw text like mStart, so no date parsing or start-before-end check happens here.
     */
    private String mEnd;
    private String mIdSurvey;
    private ArrayList<Pregunta> mQuestions;
    private String mStart;
    private String mTitle;

    public String getmDescription() {
        return this.mDescription;
    }

    public String getmEnd() {
        return this.mEnd;
    }

    public String getmIdSurvey() {
        return this.mIdSurvey;
    }

    public ArrayList<Pregunta> getmQuestions() {
        return this.mQuestions;
    }

    public String getmStart() {
        return this.mStart;
    }

    public String getmTitle() {
        return this.mTitle;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setmEnd(String mEnd) {
        this.mEnd = mEnd;
    }

    public void setmIdSurvey(String mIdSurvey) {
        this.mIdSurvey = mIdSurvey;
    }

    public void setmQuestions(ArrayList<Pregunta> mQuestions) {
        this.mQuestions = mQuestions;
    }

    public void setmStart(String mStart) {
        this.mStart = mStart;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }
}
