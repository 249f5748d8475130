/*
 * Pairs one answer string with the id of the question it answers; both start null and are set only
 * through setters.
 */
package net.bridario.core.v2.model;

public class RespuestaEncuesta {
    private String mAnswer;
    private String mIdQuestion;

    public String getmAnswer() {
        return this.mAnswer;
    }

    public String getmIdQuestion() {
        return this.mIdQuestion;
    }

    public void setmAnswer(String mAnswer) {
        this.mAnswer = mAnswer;
    }

    public void setmIdQuestion(String mIdQuestion) {
        this.mIdQuestion = mIdQuestion;
    }
}
