/*
 * Speaks text through one shared TextToSpeech engine. Requests wait in a queue until the engine
 * reports its init result; each text is then repeated the requested number of times.
 */
package com.evdatra.cfmlk24h.util

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Speaks a payment aloud in Vietnamese with Android's TextToSpeech. */
object Speaker {
    private var tts: TextToSpeech? = null
    private var ready = false
    private val waiting = mutableListOf<Pair<String, Int>>()

    @Synchronized
    fun speak(ctx: Context, text: String, times: Int) {
        if (ready) return say(text, times)
        waiting += text to times
        // Only one engine is created; later calls just add to the queue until onInit runs.
        if (tts == null) tts = TextToSpeech(ctx.applicationContext) { status -> onInit(status) }
    }

    @Synchronized
    private fun onInit(status: Int) {
        val engine = tts ?: return
        // A failed init drops the engine and the queued texts, so the next speak call creates a
        // new engine.
        if (status != TextToSpeech.SUCCESS) {
            tts = null
            waiting.clear()
            return
        }
        engine.language = Locale("vi", "VN")
        ready = true
        waiting.forEach { (text, times) -> say(text, times) }
        waiting.clear()
    }

    private fun say(text: String, times: Int) {
        // QUEUE_ADD plays repeats after whatever is already playing, and each utterance gets its
        // own id.
        repeat(times) { i -> tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "cfm_${System.nanoTime()}_$i") }
    }
}
