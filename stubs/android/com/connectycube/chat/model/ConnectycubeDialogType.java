// Stands in for the ConnectyCube SDK (com.connectycube): the kind of a chat dialog.
package com.connectycube.chat.model;

import com.google.gson.annotations.SerializedName;

public enum ConnectycubeDialogType {
    /** A one-to-one dialog; the server's type code is 3. */
    @SerializedName("3")
    PRIVATE(3);

    private final int code;

    ConnectycubeDialogType(int code) {
        this.code = code;
    }

    /** The server's type code. */
    public int getCode() {
        return code;
    }
}
