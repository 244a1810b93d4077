package bravira.myapplication.login;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Birth-year choices for a Spinner. The last entry is a hint: it is left out of the count, so it
 * is never offered in the drop-down, but setSelection(getCount()) shows it until a choice is
 * made.
 */
public class BirthAdapter extends ArrayAdapter<String> {

    public BirthAdapter(Context context, List<String> items, int layoutRes) {
        super(context, layoutRes, items);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return count > 0 ? count - 1 : 0;
    }
}
