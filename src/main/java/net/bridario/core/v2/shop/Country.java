package net.bridario.core.v2.shop;

import java.util.ArrayList;
import java.util.List;

/**
 * A country that the shop delivers to, with its states or regions (empty when it has none).
 */
public class Country {

    private String id;
    private String iso;
    private String name;
    private List<State> mListStates = new ArrayList<State>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<State> getmListStates() {
        return mListStates;
    }

    public void setmListStates(List<State> states) {
        this.mListStates = states;
    }
}
