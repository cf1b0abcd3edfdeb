package ru.peldenia.tunit.models;

/**
 * One entry of media/dealers_list.json.
 */
public class Dealer {
    private String name;
    private String city;
    private String address;
    private String phone;
    private String email;

    public String getName() {
        return name;
    }
}
