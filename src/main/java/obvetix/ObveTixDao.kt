/*
 * Stores and reads ObveTix entries in an ObjectBox box obtained once from IObjectBoxService;
 * insert copies a MusicFileMeta plus a cover path into a new entity.
 */
package obvetix

import com.bi.baseapi.service.objectbox.IObjectBoxService
import com.bi.basesdk.service.ServiceManager
import com.bi.basesdk.upload.MusicFileMeta
import com.bi.minivideo.main.music.db.ObveTix
import com.bi.minivideo.main.music.db.ObveTix_
import io.objectbox.Box
import io.objectbox.query.Query

object ObveTixDao {

    private val box : Box<ObveTix> = ServiceManager.instance().getService(IObjectBoxService::class.java).boxFor(ObveTix::class.java)

    private var cachedQuery : Query<ObveTix>? = null

    fun queryAll() : List<ObveTix> {
        if (cachedQuery == null) {
            // 按 id 排序
            cachedQuery = box.query().order(ObveTix_.id).build()
        }
        // The query is built once and reused; find returns at most 1000 rows from offset 0, so any
        // later rows are left out.
        return cachedQuery!!.find(0, 1000)
    }

    fun insert(meta : MusicFileMeta, coverPath: String){
        val obveTix = ObveTix()
        obveTix.name = meta.musicName
        obveTix.resourceUrl = meta.resourceUrl
        obveTix.musicFilePath = meta.filePath
        obveTix.coverPath = coverPath
        obveTix.duration = meta.duration
        box.put(obveTix)
    }
}
