/*
 * Copies a Parse object's id and profile strings into plain public fields, so the rest of the code
 * can use them without the Parse object.
 */
package bravira.myapplication.model;

import com.parse.ParseObject;

public class UserModel {
    public String objectId = null;
    public String email = null;
    public String about = null;
    public String gender = null;
    public String username = null;
    public String age_group = null;
    public Boolean isAdmin = false;

    public UserModel(ParseObject parseObject) {
        objectId = parseObject.getObjectId();
        email = parseObject.getString("email");
        about = parseObject.getString("about");
        age_group = parseObject.getString("age_group");
        gender = parseObject.getString("gender");
        username = parseObject.getString("username");
        // getBoolean returns false when isAdmin is absent, so a missing flag means not an admin.
        isAdmin = parseObject.getBoolean("isAdmin");
    }
}
