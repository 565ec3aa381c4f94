/*
 * The panel stand-in (stubs/panel/PanelStub.java) for every test: started once per JVM on
 * 127.0.0.1:25461, which src/test/resources/hosts names iptv.example (BuildConfig.DEFAULT_SERVER).
 */
package com.garsadex.tv

import panel.PanelStub

object Panel {
    const val USER = "demo"
    const val PASS = "demo pass+1"

    val stub: PanelStub = PanelStub.start(25461)
}
