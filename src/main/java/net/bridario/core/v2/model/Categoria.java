/*
 * Holds one category record whose fields are fixed at construction, except a parent id and an
 * extra-data map that starts empty. containsNull scans the text fields and the map for the text
 * "null", and isPasswordProtected reads protectedStr.
 */
package net.bridario.core.v2.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import unnamed.Identified;

public class Categoria
        extends Identified {

    /**
     * Starts as the empty string rather than null, and is changed only through setIdParent.
     */
    public String idParent = "";
    public final boolean hasBanner;
    public final String type;
    public final String title;
    public final String protectedStr;
    public final String icon;
    public final boolean enabled;
    public final Map<String, Object> extraData;

    public Categoria(int id, final boolean hasBanner, final String type, String title, String protectedStr, String icon, boolean enabled) {
        super(id);
        this.hasBanner = hasBanner;
        this.type = type;
        this.title = title;
        this.protectedStr = protectedStr;
        this.icon = icon;
        this.enabled = enabled;
        this.extraData = new HashMap<>();
    }

    /**
     * Returns true if type, title, protectedStr or icon equals the text "null"; all four must be
     * non-null or equals throws. It also removes the first extra-data entry whose key or value is
     * "null" and then stops, so one call drops at most one such entry.
     */
    public boolean containsNull() {
        boolean hasNull = false;

        if (type.equals("null"))    hasNull = true;
        if (title.equals("null"))   hasNull = true;
        if (protectedStr.equals("null"))    hasNull = true;
        if (icon.equals("null"))    hasNull = true;

        for (Iterator<Map.Entry<String, Object>> it = extraData.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> entry = it.next();
            if (entry.getValue().equals("null") || entry.getKey().equals("null")) {
                it.remove();
                hasNull = true;
                break;
            }
        }

        return hasNull;
    }

    public String getIdParent() {
        return idParent;
    }

    public String getProtectedStr() {
        return protectedStr;
    }

    public int getSuperId() {
        return super.getId();
    }

    /**
     * Null, empty and "0" all mean no password; any other value, such as "1", returns true.
     */
    public boolean isPasswordProtected() {
        return protectedStr != null && !"".equals(protectedStr) && !"0".equals(protectedStr);
    }

    public void setIdParent(String idParent) {
        this.idParent = idParent;
    }

    @Override
    public String toString() {
        return "Categoria [hasBanner=" + hasBanner + ", type=" + type + ", title=" + title + ", protectedStr=" + protectedStr + ", icon=" + icon + ", enabled=" + enabled + ", extraData=" + this.extraData + "]";
    }
}
