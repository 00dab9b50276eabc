package com.google.mlkit.genai.prompt.java

import com.google.mlkit.genai.prompt.GenerativeModel

/*
 * STAND-IN for the internal model holder of ML Kit GenAI Prompt's Java API
 * (com.google.mlkit:genai-prompt), which the Maven registry does not serve. Only the member the
 * Java API's task classes call is here.
 */

/** Hands the Java API's tasks the client they run on. */
internal interface GenerativeModelProvider {
    val model: GenerativeModel
}
