// Stands in for the ConnectyCube SDK (com.connectycube): file upload.
package com.connectycube.storage;

import android.os.Bundle;

import com.connectycube.core.CubeRest;
import com.connectycube.core.Performer;
import com.connectycube.storage.model.ConnectycubeFile;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectycubeStorage {

    private ConnectycubeStorage() {
    }

    /** Uploads the file's bytes; a public file is then served at its public URL without a token. */
    public static Performer<ConnectycubeFile> uploadFileTask(final File file, boolean publicAccess) {
        final Map<String, String> query = new LinkedHashMap<>();
        query.put("name", file.getName());
        query.put("public", publicAccess ? "1" : "0");
        String guessed = URLConnection.guessContentTypeFromName(file.getName());
        final String contentType = guessed != null ? guessed : "application/octet-stream";
        return new Performer<>(new Performer.Job<ConnectycubeFile>() {
            @Override
            public ConnectycubeFile run(Bundle bundle) throws Exception {
                return CubeRest.GSON.fromJson(CubeRest.upload("files", query, file, contentType),
                        ConnectycubeFile.class);
            }
        });
    }
}
