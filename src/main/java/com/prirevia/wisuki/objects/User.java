/*
 * Holds a user's id, password and terminal identifiers; setters return the same object, so calls
 * can be chained.
 */
package com.prirevia.wisuki.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    protected int id;

	protected boolean terminalUser;

    protected String pass;

    private String terminalId;

    public String getTerminalId() {
        return terminalId;
    }

    public User setTerminalId(String terminalId) {
        this.terminalId = terminalId;
        return this;
    }

	public boolean isTerminalUser() {
		return terminalUser;
	}

	public User setTerminalUser(boolean terminalUser) {
		this.terminalUser = terminalUser;
        return this;
	}

    public User(){
	}

    /**
     * firstTime both sets terminalUser and decides whether user_id and pass are read; when it is
     * false, the JSON is not read at all, id stays 0 and pass stays null.
     */
    public User(JSONObject jsonObject, boolean firstTime) throws JSONException {
        this.terminalUser=firstTime;
        if (firstTime){
            this.id   = jsonObject.getInt("user_id");
            this.pass = jsonObject.getString("pass");
        }
    }

	public String getPass() {
		return pass;
	}

	public User setPass(String pass) {
		this.pass = pass;
        return this;
	}

	public int getId() {
		return id;
	}

	public User setId(int id) {
		this.id = id;
        return this;
	}
}
