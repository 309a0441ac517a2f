// Stand-in for the YCloud recording SDK (com.ycloud.toolbox.camera.core.h_2, the obfuscated name
// the app uses): a camera's preview parameters. The stand-in has no camera, so it has none to
// report.
package com.ycloud.toolbox.camera.core;

public class h_2 {
}
