package bravira.myapplication;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseObject;

import bravira.myapplication.home.model.HomeTopics;
import bravira.myapplication.model.Secret;

/**
 * Application class named in the manifest. It sets up Parse before the first screen runs.
 */
public class SampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Subclasses are registered before initialize, so queries on "Secret" and "Topics"
        // return these classes.
        ParseObject.registerSubclass(Secret.class);
        ParseObject.registerSubclass(HomeTopics.class);

        // The server URL is a setting; the default is the production backend.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("myapplication")
                .clientKey("clientKey")
                .server(System.getProperty("bravira.parseServer", "https://app-backend.example/parse/"))
                .build());
    }
}
