/*
 * Typed read accessors over a Parse object whose class name the ParseClassName annotation sets to
 * Secret. Each getter reads one key. A missing key gives 0 for the numeric getters, false for the
 * boolean ones and null for strings, the user and the tag list.
 */
package bravira.myapplication.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

@ParseClassName("Secret")
public class Secret extends ParseObject{

    public String getImage(){
        return getString("image");
    }

    public int getComments(){
        return getInt("comments");
    }

    public boolean getHidden(){
        return getBoolean("hidden");
    }

    public String getSecret(){
        return getString("secret");
    }

    public boolean getAllowFollow(){
        return getBoolean("allowFollow");
    }

    public int getColorIndex(){
        return getInt("colorIndex");
    }

    public ParseUser getUser(){
        return getParseUser("user");
    }

    public int getHates(){
        return getInt("hates");
    }

    public int getLikes(){
        return getInt("likes");
    }

    public List<String> getTags(){
        return getList("tags");
    }


}
