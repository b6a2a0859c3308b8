/*
 * Reads and drives a screen in tests, walking Android views and, where a view hosts Compose, its
 * unmerged semantics tree. screenText collects texts depth-first in child order and drops blank
 * ones. clickText finds the first node whose text or content description equals the given string
 * exactly, then fires the click action of that node or of its nearest clickable ancestor. findRoot
 * uses the first composed root found in child order.
 */
package com.ixvano.testing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** The texts a screen shows, in order: those of its views and of its composed nodes, with their descriptions. */
fun screenText(view: View): List<String> = when {
    // A composed root is matched first, so its semantics are read instead of its child views;
    // unmerged nodes keep each text on the node that shows it.
    view is RootForTest -> semanticsText(view.semanticsOwner.unmergedRootSemanticsNode)
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { screenText(view.getChildAt(it)) }
    else -> emptyList()
}.filter { it.isNotBlank() }

/**
 * For each node this gives its text list, then its editable text, then its content descriptions,
 * then the same for each child in order; blank entries are removed only by the filter in
 * screenText.
 */
private fun semanticsText(node: SemanticsNode): List<String> =
    (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
        node.children.flatMap { semanticsText(it) }

/** Clicks the composed node that shows (or is described by) [text], or the nearest clickable node around it. */
fun clickText(view: View, text: String) {
    val root = findRoot(view) ?: error("No composed screen")
    fun find(node: SemanticsNode, clickable: SemanticsNode?): SemanticsNode? {
        // here carries the innermost clickable node on the path from the root, so a matching text
        // inside a clickable row yields the row; with no clickable node at or above the match,
        // here is null.
        val here = if (node.config.contains(SemanticsActions.OnClick)) node else clickable
        if (node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)) return here
        // A match with no clickable ancestor returns null, so the search goes on to later siblings
        // instead of stopping there.
        return node.children.firstNotNullOfOrNull { find(it, here) }
    }
    val node = find(root.semanticsOwner.unmergedRootSemanticsNode, null) ?: error("Nothing clickable shows \"$text\"")
    // The !! throws if the OnClick action carries no lambda.
    node.config[SemanticsActions.OnClick].action!!.invoke()
}

private fun findRoot(view: View): RootForTest? = when (view) {
    is RootForTest -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRoot(view.getChildAt(it)) }
    else -> null
}
