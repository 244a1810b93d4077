package bravira.myapplication;

/**
 * The #FUN feed: SocialFragment listing posts tagged FUN.
 */
public class FunFragment extends SocialFragment {

    @Override
    String feedTag() {
        return "FUN";
    }
}
