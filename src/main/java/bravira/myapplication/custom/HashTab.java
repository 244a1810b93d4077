package bravira.myapplication.custom;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import bravira.myapplication.R;

/**
 * Wraps a three-button radio bar found under v and reports each tap to the callback as a sort
 * field plus a flag asking for recent posts only.
 */
public class HashTab {
    public interface HashTabOnClickInterface {
        void onTabClick(String orderby, boolean onlyRecent);
    }

    View v;

    RadioGroup rbtn_group;
    RadioButton rbtn_1;
    RadioButton rbtn_2;
    RadioButton rbtn_3;

    View.OnClickListener tabOnClickListener;

    HashTabOnClickInterface hashTabOnClickInterface;

    public HashTab(View v,HashTabOnClickInterface hashTabOnClickInterface){
        this.v = v;
        this.hashTabOnClickInterface = hashTabOnClickInterface;
    }

    /**
     * Must run before any tap can be reported. It looks up the group and buttons under v, selects
     * the first tab and attaches one shared listener.
     */
    public void initHashTabBar(){
        rbtn_group = (RadioGroup)v.findViewById(R.id.rbtn_group);
        rbtn_1 = (RadioButton)v.findViewById(R.id.rbtn_1);
        rbtn_2=(RadioButton)v.findViewById(R.id.rbtn_2);
        rbtn_3=(RadioButton)v.findViewById(R.id.rbtn_3);

        // This selects the group's first child in layout order, not rbtn_1 by name. check() does
        // not fire the click listener, so the callback is not told about this first selection.
        rbtn_group.check(rbtn_group.getChildAt(0).getId());

        tabOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rbtn_1:
                        hashTabOnClickInterface.onTabClick("createdAt",false);
                        break;
                    case R.id.rbtn_2:
                        hashTabOnClickInterface.onTabClick("comments",false);
                        break;
                    case R.id.rbtn_3:
                        // Same field as rbtn_1 but recent posts only, so the two tabs differ only in
                        // that filter.
                        hashTabOnClickInterface.onTabClick("createdAt",true);
                        break;
                }
            }
        };

        rbtn_1.setOnClickListener(tabOnClickListener);
        rbtn_2.setOnClickListener(tabOnClickListener);
        rbtn_3.setOnClickListener(tabOnClickListener);

    }




}
