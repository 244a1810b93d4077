/*
 * Fills each list row with a post's text, a text colour picked from its colorIndex, and its image.
 * A recycled row is reused when the list passes one in. The base adapter's getItemView runs on the
 * row before these fields are set.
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

public class MySecretAdapter extends ParseQueryAdapter<ParseObject> {

    /**
     * Overwritten on each row drawn, so it holds only the most recently drawn row's text.
     */
    String secret;
    int likes;
    int comments;

    public MySecretAdapter(Context context, QueryFactory<ParseObject> queryFactory) {
        super(context, queryFactory);
    }

    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {
        // A row is inflated only when no recycled view is given; it is not attached to parent.
        if (v == null) {
            v = View.inflate(getContext(), R.layout.mysecret, null);
        }

        super.getItemView(object, v,parent);

        ImageView imageView = (ImageView) v.findViewById(R.id.imageView6);
        String url = object.getString("image");

        TextView secretTextView = (TextView) v.findViewById(R.id.textView11);

        secret = object.getString("secret");

        secretTextView.setText(secret);

        // colorIndex 0 gives white text, and any other value, such as 1, gives black.
        if (object.getInt("colorIndex") == 0){
            secretTextView.setTextColor(Color.WHITE);
        } else {
            secretTextView.setTextColor(Color.BLACK);
        }

        // Each image is loaded from its URL and resized to 290 by 450 pixels before display.
        if (url != null){
            Picasso.with(getContext())
                    .load(url)
                    .resize(290,450)
                    .into(imageView);
        } else {
            // A null path cancels a load still running for a recycled row and clears its picture.
            Picasso.with(getContext()).load((String) null).into(imageView);
        }

        return v;
    }
}
