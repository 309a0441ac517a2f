package com.ai.material.pro.bean

/** An effect of the edit session: what it was added with and where it sits on the timeline. */
class EffectContext(val config: EffectConfig, val wrapper: EffectWrapper)
