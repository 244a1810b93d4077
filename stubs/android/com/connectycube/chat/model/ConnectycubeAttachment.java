// Stands in for the ConnectyCube SDK (com.connectycube): a file attached to a chat message.
package com.connectycube.chat.model;

public class ConnectycubeAttachment {
    private String type;
    private String id;
    private String url;

    public ConnectycubeAttachment(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
