package paging

/** One page of a list: its items, its number (from 0; -1 for an unpaged list) and whether more follow. */
class PagedResult<T>(@JvmField val list: List<T>, @JvmField val page: Int, @JvmField val hasMore: Boolean)
