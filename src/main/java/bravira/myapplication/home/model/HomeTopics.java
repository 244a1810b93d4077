package bravira.myapplication.home.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * A Parse object of class "Topics": one home page topic. Its "tag" is the tag string that posts of
 * the topic carry in their "tags" list.
 */
@ParseClassName("Topics")
public class HomeTopics extends ParseObject {

    public String getTag() {
        return getString("tag");
    }
}
