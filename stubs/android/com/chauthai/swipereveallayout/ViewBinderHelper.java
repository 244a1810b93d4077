// Stand-in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which no registry here serves.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers, per id, whether a row's SwipeRevealLayout was left open, so a recycled layout shows
 * the state of the row it is bound to now.
 */
public class ViewBinderHelper {

    private final Set<String> openIds = new HashSet<>();
    private final Map<SwipeRevealLayout, String> idByLayout = new HashMap<>();

    public void bind(final SwipeRevealLayout swipeLayout, final String id) {
        idByLayout.put(swipeLayout, id);
        swipeLayout.setStateListener(new SwipeRevealLayout.StateListener() {
            @Override
            public void onStateChanged(SwipeRevealLayout layout, boolean open) {
                String boundId = idByLayout.get(layout);
                if (open) {
                    openIds.add(boundId);
                } else {
                    openIds.remove(boundId);
                }
            }
        });
        // Shows this id's stored state at once, without animation.
        if (openIds.contains(id)) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
    }
}
