/*
 * Lists the signed-in user's non-hidden "Secret" posts, at most ten, and opens a tapped post in
 * ShowSecretActivity flagged as the user's own. onCreateView builds a query factory and hands it
 * to MySecretAdapter. It then attaches the adapter to the list and starts the load. A click looks
 * up the row's object in that same adapter and passes it to show.
 */
package bravira.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import bravira.myapplication.custom.ParseQueryAdapter;

public class MyPostFragment extends Fragment {

    private ListView listView;
    private MySecretAdapter mypostAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mypost, container, false);

        listView = (ListView) view.findViewById(R.id.listView3);

        // The query is built inside create, so the current user is read when the adapter asks for
        // a query, not when the view is created.
        ParseQueryAdapter.QueryFactory<ParseObject> factory =
                new ParseQueryAdapter.QueryFactory<ParseObject>() {
                    @Override
                    public ParseQuery create() {
                        ParseQuery query = new ParseQuery("Secret");

                        query.whereEqualTo("user",ParseUser.getCurrentUser());
                        query.whereEqualTo("hidden", false);
                        // Only ten matches come back; no sort order is set, so the server chooses
                        // which ten.
                        query.setLimit(10);
                        return query;
                    }
                };
        mypostAdapter = new MySecretAdapter(getActivity(), factory);
        listView.setAdapter(mypostAdapter);
        mypostAdapter.loadObjects();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's loaded objects, so it matches the row that was
                // drawn.
                ParseObject item = mypostAdapter.getItem(position);
                show(item);
            }
        });


        return  view;
    }

    /**
     * Only the object id goes to the next screen, not the object itself; "mypost" set to true
     * marks the post as the user's own.
     */
    void show(ParseObject object) {

        Intent showSecret = new Intent(getActivity(), ShowSecretActivity.class);
        showSecret.putExtra("ObjectID", object.getObjectId());
        showSecret.putExtra("mypost", true);
        startActivity(showSecret);

    }



}
