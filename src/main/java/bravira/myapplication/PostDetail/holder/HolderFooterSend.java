/*
 * Bottom bar for writing a comment, with the signed-in user's icon, a text field and a send
 * button. The button is enabled only while the field holds text. A tap passes the text to the
 * SendListener set through setSendListener, then clears the field and hides the keyboard.
 * Everything is wired once in init, which each constructor reaches through the three-argument one.
 */
package bravira.myapplication.PostDetail.holder;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import bravira.myapplication.R;

public class HolderFooterSend extends RelativeLayout {

    private View _rootView;

    private ImageView ivIcon;
    private ImageButton btnSend;
    private EditText etMsg;

    private SendListener _listener = null;


    private Context _context;

    public HolderFooterSend(Context context) {
        this(context, null);
    }

    public HolderFooterSend(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HolderFooterSend(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
        init();
    }

    private void init() {
        // Inflating with this view as root attaches the layout as its children, so the views below
        // are looked up inside this bar.
        _rootView = inflate(_context, R.layout.post_detail_footer, this);
        ivIcon = (ImageView) _rootView.findViewById(R.id.iv_icon);
        btnSend = (ImageButton) _rootView.findViewById(R.id.btn_send);
        etMsg = (EditText) _rootView.findViewById(R.id.et_msg);

        // Without a signed-in user the bar shows no icon.
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            // Same name mapping as the comment rows, so the user's icon here matches the one on
            // their comments.
            String path = "user_icon" + (user.getObjectId().hashCode() % 50 + 50) % 50;
            int resId = _context.getResources().getIdentifier(path, "drawable", _context.getPackageName());

            Picasso.with(_context).load(resId).into(ivIcon);
        }

        // Starts disabled because the field starts empty; the watcher below enables it once text
        // appears.
        btnSend.setEnabled(false);
        etMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any character counts, so text made only of spaces also enables the button and
                // passes the isEmpty check on tap.
                btnSend.setEnabled(charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {


                // Without a listener a tap does nothing, and the text stays in the field.
                if (_listener != null && !TextUtils.isEmpty(etMsg.getText().toString())) {
                    String msg = etMsg.getText().toString();
                    _listener.onSend(msg);
                    // Clearing the field fires the watcher, which disables the button again.
                    etMsg.setText("");

                    // Closes the keyboard after a send by hiding it from the window of the text
                    // field.
                    InputMethodManager imm = (InputMethodManager)_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etMsg.getWindowToken(), 0);


                }
            }
        });
    }

    public void setSendListener(SendListener listener) {
        _listener = listener;
    }

    public interface SendListener {
        public void onSend(String msg);
    }
}
