/*
 * Registered as IObveTixService and delegates to ObveTixDao. The music list holds the same
 * id-ordered entries, at most 1000, each converted by toMusicItem.
 */
package obvetix

import com.bi.basesdk.upload.MusicFileMeta
import com.bi.musicstore.music.MusicItem
import com.bi.musicstorewrapper.IObveTixService
import tv.athena.annotation.ServiceRegister

@ServiceRegister(serviceInterface = IObveTixService::class)
class ObveTixServiceImpl : IObveTixService{

    override fun getAllMusicList(): List<MusicItem> {
        return ObveTixDao.queryAll().map { it.toMusicItem() }
    }

    override fun insert(meta: MusicFileMeta, coverPath: String) {
        ObveTixDao.insert(meta, coverPath)
    }

}
