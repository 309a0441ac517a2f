package com.ai.fly.biz.material.edit

import android.app.Dialog
import android.content.Context

/** The editor's "Pro" offer dialog, opened from the toolbar's Pro badge; the editor closes it when it goes away. */
class ActionProDialog(context: Context) : Dialog(context)
