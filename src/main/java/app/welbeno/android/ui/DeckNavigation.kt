package app.welbeno.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import app.welbeno.android.net.DeckAction
import app.welbeno.android.net.DeckPage
import app.welbeno.android.net.DeckProfile

/**
 * Page-navigation state. Owns the top-level [pageIndex] and the [folderStack]; [handle]
 * applies a [DeckAction]'s navigation cases and returns whether the action was one.
 */
class DeckNavigation {
    var pageIndex by mutableIntStateOf(0)
    val folderStack = mutableStateListOf<String>()

    /** Topmost open folder's page, else the current top-level page (defensively clamped). */
    fun currentPage(profile: DeckProfile): DeckPage? {
        // Only the topmost id is checked; if its page is gone, this falls through to the top-level
        // page.
        val folder = folderStack.lastOrNull()?.let { profile.pageWithId(it) }
        if (folder != null) return folder
        val pages = profile.topLevelPages
        if (pages.isEmpty()) return null
        // A stored index can outrun a shrunken profile, so clamp locally without writing state;
        // clamp() fixes the stored value.
        return pages[minOf(pageIndex, pages.size - 1)]
    }

    /** Clamp [pageIndex] into range and drop any [folderStack] entries whose page is gone. */
    fun clamp(profile: DeckProfile) {
        // maxOf keeps the range valid with no pages, so an empty profile leaves pageIndex at 0.
        pageIndex = pageIndex.coerceIn(0, maxOf(0, profile.topLevelPages.size - 1))
        folderStack.removeAll { profile.pageWithId(it) == null }
    }

    /** If [action] is a navigation case, applies it (mutating state) and returns true; else false. */
    fun handle(action: DeckAction, profile: DeckProfile): Boolean {
        val pageCount = profile.topLevelPages.size
        when (action) {
            // Wraps around: with 3 pages, index 2 goes to 0. Paging always leaves any open
            // folders.
            DeckAction.NextPage -> if (pageCount > 0) { folderStack.clear(); pageIndex = (pageIndex + 1) % pageCount }
            // Adding pageCount keeps the remainder non-negative: with 3 pages, index 0 becomes 2.
            DeckAction.PreviousPage -> if (pageCount > 0) { folderStack.clear(); pageIndex = (pageIndex - 1 + pageCount) % pageCount }
            is DeckAction.GoToPage -> if (pageCount > 0) { folderStack.clear(); pageIndex = action.pageIndex.coerceIn(0, pageCount - 1) }
            is DeckAction.OpenFolder -> if (profile.pageWithId(action.pageId) != null) folderStack.add(action.pageId)
            DeckAction.CloseFolder -> {
                // Closing with no folder open changes nothing but still counts as handled.
                if (folderStack.isNotEmpty()) folderStack.removeAt(folderStack.lastIndex)
            }
            DeckAction.PageIndicator -> Unit // No-op, but still counts as a navigation case.
            else -> return false
        }
        // Every matched case returns true, even when its guard skipped the change.
        return true
    }
}
