/*
 * onCreate checks the video id, stacks a loading message over a WebView, and loads an inline HTML
 * page built around that id. The page reports back through the CV bridge: playing hides the
 * message, ended closes the activity, and errors show a notice or hand off to the external player.
 * Remote keys travel the other way as JavaScript calls. Pause, resume and destroy are forwarded to
 * the WebView.
 */
package com.garsadex.tv

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.view.isVisible

import com.garsadex.tv.data.Vod

/** Movie/series trailer player: plays a YouTube video in a WebView through the
 *  IFrame API, driven from the remote via small JS functions (cvToggle/cvSeek).
 *  Falls back to the external player when the WebView or the page fails.
 */
class TrailerActivity : ComponentActivity() {
    /**
     * Null when WebView creation failed, which makes js() and the lifecycle forwards do nothing.
     */
    private var web: WebView? = null
    private lateinit var msg: TextView
    /**
     * Stays empty until validated; external() passes it on to the outside player.
     */
    private var id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The id must be exactly 11 letters, digits, '_' or '-'; a missing or other value finishes
        // at once. The id is inserted verbatim into the page script, so only this character set
        // reaches it.
        id = intent.getStringExtra("id")?.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{11}$")) } ?: return finish()
        // Covers the WebView until the page reports playing.
        msg = TextView(this).apply { text = "Loading trailer…"; textSize = 22f; setTextColor(0xfff8f000.toInt()); gravity = Gravity.CENTER }
        // WebView creation can throw — bail to the external player, never crash.
        val w = try { WebView(this) } catch (_: Exception) { null } ?: return external()
        web = w
        w.setBackgroundColor(Color.BLACK)
        // No D-pad focus on the page: the activity holds key focus.
        w.setFocusable(false); w.setFocusableInTouchMode(false)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        // Lets onReady start playback without a tap.
        w.settings.mediaPlaybackRequiresUserGesture = false
        w.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                // Only the page's own "cv " messages are logged.
                if (m.message().startsWith("cv ")) Log.i("CVTrailer", m.message())
                // Returning true marks every message as handled, including the ones not logged.
                return true
            }
        }
        // Exposed to the page as window.CV, which calls playing, ended and error.
        w.addJavascriptInterface(Bridge(), "CV")
        // msg is added after the WebView so it draws on top.
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK); addView(w, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); addView(msg, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        setContentView(root)
        // The page comes from a string, and the base URL gives it an https origin for the IFrame
        // API.
        w.loadDataWithBaseURL("https://streaming.example/", page(id), "text/html", "utf-8", null)
    }

    /**
     * YouTube player states used here: 1 playing, 3 buffering, 0 ended, -1 unstarted. After 20 s
     * the timer reports error -1 if the player was never created or is still unstarted.
     */
    private fun page(id: String) = """
<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body,#p{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}</style></head>
<body><div id="p"></div>
<script src="https://www.youtube.com/iframe_api"></script>
<script>
var player;
function onYouTubeIframeAPIReady(){
  player=new YT.Player('p',{width:'100%',height:'100%',videoId:'$id',
    playerVars:{autoplay:1,controls:0,rel:0,modestbranding:1,playsinline:1,fs:0,iv_load_policy:3,disablekb:1},
    events:{
      onReady:function(e){e.target.playVideo();},
      onStateChange:function(e){ console.log('cv state '+e.data); if(e.data==1)CV.playing(); if(e.data==0)CV.ended(); },
      onError:function(e){CV.error(e.data);}
    }});
}
function cvToggle(){ if(!player||!player.getPlayerState)return; var s=player.getPlayerState(); console.log('cv toggle from state '+s); if(s==1||s==3)player.pauseVideo(); else player.playVideo(); }
function cvSeek(s){ if(!player)return; player.seekTo(Math.max(0,player.getCurrentTime()+s),true); }
setTimeout(function(){ if(!player||!player.getPlayerState||player.getPlayerState()==-1) CV.error(-1); },20000);
</script></body></html>"""

    // JavaScript calls arrive off the UI thread — hop first.
    private inner class Bridge {
        /**
         * Playback has begun, so the loading notice goes away.
         */
        @JavascriptInterface fun playing() = runOnUiThread { msg.isVisible = false }
        @JavascriptInterface fun ended() = runOnUiThread { finish() }
        /**
         * Code 100 shows a notice and closes after 3 s. Any other code, including the page's -1
         * timeout, opens the external player.
         */
        @JavascriptInterface fun error(code: Int) = runOnUiThread {
            when (code) {
                100 -> { msg.text = "This trailer is no longer on YouTube."; msg.isVisible = true; msg.postDelayed({ finish() }, 3000) }
                else -> external()
            }
        }
    }

    /**
     * The isFinishing check stops a second hand-off, for example an error arriving after ended or
     * several errors in a row.
     */
    private fun external() { if (isFinishing) return; Vod.openTrailerExternal(this, id); finish() }

    /**
     * Fire-and-forget: the script's result is ignored.
     */
    private fun js(s: String) { web?.evaluateJavascript(s, null) }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Only presses act; auto-repeated downs seek again, and key-ups go to the default
        // handling.
        if (e.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e)
        when (e.keyCode) {
            // Keys map to page functions; cvToggle reads the player state each time.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> { js("cvSeek(-10)"); return true }
            // Seeks by ±10 s; the page clamps the target only at 0.
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { js("cvSeek(10)"); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { js("cvToggle()"); return true }
        }
        // Unmapped keys such as Back get default handling.
        return super.dispatchKeyEvent(e)
    }

    /**
     * Keeps the WebView's own pause state in step with the activity.
     */
    override fun onPause() { super.onPause(); web?.onPause() }
    override fun onResume() { super.onResume(); web?.onResume() }
    /**
     * Blanking the page stops playback before the bridge is removed and the view destroyed.
     * Clearing web turns any later js() call into a no-op.
     */
    override fun onDestroy() { web?.apply { loadUrl("about:blank"); removeJavascriptInterface("CV"); destroy() }; web = null; super.onDestroy() }
}
