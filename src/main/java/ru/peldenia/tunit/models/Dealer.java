/*
 * Gson fills name from the JSON; there is no setter.
 */
package ru.peldenia.tunit.models;

/**
 * One entry of media/dealers_list.json.
 */
public class Dealer {
    private String name;

    public String getName() {
        return name;
    }
}
