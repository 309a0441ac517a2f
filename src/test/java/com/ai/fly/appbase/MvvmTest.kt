package com.ai.fly.appbase

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.ai.fly.common.mvvm.SingleLiveEvent
import com.ai.fly.common.mvvm.UiState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MvvmTest {
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun anEventIsDeliveredOnceAndNotReplayed() {
        val event = SingleLiveEvent<UiState>()
        val first = mutableListOf<Int>()
        event.observe(Owner()) { first += it.status }
        event.value = UiState.error(RuntimeException("x"), 4L, 2, 45)

        val late = mutableListOf<Int>()
        event.observe(Owner()) { late += it.status }

        assertEquals(listOf(2), first)
        assertEquals(emptyList<Int>(), late)
        assertEquals(listOf<Any>(4L, 2, 45), event.value!!.data.toList())
    }
}
