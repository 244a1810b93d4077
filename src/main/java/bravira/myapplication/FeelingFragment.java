package bravira.myapplication;

/**
 * The #FEELING feed: SocialFragment listing posts tagged FEELING.
 */
public class FeelingFragment extends SocialFragment {

    @Override
    String feedTag() {
        return "FEELING";
    }
}
