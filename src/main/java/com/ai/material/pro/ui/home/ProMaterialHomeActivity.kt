package com.ai.material.pro.ui.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ai.material.proeditor.R

/** The pro editor's home screen. */
class ProMaterialHomeActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun launch(context: Context) {
            val intent = Intent(context, ProMaterialHomeActivity::class.java)
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.material_pro_activity_home)
    }
}
