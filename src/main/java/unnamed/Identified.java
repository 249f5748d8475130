package unnamed;

/**
 * Something known by a numeric id.
 */
public class Identified {

    public final int id;

    public Identified(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
