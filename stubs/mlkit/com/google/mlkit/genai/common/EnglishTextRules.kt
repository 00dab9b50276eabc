/*
 * No public ML Kit class matches this object. The GenAI proofreading and rewriting clients produce
 * their text with an on-device model, but results here come only from these fixed tables and
 * regular expressions. Any misspelling, word or phrase the tables do not list passes through
 * unchanged, and the same input always gives the same output.
 */
package com.google.mlkit.genai.common

/**
 * STAND-IN text rules behind the GenAI proofreading and rewriting stand-ins (English only):
 * word-level replacement tables and sentence clean-up, applied token by token so casing and
 * punctuation around a word are kept.
 */
internal object EnglishTextRules {

    /** Replaces whole words (case-insensitive keys, lower case), keeping an initial capital. */
    fun replaceWords(text: String, table: Map<String, String>): String {
        if (table.isEmpty()) return text
        val keys = table.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }
        return Regex("(?i)\\b($keys)\\b").replace(text) { m ->
            val repl = table.getValue(m.value.lowercase())
            if (m.value.first().isUpperCase() && repl.isNotEmpty()) repl.replaceFirstChar { it.uppercase() } else repl
        }
    }

    /** Spacing, repeated words, a/an, sentence capitals and a closing mark. */
    fun tidy(text: String): String {
        var t = text.trim().replace(Regex("[ \\t]{2,}"), " ")
        t = t.replace(Regex("\\s+([,.!?;:])"), "$1")
        t = t.replace(Regex("([,;:])(?=[A-Za-z])"), "$1 ")
        t = Regex("(?i)\\b(\\w+)(\\s+\\1\\b)+").replace(t) { it.groupValues[1] }
        t = Regex("\\b([aA])\\s+(?=[aeiouAEIOU]\\w)").replace(t) { "${it.groupValues[1]}n " }
        t = Regex("\\bi\\b").replace(t, "I")
        t = Regex("(^|[.!?]\\s+)([a-z])").replace(t) { it.groupValues[1] + it.groupValues[2].uppercase() }
        if (t.isNotEmpty() && t.last().isLetterOrDigit()) t += "."
        return t
    }

    val MISSPELLINGS = mapOf(
        "teh" to "the", "recieve" to "receive", "adress" to "address", "definately" to "definitely",
        "seperate" to "separate", "occured" to "occurred", "untill" to "until", "wich" to "which",
        "becuase" to "because", "alot" to "a lot", "thier" to "their", "tommorow" to "tomorrow",
        "tomorow" to "tomorrow", "freind" to "friend", "beleive" to "believe", "realy" to "really",
        "wierd" to "weird", "goverment" to "government", "acheive" to "achieve", "arguement" to "argument",
        "begining" to "beginning", "calender" to "calendar", "concious" to "conscious", "enviroment" to "environment",
        "existance" to "existence", "foriegn" to "foreign", "happend" to "happened", "knowlege" to "knowledge",
        "neccessary" to "necessary", "noticable" to "noticeable", "occassion" to "occasion", "persue" to "pursue",
        "posession" to "possession", "prefered" to "preferred", "publically" to "publicly", "reccomend" to "recommend",
        "refered" to "referred", "succesful" to "successful", "suprise" to "surprise", "truely" to "truly",
        "wether" to "whether", "writting" to "writing", "dont" to "don't", "cant" to "can't", "wont" to "won't",
        "didnt" to "didn't", "doesnt" to "doesn't", "isnt" to "isn't", "wasnt" to "wasn't", "thats" to "that's",
        "im" to "I'm", "ive" to "I've", "youre" to "you're", "theyre" to "they're", "couldnt" to "couldn't",
        "wouldnt" to "wouldn't", "shouldnt" to "shouldn't", "havent" to "haven't"
    )

    val EXPANSIONS = mapOf(
        "don't" to "do not", "can't" to "cannot", "won't" to "will not", "didn't" to "did not",
        "doesn't" to "does not", "isn't" to "is not", "aren't" to "are not", "wasn't" to "was not",
        "i'm" to "I am", "i've" to "I have", "i'll" to "I will", "i'd" to "I would", "you're" to "you are",
        "we're" to "we are", "they're" to "they are", "it's" to "it is", "that's" to "that is",
        "let's" to "let us", "couldn't" to "could not", "wouldn't" to "would not", "shouldn't" to "should not",
        "haven't" to "have not", "u" to "you", "ur" to "your", "pls" to "please", "plz" to "please",
        "thx" to "thanks", "bc" to "because", "btw" to "by the way", "idk" to "I do not know",
        "tmrw" to "tomorrow", "msg" to "message", "asap" to "as soon as possible", "gonna" to "going to",
        "wanna" to "want to", "gotta" to "have to", "yeah" to "yes", "yep" to "yes", "nope" to "no"
    )

    val CONTRACTIONS = mapOf(
        "do not" to "don't", "cannot" to "can't", "will not" to "won't", "did not" to "didn't",
        "does not" to "doesn't", "is not" to "isn't", "are not" to "aren't", "i am" to "I'm",
        "i have" to "I've", "i will" to "I'll", "you are" to "you're", "we are" to "we're",
        "they are" to "they're", "it is" to "it's", "that is" to "that's", "let us" to "let's"
    )

    val FILLERS = mapOf(
        "just" to "", "really" to "", "very" to "", "actually" to "", "basically" to "",
        "literally" to "", "totally" to "", "i think that" to "", "in order to" to "to",
        "at this point in time" to "now", "due to the fact that" to "because", "a lot of" to "many"
    )

    val PROFESSIONAL = mapOf(
        "hey" to "Hello", "hi" to "Hello", "thanks" to "thank you", "ok" to "okay", "stuff" to "items",
        "kids" to "children", "awesome" to "excellent", "cool" to "good", "get back to" to "reply to",
        "asap" to "as soon as possible", "guys" to "everyone"
    )

    val FRIENDLY = mapOf(
        "hello" to "hi", "greetings" to "hi", "regards" to "cheers", "request" to "ask",
        "you must" to "could you", "please be advised" to "just so you know", "purchase" to "buy",
        "assist" to "help", "inform" to "tell"
    )

    val SYNONYMS = mapOf(
        "big" to "large", "small" to "little", "happy" to "glad", "start" to "begin", "help" to "assist",
        "buy" to "purchase", "get" to "receive", "need" to "require", "show" to "demonstrate",
        "think" to "believe", "fast" to "quick", "maybe" to "perhaps", "really" to "truly",
        "good" to "great", "bad" to "poor", "tell" to "let know", "see" to "notice", "like" to "enjoy",
        "try" to "attempt", "end" to "finish", "answer" to "reply", "idea" to "thought"
    )

    val EMOJI = mapOf(
        "love" to "\u2764\uFE0F", "happy" to "\uD83D\uDE0A", "party" to "\uD83C\uDF89", "pizza" to "\uD83C\uDF55",
        "coffee" to "\u2615", "thanks" to "\uD83D\uDE4F", "thank" to "\uD83D\uDE4F", "haha" to "\uD83D\uDE02",
        "sun" to "\u2600\uFE0F", "birthday" to "\uD83C\uDF82", "music" to "\uD83C\uDFB5", "dog" to "\uD83D\uDC36",
        "cat" to "\uD83D\uDC31", "beer" to "\uD83C\uDF7A", "great" to "\uD83D\uDC4D", "sad" to "\uD83D\uDE22",
        "sleep" to "\uD83D\uDE34", "food" to "\uD83C\uDF7D\uFE0F", "movie" to "\uD83C\uDFAC", "work" to "\uD83D\uDCBC"
    )

    /** Puts the emoji of each listed word right after that word. */
    fun emojify(text: String): String =
        Regex("(?i)\\b(${EMOJI.keys.joinToString("|")})\\b").replace(text) { m ->
            "${m.value} ${EMOJI.getValue(m.value.lowercase())}"
        }
}
