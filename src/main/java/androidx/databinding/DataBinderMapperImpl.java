package androidx.databinding;

/**
 * The mapper DataBindingUtil creates when it loads. It hands every lookup to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new bravira.myapplication.DataBinderMapperImpl());
  }
}
