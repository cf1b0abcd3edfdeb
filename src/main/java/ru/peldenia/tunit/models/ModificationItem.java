/*
 * Filled by Gson from the catalogue and from App's stored JSON. The id selects the settings file,
 * while title, hp and nm label the row.
 */
package ru.peldenia.tunit.models;

/**
 * A car modification of the content server's catalogue.
 */
public class ModificationItem {
    private long id;
    private String title;
    private int hp;
    private int nm;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getHp() {
        return hp;
    }

    public int getNm() {
        return nm;
    }
}
