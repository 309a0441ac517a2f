// Stands in for the interface the data binding compiler writes into each app: it would list the
// app's binding adapters that need an instance; this app's adapters are all static, so it is empty.
package androidx.databinding;

public interface DataBindingComponent {
}
