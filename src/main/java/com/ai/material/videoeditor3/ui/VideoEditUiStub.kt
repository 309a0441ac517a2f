/*
 * Declares an empty class with no members, state or behavior.
 */
package com.ai.material.videoeditor3.ui

class VideoEditUiStub
