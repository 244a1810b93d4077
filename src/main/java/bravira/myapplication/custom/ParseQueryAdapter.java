package bravira.myapplication.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over the rows of a Parse query. The query is built by the QueryFactory each time it
 * runs. The first list that attaches to the adapter starts the first load by itself, so a screen
 * only has to call setAdapter. loadObjects() reloads from the first row; loadNextPage() appends the
 * next page, skipping the rows already loaded, with the query's own limit as the page size.
 */
public class ParseQueryAdapter<T extends ParseObject> extends BaseAdapter {

    public interface QueryFactory<T extends ParseObject> {
        ParseQuery<T> create();
    }

    // Page size for a query that sets no limit of its own.
    private static final int DEFAULT_PAGE_SIZE = 25;

    private final Context context;
    private final QueryFactory<T> queryFactory;
    private final List<T> objects = new ArrayList<>();

    private boolean loadStarted = false;
    private boolean loading = false;
    private boolean hasNextPage = true;
    // Number of the latest load. A result of an older load is dropped when it arrives late.
    private int loadNumber = 0;

    public ParseQueryAdapter(Context context, QueryFactory<T> queryFactory) {
        this.context = context;
        this.queryFactory = queryFactory;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Runs the query from its first row; the result replaces the rows shown.
     */
    public void loadObjects() {
        load(false);
    }

    /**
     * Appends the next page. Does nothing while a load is running or after a page came back short.
     */
    public void loadNextPage() {
        if (loading || !hasNextPage) return;
        load(true);
    }

    private void load(final boolean nextPage) {
        loadStarted = true;
        loading = true;
        final int thisLoad = ++loadNumber;

        ParseQuery<T> query = queryFactory.create();
        final int pageSize = query.getLimit() > 0 ? query.getLimit() : DEFAULT_PAGE_SIZE;
        query.setLimit(pageSize);
        query.setSkip(nextPage ? objects.size() : 0);

        query.findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> found, ParseException e) {
                if (thisLoad != loadNumber) return;
                loading = false;
                // On an error the rows already shown stay.
                if (e != null) {
                    Log.e("ParseQueryAdapter", "query failed: " + e.getMessage());
                    return;
                }
                if (!nextPage) objects.clear();
                if (found != null) objects.addAll(found);
                hasNextPage = found != null && found.size() >= pageSize;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        // The first list attached starts the first load.
        if (!loadStarted) {
            loadObjects();
        }
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(getItem(position), convertView, parent);
    }

    /**
     * Row view of one object. Subclasses build and fill the row; this base binds nothing and
     * returns the given view.
     */
    public View getItemView(T object, View v, ViewGroup parent) {
        return v;
    }
}
