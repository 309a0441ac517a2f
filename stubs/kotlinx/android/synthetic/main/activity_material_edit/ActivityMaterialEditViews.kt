// Stands in for the Kotlin Android Extensions plugin (gone from Kotlin 2): the synthetic view
// properties it made for the ids of layout activity_material_edit that MaterialEditActivity reads.
package kotlinx.android.synthetic.main.activity_material_edit

import android.app.Activity
import android.widget.FrameLayout
import com.ai.fly.R
import com.ai.fly.view.AppToolbar
import com.dralavo.widget.MultiStatusView

val Activity.toolbarView: AppToolbar get() = findViewById(R.id.toolbarView)

val Activity.multi_status_view: MultiStatusView get() = findViewById(R.id.multi_status_view)

val Activity.adContainerFl: FrameLayout get() = findViewById(R.id.adContainerFl)
