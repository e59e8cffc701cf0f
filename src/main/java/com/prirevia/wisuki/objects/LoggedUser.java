package com.prirevia.wisuki.objects;

/**
 * A user with a registered account, known by email and display name.
 */
public class LoggedUser extends User {

    private String email;
    private String name;

    public LoggedUser() {
    }

    public String getEmail() {
        return email;
    }

    public LoggedUser setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getName() {
        return name;
    }

    public LoggedUser setName(String name) {
        this.name = name;
        return this;
    }
}
