package rsp

/** The server's answer to a background video or user template post: the id it gave the post. */
class BgVideoPostRsp {
    var code: Int = 0
    var msg: String? = null
    var data: Data? = null

    class Data(var id: Long = 0)
}
