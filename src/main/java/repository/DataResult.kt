package repository

import com.dralavo.arch.repository.DataFrom

/** A repository's answer: its data, or the error that stopped it, and where it came from. */
class DataResult<T>(@JvmField val data: T?, @JvmField val error: Throwable?, @JvmField val from: DataFrom)
