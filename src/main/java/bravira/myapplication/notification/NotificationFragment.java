/*
 * Shows the current user's notifications in a ListView and opens the related post when one is
 * tapped. onCreateView builds a query factory for Activity objects whose user is the current user,
 * newest first, with the secret pointer included. It passes the factory to NotificationAdapter and
 * starts loading. A tap passes the object id of the item's included secret to
 * DiscussDetailActivity. loadNotifications runs a separate query that matches the userId string
 * instead of the user pointer.
 */
package bravira.myapplication.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import bravira.myapplication.PostDetail.DiscussDetailActivity;
import bravira.myapplication.R;
import bravira.myapplication.custom.ParseQueryAdapter;

/**
 * A simple {@link Fragment} subclass.
 */
public class NotificationFragment extends Fragment {

    private ListView listView;
    private NotificationAdapter notificationAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        listView = (ListView) view.findViewById(R.id.listView2);

        // create reads ParseUser.getCurrentUser when it runs, not when the factory is made.
        ParseQueryAdapter.QueryFactory<ParseObject> factory =
                new ParseQueryAdapter.QueryFactory<ParseObject>() {
                    public ParseQuery create() {
                        ParseQuery query = ParseQuery.getQuery("Activity");
                        query.whereEqualTo("user", ParseUser.getCurrentUser());
                        // Including secret fetches the linked Secret together with each activity.
                        // Both NotificationAdapter and show read fields from it.
                        query.include("secret");
                        query.orderByDescending("createdAt");

                        return query;
                    }
                };
        notificationAdapter = new NotificationAdapter(getActivity(), factory);
        listView.setAdapter(notificationAdapter);
        // Loading starts here, after the adapter is attached, every time the view is created.
        notificationAdapter.loadObjects();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ParseObject parseObject = notificationAdapter.getItem(position);
                show(parseObject);
            }
        });

        return view;
    }


    private void loadNotifications(){
        ArrayList<NotificationModel> notifications = new ArrayList<>();

        ParseQuery parseQuery = ParseQuery.getQuery("Activity");
        // Matches the string field userId against the current user's object id, which differs from
        // the pointer match on user in onCreateView. It requires a logged-in user.
        parseQuery.whereEqualTo("userId" , ParseUser.getCurrentUser()
                .getObjectId());
        parseQuery.include("secret");
        parseQuery.orderByDescending("createdAt");
        // Fetches only the ten newest activities.
        parseQuery.setLimit(10);
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On success, each result becomes a NotificationModel and its secretId is logged
                // under the tag KIT. On failure, the exception message is logged instead.
                if(e == null){
                        for(  ParseObject p : objects ){
                            NotificationModel notificationModel =
                                    new NotificationModel(p);

                            ParseQuery parseQuery= ParseQuery.getQuery("Secret");


                            Log.d("KIT" , notificationModel.secretId);
                        }

                }else{
                    Log.d("KIT" , e.getMessage());
                }
            }
        });
    }

    /**
     * Requires the notification to hold its secret. The secret's object id is the only data passed
     * on, under a fixed bundle key.
     */
    void show(ParseObject notification){
        Intent intent = new Intent(getActivity(), DiscussDetailActivity.class);
        Bundle bundle = new Bundle();

        ParseObject actualSecret = notification.getParseObject("secret");


        bundle.putString("com.singalheart.post.detail.id.bundle.key", actualSecret.getObjectId());
        intent.putExtras(bundle);
        startActivity(intent);
    }



}
