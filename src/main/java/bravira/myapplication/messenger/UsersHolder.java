package bravira.myapplication.messenger;

import com.connectycube.users.model.ConnectycubeUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide store of the chat users loaded with the conversations, by chat user id.
 */
public class UsersHolder {

    private static UsersHolder instance;

    private final Map<Integer, ConnectycubeUser> users = new HashMap<>();

    public static synchronized UsersHolder getInstance() {
        if (instance == null) {
            instance = new UsersHolder();
        }
        return instance;
    }

    private UsersHolder() {
    }

    /**
     * A user already stored under the same id is replaced.
     */
    public synchronized void putUsers(List<ConnectycubeUser> users) {
        for (ConnectycubeUser user : users) {
            this.users.put(user.getId(), user);
        }
    }
}
