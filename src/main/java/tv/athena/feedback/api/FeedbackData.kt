/*
 * Holds one feedback submission: app and user ids, message, attached files, image paths and
 * user-entered fields, plus an optional listener for progress and failure. Builder fills a
 * FeedbackData in its init block from the three required arguments. Its with* calls then overwrite
 * optional fields, and build returns that same instance rather than a copy.
 */
package tv.athena.feedback.api

import android.text.TextUtils
import java.io.File

class FeedbackData {
    var appId = ""
    var uid = ""
    var feedbackMsg = "" // 用户填写的描述内容
    var extraInfo = "" // 自定义信息
    var logFiles: List<File>? = null // 日志文件
    var customFiles: List<File>? = null // 客户指定的自定义文件
    var imagePaths: List<String>? = null // 用户选择的图片
    var reportId: String? = null
    var category = "" // 用户的反馈/举报类型
    var userName = "" // 反馈提交用户填写的姓名
    var contact: String? = null // 反馈提交用户填写的联系方式
    var title = ""
    var statusListener: FeedbackStatusListener? = null


    /**
     * 反馈信息上传的进度事件，异常事件回调
     */
    interface FeedbackStatusListener {
        /**
         * 进度事件
         *
         * @param process
         */
        fun onProgress(process: Int)

        fun onFail(failReason: FailReason)

        fun onComplete()

        enum class FailReason {
            CollectLogFail,
            UploadFail
        }
    }


    /**
     * 传递数据的Builder
     */
    class Builder(appId: String, uid: Long, feedbackMsg: String) {
        /**
         * Created once per Builder; with* calls made after build keep changing the object already
         * handed out.
         */
        var data = FeedbackData()
            private set

        fun build(): FeedbackData {
            return data
        }

        /**
         * Stores the list reference as given, replacing any earlier value.
         */
        fun withCustomFiles(customPathlist: List<File>): Builder {
            data.customFiles = customPathlist
            return this
        }

        fun withStatusListener(listener: FeedbackStatusListener?): Builder {
            data.statusListener = listener
            return this
        }

        /**
         * A null or empty userName leaves the field unchanged; the !! is reached only after
         * isEmpty has ruled out null.
         */
        fun withUserName(userName: String?): Builder {
            if (!TextUtils.isEmpty(userName)) {
                data.userName = userName!!
            }
            return this
        }

        fun withCategory(category: String?): Builder {
            if (!TextUtils.isEmpty(category)) {
                data.category = category!!
            }
            return this
        }

        /**
         * Unlike the other setters, contact is nullable, so skipping it leaves it null.
         */
        fun withContact(contact: String?): Builder {
            if (!TextUtils.isEmpty(contact)) {
                data.contact = contact
            }
            return this
        }

        fun withTitle(title: String?): Builder {
            if (!TextUtils.isEmpty(title)) {
                data.title = title!!
            }
            return this
        }

        /**
         *
         * @param appId 应用id
         * @param uid 用户uid
         * @param feedbackMsg 用户填写的反馈信息
         */
        init {
            // An empty appId or feedbackMsg leaves that field at its initial value, while uid is
            // always stored as its decimal text, e.g. 42L becomes "42".
            if (!TextUtils.isEmpty(appId)) {
                data.appId = appId
            }
            data.uid = uid.toString()
            if (!TextUtils.isEmpty(feedbackMsg)) {
                data.feedbackMsg = feedbackMsg
            }
        }
    }
}
