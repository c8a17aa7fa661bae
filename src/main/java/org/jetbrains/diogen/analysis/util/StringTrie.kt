package org.jetbrains.diogen.analysis.util

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie
import org.jetbrains.diogen.analysis.freeze.ParsedThreadDump

/** Adds fast streaming (zero-allocation) matching over a character range. */
internal class StringTrie : AhoCorasickDoubleArrayTrie<String>() {
    /**
     * Runs the Aho-Corasick automaton over chars[from, to) without building a substring, and
     * returns at the first state that has an output.
     */
    fun hasMatchIn(chars: CharArray, from: Int, to: Int): Boolean {
        var state = 0
        for (i in from until to) {
            val c = chars[i]
            var next = transitionWithRoot(state, c)
            // The fail chain always ends at the root, where transitionWithRoot never returns -1,
            // so this loop terminates.
            while (next == -1) { // root returns 0, only occurs when state is root
                state = fail[state]
                next = transitionWithRoot(state, c)
            }
            state = next
            if (output[state] != null) return true
        }
        return false
    }
}

/**
 * A trie that allows to efficiently search for multiple substrings in a single pass over the text.
 */
internal fun buildTrie(substrings: Collection<String>): StringTrie {
    val trie = StringTrie()
    // Each substring is its own value, so duplicates collapse into one key.
    trie.build(substrings.associateWith { it })
    return trie
}

/** Returns true iff any substring added to this trie occurs in [text] (anywhere, no word boundaries). */
internal fun StringTrie.hasMatches(text: CharSequence): Boolean {
    // Thread dump lines are scanned in place over the shared dump array, with no copy.
    if (text is ParsedThreadDump.Line) return hasMatchIn(text.dump, text.start, text.end)
    var result = false
    parseText(text, AhoCorasickDoubleArrayTrie.IHitCancellable<String> { _, _, _ ->
        result = true
        // Returning false from the callback stops parseText after the first hit.
        false // stop on first match
    })
    return result
}
