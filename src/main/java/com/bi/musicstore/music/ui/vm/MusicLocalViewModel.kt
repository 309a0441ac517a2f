/*
 * Queries MediaStore external audio on the IO dispatcher for songs whose length lies between two
 * bounds, sorted by title. The result is set on localMusicListLiveData back in viewModelScope.
 * Because the work runs in viewModelScope, it is cancelled when the ViewModel is cleared.
 */
package com.bi.musicstore.music.ui.vm

import android.app.Application
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.bi.musicstore.music.MusicItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The device's songs (MediaStore audio) whose length is within the store's bounds. */
class MusicLocalViewModel(application: Application) : AndroidViewModel(application) {

    val localMusicListLiveData = MutableLiveData<List<MusicItem>>()

    fun loadLocalMusic(minDurationMs: Long, maxDurationMs: Long) {
        viewModelScope.launch {
            localMusicListLiveData.value = withContext(Dispatchers.IO) { query(minDurationMs, maxDurationMs) }
        }
    }

    private fun query(minDurationMs: Long, maxDurationMs: Long): List<MusicItem> {
        val result = ArrayList<MusicItem>()
        val columns = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION
        )
        // Both bounds are inclusive and given in milliseconds, passed as string arguments.
        val selection = "${MediaStore.Audio.Media.DURATION} >= ? AND ${MediaStore.Audio.Media.DURATION} <= ?"
        getApplication<Application>().contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection,
            arrayOf(minDurationMs.toString(), maxDurationMs.toString()), MediaStore.Audio.Media.TITLE
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Cursor columns are read by index, in the order of the columns array. DURATION
                // comes in milliseconds and is truncated to seconds, so 185900 becomes 185.
                result.add(
                    MusicItem(
                        id = cursor.getLong(0),
                        name = cursor.getString(1),
                        musicPath = cursor.getString(2),
                        duration = (cursor.getLong(3) / 1000).toInt(),
                    )
                )
            }
        }
        // A null cursor leaves the list empty.
        return result
    }
}
