/*
 * Formats a map entry as its key, a colon, then the comma-joined values, for example 3 with {a,b}
 * gives "3:a,b".
 */
package com.example.giantcollar.tv

object SettingsEntryFormatter : (Map.Entry<Int, Set<String>>) -> CharSequence {
    override fun invoke(entry: Map.Entry<Int, Set<String>>): CharSequence {
        return "${entry.key}:${entry.value.joinToString(",")}"
    }
}
