/*
 * Serializable holder for everything the editor needs for one material: resource root, track
 * inputs, draw and output beans, output directory, ids and display flags. Its path helpers resolve
 * a relative resource path against the resource root, and treat a root ending in "/" joined with a
 * path starting with "/" as an assets package.
 */
package com.ai.material.pro

import com.ai.material.proeditor.R
import com.yy.bi.videoeditor.pojo.InputBean
import com.yy.bi.videoeditor.pojo.VideoInputBean
import com.yy.bi.videoeditor.pojo.VideoOutputBean

import java.io.Serializable

/**
 * 初始化视频编辑需要的信息
 */
class ProVideoOptions(

    /**
     * 编辑资源的基础路径。inputbean里面的所有资源基于此资源寻址。判断是否assets资源包。（assets资源包以"/"结尾）
     */
    var inputResourcePath: String,

    /**
     * 初始化的轨道信息
     */
    var inputBeanList: List<InputBean>,

    /**
     * 绘制内容
     */
    var videoInputBean: VideoInputBean,

    /**
     * 视频输出
     */
    var videoOutputBean: VideoOutputBean,

    /**
     * 文件输出目录
     */
    var outputVideoDir: String,

    /**
     * 素材id
     */
    var materialId: String,

    /**
     * 组合id
     */
    var patternId: String?,

    /**
     * 素材名称
     */
    var materialName: String,

    /**
     * 是否需要添加水印
     */
    var needProWatermark: Boolean,

    /**
     * 是否是软编模式，true软编，false硬编
     */
    var isUseSoftwareEncoder: Boolean,

    /**
     * 设置主题，不设置使用默认背景色
     */
    var themeRes: Int = R.style.VideoEditorTheme_Dark,

    /**
     * 关闭按钮的显示延迟
     */
    var showCloseBtnDelay: Int = 0

) : Serializable {
    /**
     * 基于[inputResourcePath]获取资源的绝对路径
     */
    fun getResAbsolutePath(relativePath: String?): String? {
        return getResAbsolutePath(inputResourcePath, relativePath)
    }

    /**
     * Returns null if either part is null; otherwise joins the two so there is no doubled or
     * missing slash at the seam. For example, "a/b/" + "/c.png" cuts the root at its last "/" to
     * give "a/b/c.png", "a/b" + "c.png" inserts a slash to give "a/b/c.png", and "a/b/" + "c.png"
     * or "a/b" + "/c.png" are concatenated unchanged.
     */
    fun getResAbsolutePath(
        resourceRootPath: String?,
        resourceRelativePath: String?
    ): String? {
        var finalAbsolutePath: String? = null
        if (resourceRootPath != null && resourceRelativePath != null) {
            if (resourceRootPath.endsWith("/") && resourceRelativePath.startsWith("/")) {
                // assets资源包
                finalAbsolutePath =
                    resourceRootPath.substring(
                        0,
                        resourceRootPath.lastIndexOf("/")
                    ) + resourceRelativePath
            } else if (!resourceRootPath.endsWith("/") && !resourceRelativePath.startsWith("/")) {
                finalAbsolutePath = "$resourceRootPath/$resourceRelativePath"
            } else {
                finalAbsolutePath = resourceRootPath + resourceRelativePath
            }
        }
        return finalAbsolutePath
    }
}
