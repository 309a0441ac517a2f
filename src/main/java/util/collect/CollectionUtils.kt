package util.collect

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.utils.SmartList

class CollectionUtils {

    companion object {
        /**
         * Returns the union of the two specified collections.
         * If `collection` is empty, `collection1` is returned as is; if `collection1`
         * is null, `collection` is returned. If `collection1` is a [LinkedHashSet],
         * it is updated in place and returned, otherwise the union forms a newly
         * constructed [LinkedHashSet].
         *
         * @param <T> the entity type
         * @param collection1 the first collection
         * @param collection the second collection
         * @return the union of the two collections.
         */
        @JvmStatic
        fun <T> union(collection1: Collection<T>?, collection: Collection<T>): Collection<T>? {
            // An empty second collection returns the first as is, null included.
            if (collection.isEmpty()) {
                return collection1
            }
            if (collection1 == null) return collection
            // A LinkedHashSet argument is changed in place, so the caller's set gains the new
            // elements.
            return if (collection1 is LinkedHashSet) {
                collection1.addAll(collection)
                collection1
            } else {
                // The copy keeps first-collection order, then appends unseen elements; [a, b] with
                // [b, c] gives [a, b, c].
                val linkedHashSet: LinkedHashSet<T> = LinkedHashSet<T>(collection1)
                linkedHashSet.addAll(collection)
                linkedHashSet
            }
        }

        /**
         * Returns a new scope list with no null and no empty scopes.
         */
        @JvmStatic
        fun nonEmptyScopes(scopes: Iterable<MemberScope?>): SmartList<MemberScope> {
            val result: SmartList<MemberScope> = SmartList<MemberScope>()
            for (memberScope in scopes) {
                // Identity check: only that exact instance is skipped, not other scopes that
                // merely compare equal.
                if (memberScope != null && memberScope !== MemberScope.Empty.INSTANCE) {
                    result.add(memberScope)
                }
            }
            return result
        }
    }


}
