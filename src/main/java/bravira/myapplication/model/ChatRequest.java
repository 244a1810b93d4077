/*
 * Holds one chat request from the backend's request list and can be passed in Intents or Bundles
 * through Parcelable. Gson fills the public fields when it decodes ChatRequestResponse. The parcel
 * constructor reads the six strings in the same order that writeToParcel writes them.
 */
package bravira.myapplication.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatRequest implements Parcelable {
    public String id;
    public String userId;
    public String gender;
    public String age;
    public String username;
    public String profileImage;

    /**
     * The read order here must match the write order in writeToParcel. A new field has to be added
     * at the same position in both methods, or the values after it land in the wrong fields.
     */
    protected ChatRequest(Parcel in) {
        id = in.readString();
        userId = in.readString();
        gender = in.readString();
        age = in.readString();
        username = in.readString();
        profileImage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(gender);
        dest.writeString(age);
        dest.writeString(username);
        dest.writeString(profileImage);
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so the content flags are 0.
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Creator<ChatRequest> CREATOR = new Creator<ChatRequest>() {
        @Override
        public ChatRequest createFromParcel(Parcel in) {
            return new ChatRequest(in);
        }

        @Override
        public ChatRequest[] newArray(int size) {
            return new ChatRequest[size];
        }
    };
}
