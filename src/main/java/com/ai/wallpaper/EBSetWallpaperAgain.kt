package com.ai.wallpaper

/** EventBus event: the user set the live wallpaper again, so the app goes to the home screen to show it. */
class EBSetWallpaperAgain
