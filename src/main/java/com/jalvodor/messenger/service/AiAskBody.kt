/*
 * Prefixes the question with a fixed concise-answer instruction, sends it to the manager's
 * generative model, and returns the first candidate's trimmed text, or a fallback when no
 * candidate or text exists.
 */
package com.jalvodor.messenger.service

import android.util.Log

internal suspend fun aiAskBody(manager: NLPManager, question: String): String {
    return try {
        val prompt = "You are a helpful assistant in a messaging app. Answer concisely:\n" + question

        // A null generativeModel throws here, so it and any generation error end in the catch and
        // its unavailable message.
        val response = manager.generativeModel!!.generateContent(prompt)

        val result = response.candidates.firstOrNull()?.text?.trim()
            ?: "Could not generate a response."

        Log.d("NLPManager", "AI Ask: '${question.take(30)}' -> '${result.take(50)}'")
        result

    } catch (e: Exception) {
        Log.w("NLPManager", "AI ask failed: ${e.message}")
        "AI not available on this device. Rule-based processing is active."
    }
}
