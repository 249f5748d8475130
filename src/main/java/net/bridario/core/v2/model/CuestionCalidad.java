package net.bridario.core.v2.model;

/**
 * One line of the quality questionnaire: what is rated and the stars given to it (as text, "0"
 * until the user rates it).
 */
public class CuestionCalidad {

    private String title;
    private String stars;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStars() {
        return stars;
    }

    public void setStars(String stars) {
        this.stars = stars;
    }
}
