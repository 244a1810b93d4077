package bravira.myapplication.notification;

import com.parse.ParseObject;

import bravira.myapplication.home.PostModel;

/**
 * Copies the object id and string fields from an Activity Parse object. Each string field is null
 * when its key is missing or not a string.
 */
public class NotificationModel {
    public PostModel post = null;
    public String objectId = null;
    public String userId = null;
    public String secretId = null;
    public String type = null;

    public NotificationModel(ParseObject parseObject) {
        objectId = parseObject.getObjectId();
        userId = parseObject.getString("userId");
        secretId = parseObject.getString("secretId");
        type = parseObject.getString("type");
    }
}
