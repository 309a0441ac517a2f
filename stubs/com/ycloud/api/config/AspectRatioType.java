// Stand-in for the YCloud recording/processing SDK (com.ycloud): a recording's aspect ratio.
package com.ycloud.api.config;

public enum AspectRatioType { ASPECT_RATIO_OTHER }
