/*
 * CoordinatorLayout behavior that ties the send bar to any AppBarLayout sibling. Whenever that app
 * bar moves, the send bar is shifted down by the same distance the app bar has scrolled up.
 */
package bravira.myapplication.PostDetail.holder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class FooterBarBehavior extends CoordinatorLayout.Behavior<HolderFooterSend> {


    public FooterBarBehavior() {
        super();
    }

    public FooterBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, HolderFooterSend child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, HolderFooterSend child, View dependency) {
        // An app bar scrolled up so its top is -40 px gives a translation of +40 px. Returning
        // true tells the parent that the child's position changed.
        float y = -dependency.getTop();
        child.setTranslationY(y);
        return true;
    }


}
