/*
 * Renders each Activity Parse object in the notification list, reusing a recycled row or inflating
 * notification_item. Each row reads the secret object included with the activity: its colorIndex
 * chooses the text color, and Picasso loads its image URL into the row's image view. It relies on
 * the query in NotificationFragment including secret.
 */
package bravira.myapplication.notification;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import bravira.myapplication.R;
import bravira.myapplication.custom.ParseQueryAdapter;

public class NotificationAdapter extends ParseQueryAdapter<ParseObject>{
    String secret;


    public NotificationAdapter(Context context, QueryFactory<ParseObject> factory) {
        super(context, factory);
    }

    @Override
    public View getItemView(ParseObject object, View v, ViewGroup parent) {
        if (v == null) {
            v = View.inflate(getContext(), R.layout.notification_item, null);
        }
        super.getItemView(object, v, parent);

        ImageView image = (ImageView) v.findViewById(R.id.imageView8);

        ParseObject aSecret = object.getParseObject("secret");
        String aImage = aSecret.getString("image");

        TextView secret = (TextView) v.findViewById(R.id.textView16);
        int colorIndex = aSecret.getInt("colorIndex");

        // A colorIndex of 0 gives white text, and any other value gives black; for example, 2
        // shows black.
        if(0 == colorIndex){
            secret.setTextColor(Color.WHITE);
        }else{
            secret.setTextColor(Color.BLACK);
        }

        // Picasso loads the image off the main thread and scales it to 290 by 450 pixels before
        // placing it in the view.
        Picasso.with(getContext())
                .load(aImage)
                .resize(290, 450)
                .into(image);
        return v;
    }



}
