/*
 * Looks up data bindings in two steps. A layout resource id is first mapped to a local code from 1
 * to 8 in INTERNAL_LAYOUT_ID_LOOKUP. getDataBinder then switches on that code, checks the root
 * view's tag and constructs the matching binding class. getLayoutId goes the other way, from a tag
 * string back to the resource id, and convertBrIdToString maps variable ids to the names used in
 * BR. All tables are filled once, in static initializers when their class loads.
 */
package bravira.myapplication;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.HashMap;

import bravira.myapplication.databinding.ActivityConversationsListBindingImpl;
import bravira.myapplication.databinding.ActivityMessagesListBindingImpl;
import bravira.myapplication.databinding.ChatIncomingItemBindingImpl;
import bravira.myapplication.databinding.ChatOutcomingItemBindingImpl;
import bravira.myapplication.databinding.FragmentProfileBindingImpl;
import bravira.myapplication.databinding.HolderChatRequestBindingImpl;
import bravira.myapplication.databinding.ListItemChatBindingImpl;
import bravira.myapplication.databinding.ProfilePictureBindingImpl;

/**
 * Maps the app's data-binding layouts to their binding classes. A layout's root view carries the
 * tag "layout/<name>_0", which is checked before the binding is built.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means the
   * layout is not one of these eight.
   */
  private static final int LAYOUT_ACTIVITYCONVERSATIONSLIST = 1;

  private static final int LAYOUT_ACTIVITYMESSAGESLIST = 2;

  private static final int LAYOUT_CHATINCOMINGITEM = 3;

  private static final int LAYOUT_CHATOUTCOMINGITEM = 4;

  private static final int LAYOUT_FRAGMENTPROFILE = 5;

  private static final int LAYOUT_HOLDERCHATREQUEST = 6;

  private static final int LAYOUT_LISTITEMCHAT = 7;

  private static final int LAYOUT_PROFILEPICTURE = 8;

  /**
   * Sized for the eight layouts registered below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(bravira.myapplication.R.layout.activity_conversations_list, LAYOUT_ACTIVITYCONVERSATIONSLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(bravira.myapplication.R.layout.activity_messages_list, LAYOUT_ACTIVITYMESSAGESLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(bravira.myapplication.R.layout.chat_incoming_item, LAYOUT_CHATINCOMINGITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(bravira.myapplication.R.layout.chat_outcoming_item, LAYOUT_CHATOUTCOMINGITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(bravira.myapplication.R.layout.fragment_profile, LAYOUT_FRAGMENTPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(bravira.myapplication.R.layout.holder_chat_request, LAYOUT_HOLDERCHATREQUEST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(bravira.myapplication.R.layout.list_item_chat, LAYOUT_LISTITEMCHAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(bravira.myapplication.R.layout.profile_picture, LAYOUT_PROFILEPICTURE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, activity_messages_list's resource id gives 2. An id not in the table gives 0,
    // and the method falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root has no tag is treated as an error, not a miss, because the tag
      // is what confirms which layout the view came from.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCONVERSATIONSLIST: {
          // Only this exact tag string matches. Any other tag on a view passed with this layout id
          // throws and reports the received value.
          if ("layout/activity_conversations_list_0".equals(tag)) {
            return new ActivityConversationsListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_conversations_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMESSAGESLIST: {
          if ("layout/activity_messages_list_0".equals(tag)) {
            return new ActivityMessagesListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_messages_list is invalid. Received: " + tag);
        }
        case  LAYOUT_CHATINCOMINGITEM: {
          if ("layout/chat_incoming_item_0".equals(tag)) {
            return new ChatIncomingItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chat_incoming_item is invalid. Received: " + tag);
        }
        case  LAYOUT_CHATOUTCOMINGITEM: {
          if ("layout/chat_outcoming_item_0".equals(tag)) {
            return new ChatOutcomingItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chat_outcoming_item is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPROFILE: {
          if ("layout/fragment_profile_0".equals(tag)) {
            return new FragmentProfileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_profile is invalid. Received: " + tag);
        }
        case  LAYOUT_HOLDERCHATREQUEST: {
          if ("layout/holder_chat_request_0".equals(tag)) {
            return new HolderChatRequestBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for holder_chat_request is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMCHAT: {
          if ("layout/list_item_chat_0".equals(tag)) {
            return new ListItemChatBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_chat is invalid. Received: " + tag);
        }
        case  LAYOUT_PROFILEPICTURE: {
          if ("layout/profile_picture_0".equals(tag)) {
            return new ProfilePictureBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for profile_picture is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids missing from the table; null means this mapper has no binding
    // for the view.
    return null;
  }

  /**
   * Only merge-rooted layouts bind several views; the app has none, so this finds no binding.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same as an unknown tag, so callers test the result for 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Auto-unboxing of the stored Integer is guarded by the null check; a miss returns 0.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for an id with no entry. Ids 0 to 4 match the constants in BR one for one.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * A nested holder class, so this table is built on the first call to convertBrIdToString and not
   * when the mapper class loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(5);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "conversation");
      sKeys.put(2, "isImageMessage");
      sKeys.put(3, "message");
      sKeys.put(4, "viewModel");
    }
  }

  /**
   * Also a holder class, built on the first getLayoutId call with a non-null tag.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      // Each key is the same string that getDataBinder checks, so a tag accepted there maps back
      // to the same layout here.
      sKeys.put("layout/activity_conversations_list_0", bravira.myapplication.R.layout.activity_conversations_list);
      sKeys.put("layout/activity_messages_list_0", bravira.myapplication.R.layout.activity_messages_list);
      sKeys.put("layout/chat_incoming_item_0", bravira.myapplication.R.layout.chat_incoming_item);
      sKeys.put("layout/chat_outcoming_item_0", bravira.myapplication.R.layout.chat_outcoming_item);
      sKeys.put("layout/fragment_profile_0", bravira.myapplication.R.layout.fragment_profile);
      sKeys.put("layout/holder_chat_request_0", bravira.myapplication.R.layout.holder_chat_request);
      sKeys.put("layout/list_item_chat_0", bravira.myapplication.R.layout.list_item_chat);
      sKeys.put("layout/profile_picture_0", bravira.myapplication.R.layout.profile_picture);
    }
  }
}
