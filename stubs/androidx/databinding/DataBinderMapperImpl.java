// Stands in for the class the data binding compiler writes into each app: DataBindingUtil
// (databinding-runtime) loads androidx.databinding.DataBinderMapperImpl and asks it for the
// binding of each layout; it hands over to the mappers of the app's modules.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.bi.minivideo.main.DataBinderMapperImpl());
    }
}
