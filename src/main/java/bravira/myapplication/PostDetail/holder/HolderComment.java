/*
 * Shows one comment row: the comment text, the author's name, an icon drawable chosen from the
 * author's id, and a chat button. bind stores the comment in _comment, clears the author fields,
 * fetches the author in the background and fills the fields when the fetch returns. The click
 * listener set up in the constructor reads _comment, so bind must run before the chat button can
 * be used.
 */
package bravira.myapplication.PostDetail.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import bravira.myapplication.R;
import bravira.myapplication.messenger.chat.ChatHelper;
import bravira.myapplication.util.FullScreenProgressDialog;

public class HolderComment extends RecyclerView.ViewHolder {

    /**
     * Context of the parent RecyclerView. The chat click casts the constructor's context to
     * FragmentActivity to show the progress dialog.
     */
    private Context _context;

    private ImageView ivUserIcon;
    private TextView tvUsername;
    private TextView tvComment;
    private ImageView btnChat;

    private ParseObject _comment;

    /**
     * One dialog per row. It is shown while the chat screen opens and dismissed by the ChatHelper
     * completion callback.
     */
    private FullScreenProgressDialog dialog = FullScreenProgressDialog.newInstance();

    public static HolderComment build(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.holder_comment, parent, false);
        return new HolderComment(parent.getContext(), view);
    }

    public HolderComment(final Context context, View itemView) {
        super(itemView);

        _context = context;
        ivUserIcon = (ImageView) itemView.findViewById(R.id.iv_user_icon);
        tvUsername = (TextView) itemView.findViewById(R.id.tv_username);
        tvComment = (TextView) itemView.findViewById(R.id.tv_comment);
        btnChat = (ImageView) itemView.findViewById(R.id.btn_chat);


        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chat button does nothing for a signed-out viewer.
                if(ParseUser.getCurrentUser() == null) {
                    return;
                }

                //댓글을 달았던 유저의 정보 조회
                try {
                    // If fetching the author throws a ParseException, the error is only printed,
                    // and neither the dialog nor the chat screen opens.
                    final ParseUser user = _comment.getParseUser("user").fetch();
                    if(user != null) {
                            //채팅 화면 오픈 시도

                        dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "!!!");

                        ChatHelper.openChatScreen(_context, user, new ChatHelper.ChatHelperCallback() {
                                @Override
                                public void completion() {
                                    dialog.dismiss();
                                }
                            });
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public void bind(final ParseObject object) {
        _comment = object;

        //user 쿼리
        // A reused row shows no author until this comment's author is fetched, nor when it fails.
        ivUserIcon.setImageDrawable(null);
        tvUsername.setText("");
        btnChat.setVisibility(View.INVISIBLE);
        object.getParseUser("user").fetchInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }
                // The row may have been bound to another comment while the author was fetched.
                if (_comment != object) {
                    return;
                }

                // Java's % keeps the sign, so adding 50 and taking % 50 again maps any hash into
                // 0..49. A hash of -7 gives -7, then 43, and so the name "user_icon43". The
                // drawable is then looked up by that name at runtime.
                String path = "user_icon" + (user.getObjectId().hashCode() % 50 + 50) % 50;
                int resId = _context.getResources().getIdentifier(path, "drawable", _context.getPackageName());

                Picasso.with(_context).load(resId).into(ivUserIcon);
                tvUsername.setText(user.getUsername());

                // INVISIBLE rather than GONE keeps the row layout the same on the viewer's own
                // comments. A signed-out viewer has no own comments.
                ParseUser viewer = ParseUser.getCurrentUser();
                btnChat.setVisibility(viewer != null && user.getObjectId().equals(viewer.getObjectId()) ? View.INVISIBLE : View.VISIBLE);
            }
        });

        //data combine
        String msg = object.getString("message");
        // The comment text is set at once, without waiting for the author fetch, so it shows even
        // if that fetch fails.
        tvComment.setText(msg);


    }
}
