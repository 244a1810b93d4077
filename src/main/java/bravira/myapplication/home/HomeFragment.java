/*
 * Shows one TagPageFragment page per enabled topic in a ViewPager, beside a picker in a custom
 * action bar that lists the same topics. The topics are loaded in the background from the Parse
 * "Topics" class when the view is created. updateTopics then swaps them into both adapters and
 * jumps to the topic whose tag the hosting MainActivity holds as current. Swiping the pager and
 * choosing in the picker each update the activity's current tag and move the other control. While
 * that other control moves, this fragment's listener on it is detached, so the change is not
 * handled a second time.
 */
package bravira.myapplication.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import bravira.myapplication.MainActivity;
import bravira.myapplication.R;
import bravira.myapplication.home.adapter.HorizontalPickerAdapter;
import bravira.myapplication.home.listener.CatalogPickerListener;
import bravira.myapplication.home.model.HomeTopics;

public class HomeFragment extends Fragment implements CatalogPickerListener, ViewPager.OnPageChangeListener {
    public interface PlayerListener {
        void onPlay(HolderHomeCard player);
    }

    private HorizontalPickerAdapter _actionBarAdapter = new HorizontalPickerAdapter();
    private List<HomeTopics> _actionBarData = new ArrayList<>();
    private CustomActionBar _actionBar;
    private ViewPager _viewPager;
    private ScreenSlidePagerAdapter _pagerAdapter;

    /**
     * Builds pages from _actionBarData, which it reads on each call. Replacing that list must
     * therefore be followed by notifyDataSetChanged, as updateTopics does.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TagPageFragment.build(_actionBarData.get(position).getTag());
        }

        @Override
        public int getCount() {
            return _actionBarData.size();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setCurrentTag(_actionBarData.get(position).getTag());
        }

        // The picker's listener is cleared while setTag runs, so any catalog callback that moving
        // the picker raises does not reach onCatalogSelected while the pager is the source of the
        // change.
        _actionBar.setCatalogListener(null);
        _actionBar.setTag(position);
        _actionBar.setCatalogListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View root = inflater.inflate(R.layout.fragment_home_main, container, false);
        _actionBar = (CustomActionBar) root.findViewById(R.id.custom_actionbar);
        _actionBar.setOffset(7).setCatalogListener(this).init();

        // Asks only for enabled topics, oldest first, and include also returns the related "tag"
        // object with each result. An error or a null list is logged and leaves the pager empty.
        ParseQuery<HomeTopics> query = new ParseQuery<>("Topics");
        query.addAscendingOrder("createdAt");
        query.whereEqualTo("enable", true);
        query.include("tag");
        query.findInBackground(new FindCallback<HomeTopics>() {
            @Override
            public void done(List<HomeTopics> objects, ParseException e) {
                if (e != null) {
                    Log.e("Home", "Cannot get tag" + e.getLocalizedMessage());
                    return;
                }
                if (objects == null) {
                    Log.e("Home", "Tag list is empty");
                    return;
                }

                updateTopics(objects);
            }
        });

        _actionBar.setAdapter(_actionBarAdapter);
        _viewPager = (ViewPager) root.findViewById(R.id.pager);
        _pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        _viewPager.setAdapter(_pagerAdapter);
        _viewPager.addOnPageChangeListener(this);
        // Keeps one page on each side of the current one alive.
        _viewPager.setOffscreenPageLimit(1);
        return root;
    }

    private void updateTopics(List<HomeTopics> objects) {
        _actionBarData = objects;
        _actionBarAdapter.setItems(objects);
        _pagerAdapter.notifyDataSetChanged();
        if (getActivity() instanceof MainActivity) {
            String tag = ((MainActivity) getActivity()).getCurrentTag();

            // Falls back to the first page when no topic matches the activity's tag. With tags A,
            // B and C and a current tag of C, position 2 is chosen; an unknown tag gives position
            // 0.
            int position = 0;
            for (int i = 0; i < _actionBarData.size(); i++) {
                if (_actionBarData.get(i).getTag().equals(tag)) {
                    position = i;
                    break;
                }
            }

            _actionBar.setTag(position);
            _viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onCatalogSelected(HomeTopics topic) {
        // A topic that is already current is ignored. Otherwise the pager moves with this page
        // listener removed, so onPageSelected does not run and set the tag and the picker again.
        if (!topic.getTag().equals(((MainActivity)getActivity()).getCurrentTag())) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setCurrentTag(topic.getTag());
            }
            if (_viewPager != null) {
                _viewPager.removeOnPageChangeListener(this);
                _viewPager.setCurrentItem(_actionBarData.indexOf(topic));
                _viewPager.addOnPageChangeListener(this);
            }
        }
    }
}
