/*
 * Shown at the launch after a crash, ahead of every other screen: the report CrashLog saved,
 * scrollable, and a focused Continue button that lets the app start as usual.
 */
package com.garsadex.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garsadex.tv.ui.CV

@Composable
fun CrashScreen(report: String, onDismiss: () -> Unit) {
    // On a TV remote the button must hold the focus, or OK does nothing.
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once, after the first composition, when the button below already
    // holds the requester. runCatching keeps a failed request from throwing on this screen; the
    // only cost is that focus stays unset.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Column(Modifier.fillMaxSize().background(CV.bg).padding(32.dp)) {
        Text("GarsaDex stopped unexpectedly last time", color = CV.yellow, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("If this keeps happening, please send this report to your provider.", color = CV.textDim, fontSize = 15.sp)
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives the report all the height the headings, spacers and button leave, so a
        // long report scrolls inside its own box and never pushes Continue off screen.
        // verticalScroll comes before padding, so the padding scrolls with the text. An empty
        // report leaves just the empty box.
        Text(
            report,
            Modifier.weight(1f).fillMaxWidth().background(CV.surface, RoundedCornerShape(8.dp))
                .verticalScroll(rememberScrollState()).padding(12.dp),
            color = CV.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(12.dp))
        // The click hands straight to onDismiss; nothing here clears the report, so what happens
        // next is up to the caller.
        Button(
            onClick = onDismiss,
            modifier = Modifier.focusRequester(focus),
            colors = ButtonDefaults.buttonColors(containerColor = CV.red, contentColor = CV.text),
        ) { Text("Continue", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
    }
}
