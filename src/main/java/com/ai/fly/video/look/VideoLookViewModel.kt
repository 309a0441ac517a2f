/*
 * Runs the delete flow for the video look screen. deleteMoment asks the status video service to
 * delete a moment, reports loading and failure through stateEvent, and publishes the deleted
 * moment in momentLiveData on success. It also listens on the default EventBus for successful
 * DeleteMomentEvent posts and runs deleteMoment for that moment. For that reason the subscription
 * opens at construction and closes in onCleared.
 */
package com.ai.fly.video.look

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.ai.fly.base.wup.VF.MomentWrap
import com.ai.fly.common.mvvm.SingleLiveEvent
import com.ai.fly.common.mvvm.UiState
import com.ai.fly.video.R
import com.ai.fly.video.StatusVideoService
import com.dralavo.arch.viewmodel.BaseAndroidViewModel
import com.dralavo.log.Logger
import event.DeleteMomentEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tv.athena.core.axis.Axis

class VideoLookViewModel(context: Application) : BaseAndroidViewModel(context) {

    private val stateEvent = SingleLiveEvent<UiState>()

    val momentLiveData = MutableLiveData<MomentWrap>()

    private val statusVideoService = Axis.getService(StatusVideoService::class.java)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DeleteMomentEvent) {
        // Failed delete events and events with no moment are ignored.
        if (event.success) {
            event.moment?.also { deleteMoment(it) }
        }
    }

    init {
        EventBus.getDefault().register(this)
    }

    override fun onCleared() {
        super.onCleared()
        // Without this, the bus would keep a reference to the cleared view model and keep
        // delivering events to it.
        EventBus.getDefault().unregister(this)
    }

    fun setTag(tag: String) {
    }

    fun getStateEvent(): SingleLiveEvent<UiState> {
        return stateEvent
    }

    fun deleteMoment(wrap: MomentWrap?) {
        // No delete starts while one is loading.
        if (stateEvent.value?.status == 1) {
            return
        }
        // A null wrap leaves the state unchanged.
        wrap?.also {
            stateEvent.value = UiState.LOADING
            newCall(statusVideoService?.delete(it.lMomId)) { result ->
                if (result.error != null) {
                    val message = application.getString(R.string.delete_failure)
                    Logger.tag("VideoLookViewModel").d(result.error)
                    stateEvent.value = UiState.error(message)
                } else {
                    stateEvent.value = UiState.SUCCESS
                    // Observers receive the moment that was just deleted, not a reloaded one.
                    momentLiveData.value = wrap
                }
            }
        }
    }

    /**
     * Initialized after the init block in declaration order, so only code that runs after
     * construction, such as the delete callback, may read it.
     */
    private val application: Application = context

}
