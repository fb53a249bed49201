package android.databinding;

/**
 * What a data-binding build generates for the app: the mapper that DataBindingUtil creates,
 * joining the app module's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.melraro.android.mcu.DataBinderMapperImpl());
    }
}
