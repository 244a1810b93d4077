package bravira.myapplication;

/**
 * Ids of the binding variables, as passed to ViewDataBinding.setVariable. _all (0) stands for
 * every property.
 */
public class BR {
  public static final int _all = 0;

  public static final int conversation = 1;

  public static final int isImageMessage = 2;

  public static final int message = 3;

  public static final int viewModel = 4;
}
