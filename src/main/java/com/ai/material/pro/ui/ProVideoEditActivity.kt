package com.ai.material.pro.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ai.material.pro.ProVideoOptions

/**
 * The pro editor's screen: [ProVideoEditFragment] on the material of the [ProVideoOptions] given.
 * The result's [EXTRA_USER_INPUT_DATA] holds the template inputs' state.
 */
class ProVideoEditActivity : AppCompatActivity() {
    private val viewModel by viewModels<ProVideoEditViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        val options = intent.getSerializableExtra(EXTRA_OPTIONS) as ProVideoOptions
        setTheme(options.themeRes)
        super.onCreate(savedInstanceState)
        viewModel.init(options)
        viewModel.userInputData = intent.getBundleExtra(EXTRA_USER_INPUT_DATA)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ProVideoEditFragment.newInstance(), ProVideoEditFragment.TAG)
                .commit()
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(ProVideoEditFragment.TAG) as? ProVideoEditFragment
        if (fragment != null) fragment.onBackPressed() else super.onBackPressed()
    }

    companion object {
        private const val EXTRA_OPTIONS = "ProVideoEditActivity.extra_options"
        const val EXTRA_USER_INPUT_DATA = "ProVideoEditActivity.extra_user_input_data"

        /** Starts the editor from an Activity or a Fragment; other callers are ignored. */
        fun startForResult(activityOrFragment: Any, options: ProVideoOptions, userInputData: Bundle?, requestCode: Int) {
            when (activityOrFragment) {
                is Fragment -> activityOrFragment.startActivityForResult(
                    intent(activityOrFragment.requireContext(), options, userInputData), requestCode
                )
                is Activity -> activityOrFragment.startActivityForResult(
                    intent(activityOrFragment, options, userInputData), requestCode
                )
            }
        }

        private fun intent(context: Context, options: ProVideoOptions, userInputData: Bundle?) =
            Intent(context, ProVideoEditActivity::class.java)
                .putExtra(EXTRA_OPTIONS, options)
                .putExtra(EXTRA_USER_INPUT_DATA, userInputData)
    }
}
