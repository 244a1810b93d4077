package bravira.myapplication.home.listener;

/**
 * Told the adapter position of a tapped row.
 */
public interface OnItemClickedListener {
    void onClickView(int position);
}
