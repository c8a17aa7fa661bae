package org.jetbrains.diogen.analysis.util

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie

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
