/*
 * Row holder with no data of its own. It inflates the footer layout without attaching it to the
 * parent, because RecyclerView attaches rows itself.
 */
package bravira.myapplication.PostDetail.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import bravira.myapplication.R;

public class EmptyFooter extends RecyclerView.ViewHolder {

    public static EmptyFooter build(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_detail_adapter_footer, parent, false);
        return new EmptyFooter(view);
    }

    public EmptyFooter(View itemView) {
        super(itemView);
    }
}
