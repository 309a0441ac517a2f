package com.ai.material.pro.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.ai.material.pro.ProVideoEditorAPI
import com.ai.material.pro.ProVideoOptions
import com.ai.material.proeditor.R
import com.dralavo.commonutil.util.FileUtils
import com.yy.bi.videoeditor.interfaces.VeServices
import com.yy.bi.videoeditor.pojo.VideoInputBean
import com.yy.bi.videoeditor.pojo.VideoOutputBean
import java.io.File

/**
 * The pro editor's home screen: the pro materials made on this device (the packages the pro
 * editor's make zips); a tap opens the pro editor on one again, with its effects.
 */
class ProMaterialHomeActivity : AppCompatActivity() {
    companion object {
        private const val REQUEST_PRO_EDIT = 1860

        @JvmStatic
        fun launch(context: Context) {
            val intent = Intent(context, ProMaterialHomeActivity::class.java)
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private val editorCacheDir: File get() = VeServices.getInstance().cache.tempCacheDir

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.material_pro_activity_home)
        val packages = File(editorCacheDir, "pro_material").listFiles { f -> f.name.endsWith(".zip") }
            ?.sortedByDescending { it.lastModified() } ?: emptyList()
        val list = findViewById<ListView>(R.id.proMaterialLv)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, packages.map { it.nameWithoutExtension })
        list.setOnItemClickListener { _, _, position, _ -> openInEditor(packages[position]) }
    }

    /** Unpacks the package into its own edit folder and opens the pro editor on it. */
    private fun openInEditor(pkg: File) {
        val dir = File(editorCacheDir, "pro_material_edit/${pkg.nameWithoutExtension}")
        dir.deleteRecursively()
        if (FileUtils.unzip(pkg.absolutePath, dir.absolutePath) == 0) return
        val output = File(editorCacheDir, "pro_output").apply { mkdirs() }
        val options = ProVideoOptions(
            inputResourcePath = dir.absolutePath,
            inputBeanList = emptyList(),
            videoInputBean = VideoInputBean(),
            videoOutputBean = VideoOutputBean(),
            outputVideoDir = output.absolutePath,
            materialId = pkg.nameWithoutExtension.substringBeforeLast('_'),
            patternId = null,
            materialName = pkg.nameWithoutExtension,
            needProWatermark = false,
            isUseSoftwareEncoder = false,
        )
        ProVideoEditorAPI.startActivityForResult(this, options, null, REQUEST_PRO_EDIT)
    }
}
