// Stand-in for the JPTabBar library (com.jpeng:JPTabBar), which no registry here serves.
package com.jpeng.jptabbar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jpeng.jptabbar.anno.NorIcons;
import com.jpeng.jptabbar.anno.SeleIcons;

import java.lang.reflect.Field;

/**
 * A bottom bar of icon tabs. The icons come from the host Activity's int[] fields annotated
 * {@link NorIcons} (tabs not selected) and {@link SeleIcons} (the selected tab), one tab per entry.
 */
public class JPTabBar extends LinearLayout {

    private int[] norIcons = new int[0];
    private int[] seleIcons = new int[0];
    private ImageView[] tabs = new ImageView[0];
    private int selected = 0;
    private OnTabSelectListener listener;

    public JPTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        readIcons();
        buildTabs();
    }

    public void setTabListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the tab at index as a tap on it would, asking the listener first.
     */
    public void setSelectTab(int index) {
        select(index);
    }

    private void select(int index) {
        if (index < 0 || index >= tabs.length) {
            return;
        }
        if (listener != null && listener.onInterruptSelect(index)) {
            return;
        }
        selected = index;
        showIcons();
        if (listener != null) {
            listener.onTabSelect(index);
        }
    }

    /**
     * Only the NorIcons and SeleIcons fields are read here, so each tab shows just an icon. The
     * library also takes tab titles from a field annotated Titles, and this stub neither reads nor
     * shows them.
     */
    private void readIcons() {
        Activity activity = findActivity(getContext());
        if (activity == null) {
            return;
        }
        for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                boolean nor = field.isAnnotationPresent(NorIcons.class);
                boolean sele = field.isAnnotationPresent(SeleIcons.class);
                if (!nor && !sele) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    int[] icons = (int[]) field.get(activity);
                    if (icons == null) {
                        continue;
                    }
                    if (nor) {
                        norIcons = icons;
                    } else {
                        seleIcons = icons;
                    }
                } catch (IllegalAccessException | ClassCastException e) {
                    throw new IllegalStateException("JPTabBar: cannot read icon field " + field.getName(), e);
                }
            }
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void buildTabs() {
        int count = Math.max(norIcons.length, seleIcons.length);
        tabs = new ImageView[count];
        for (int i = 0; i < count; i++) {
            ImageView tab = new ImageView(getContext());
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            tab.setClickable(true);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            tabs[i] = tab;
        }
        showIcons();
    }

    private void showIcons() {
        for (int i = 0; i < tabs.length; i++) {
            int[] icons = (i == selected) ? seleIcons : norIcons;
            if (i < icons.length) {
                tabs[i].setImageResource(icons[i]);
            }
            tabs[i].setSelected(i == selected);
        }
    }
}
