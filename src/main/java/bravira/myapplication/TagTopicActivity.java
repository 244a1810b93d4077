/*
 * Shows a grid of visible "Secret" posts whose tags field equals the tag passed in the launch
 * intent's "tags" extra, at most ten per query page, and opens a tapped post in
 * ShowSecretActivity. The tag is read once in onCreate into a field that the query factory reads
 * each time it builds a query. So it must be set before loadObjects runs.
 */
package bravira.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import bravira.myapplication.custom.ParseQueryAdapter;

public class TagTopicActivity extends AppCompatActivity {


    private Toolbar toolbar;


    private TagTopicAdapter tagAdapter;
    private GridView gridView;
    String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_topic);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_tag_topic);
        setSupportActionBar(toolbar);

        // tag stays null when the extra is absent.
        if(getIntent().hasExtra("tags")) {
            tag = getIntent().getExtras().getString("tags");
        }

        getSupportActionBar().setTitle("#"+tag);


        gridView = (GridView) findViewById(R.id.gridviewx);

        ParseQueryAdapter.QueryFactory<ParseObject> factory = new ParseQueryAdapter.QueryFactory<ParseObject>() {
            @Override
            public ParseQuery create() {

                final ParseQuery<ParseObject> query = new ParseQuery("Secret");
                // No sort order is set, so the order of rows is whatever the server returns.
                query.whereEqualTo("tags", tag);
                query.whereEqualTo("hidden", false);
                query.setLimit(10);

                return query;
            }
        };

        tagAdapter = new TagTopicAdapter(this, factory);
        gridView.setAdapter(tagAdapter);
        // Loading starts here, once the adapter is attached to the grid.
        tagAdapter.loadObjects();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                ParseObject post = tagAdapter.getItem(position);
                show(post);

            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void show(ParseObject post) {

        Intent seeProduct = new Intent(this, ShowSecretActivity.class);

        seeProduct.putExtra("ObjectID", post.getObjectId());
        // "mypost" tells the detail screen that the post is the current user's own.
        seeProduct.putExtra("mypost", ParseUser.getCurrentUser() != null && post.getParseUser("user") != null
                && ParseUser.getCurrentUser().getObjectId().equals(post.getParseUser("user").getObjectId()));

        startActivity(seeProduct);

    }



}
