// Stands in for the ConnectyCube SDK (com.connectycube): an uploaded file.
package com.connectycube.storage.model;

import com.connectycube.core.CubeRest;

/** Field names are those of the server's JSON. */
public class ConnectycubeFile {
    private Integer id;
    private String uid;
    private boolean isPublic;

    public Integer getId() {
        return id;
    }

    /** {@code <chat server>/files/<uid>} for a public file, else null. */
    public String getPublicUrl() {
        return isPublic && uid != null ? CubeRest.absolute("files/" + uid) : null;
    }
}
