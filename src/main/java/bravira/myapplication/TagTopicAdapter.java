/*
 * Binds one post to each grid cell of the tag screen: its text, a text colour chosen from
 * colorIndex, its comment and like counts, and its picture through Picasso. Cells are recycled, so
 * getItemView sets every view on each call; otherwise a reused cell would keep the previous post's
 * values.
 */
package bravira.myapplication;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import bravira.myapplication.custom.ParseQueryAdapter;

public class TagTopicAdapter extends ParseQueryAdapter<ParseObject> {

    int likes, comments;
    /**
     * Holds the text of whichever row was bound last.
     */
    String secret;


    public TagTopicAdapter(Context context, ParseQueryAdapter.QueryFactory<ParseObject> QueryFactory) {
        super(context, QueryFactory);
    }

    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {

        if (v == null) {
            // Inflated only when there is no recycled cell to reuse.
            v = View.inflate(getContext(), R.layout.urgent_item, null);

        }
        super.getItemView(object, v, parent);

        ImageView imageView = (ImageView) v.findViewById(R.id.imageView5);
        String img = object.getString("image");

        TextView  secretText = (TextView) v.findViewById(R.id.textView7);
        secret = object.getString("secret");
        secretText.setText(secret);

        int textColor = object.getInt("colorIndex");
        // Index 0, which is also what a missing colorIndex reads as, gives white text; any other
        // index gives black.
        if (textColor == 0){
            secretText.setTextColor(Color.WHITE);
        }else{
            secretText.setTextColor(Color.BLACK);
        }

        TextView replyTxt = (TextView) v.findViewById(R.id.textView5);

        // The empty-string prefix turns the count into text, so setText takes the string form
        // instead of the int resource-id overload.
        replyTxt.setText("" + object.getInt("comments"));
        replyTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reply_icon, 0, 0, 0);

        TextView likesTxt = (TextView) v.findViewById(R.id.textView6);
        likesTxt.setText("" + object.getInt("likes"));
        likesTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_icon_small,0,0,0);

        // Images are loaded only when a URL is present, resized to 290 by 440 pixels. Otherwise a
        // null path cancels a load still running for a recycled cell and clears its picture.
        if (img != null)
            Picasso.with(getContext()).load(img).resize(290, 440).into(imageView);
        else
            Picasso.with(getContext()).load((String) null).into(imageView);


        return v;
    }


}
