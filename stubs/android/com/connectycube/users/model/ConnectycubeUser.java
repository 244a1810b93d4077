// Stands in for the ConnectyCube SDK (com.connectycube): a chat user.
package com.connectycube.users.model;

/** Field names are those of the server's JSON (the password is never sent back). */
public class ConnectycubeUser {
    private Integer id;
    private String login;
    private transient String password;

    public ConnectycubeUser() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
