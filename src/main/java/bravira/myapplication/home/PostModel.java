/*
 * Copies a Parse post's id, its text fields and its like and hate counts into public fields. It
 * also starts a background fetch of the post's user, whose callback fills in user later, so user
 * stays null until that fetch completes.
 */
package bravira.myapplication.home;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import bravira.myapplication.model.UserModel;

public class PostModel {
    public PostModel(ParseObject object) {
        objectId = object.getObjectId();
        secret = object.getString("secret");
        image = object.getString("image");
        audio = object.getString("audio");
        like = object.getInt("likes");
        dislike = object.getInt("hates");

        object.getParseObject("user").fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                user = new UserModel(object);
            }
        });
    }

    /**
     * These initializers run before the constructor body, so they do not overwrite the values the
     * constructor assigns.
     */
    public String objectId = null;
    public String secret = null;
    public String image = null;
    public String audio = null;
    public int like = 0;
    public int dislike = 0;
    public UserModel user = null;
}
