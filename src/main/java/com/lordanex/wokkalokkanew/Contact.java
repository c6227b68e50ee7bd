/*
 * Plain data holder for a contact; only name and login are set by the constructor, and the other
 * fields are package-visible.
 */
package com.lordanex.wokkalokkanew;

public class Contact {
    String name;
    String sipAddress;

    String phone;
    String login;
    boolean isFriend;

    public Contact(String name, String login) {
        this.name = name;
        this.login = login;
    }

    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }
}
