package app.welbeno.android.ui

import app.welbeno.android.net.DeckAction
import app.welbeno.android.net.DeckPage
import app.welbeno.android.net.DeckProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeckNavigationTest {
    private val profile = DeckProfile(
        id = "p",
        pages = listOf(DeckPage("one"), DeckPage("folder", isFolder = true), DeckPage("two"), DeckPage("three")),
    )

    @Test
    fun pagingWrapsRoundTheTopLevelPagesAndLeavesFolders() {
        val navigation = DeckNavigation()
        navigation.handle(DeckAction.PreviousPage, profile)
        assertEquals(2, navigation.pageIndex)
        navigation.handle(DeckAction.OpenFolder("folder"), profile)
        navigation.handle(DeckAction.NextPage, profile)
        assertEquals(0, navigation.pageIndex)
        assertTrue(navigation.folderStack.isEmpty())
        navigation.handle(DeckAction.GoToPage(9), profile)
        assertEquals("three", navigation.currentPage(profile)?.id)
        navigation.handle(DeckAction.GoToPage(-1), profile)
        assertEquals(0, navigation.pageIndex)
    }

    @Test
    fun foldersOpenByIdAndCloseOneAtATime() {
        val navigation = DeckNavigation()
        assertTrue(navigation.handle(DeckAction.OpenFolder("FOLDER"), profile))
        assertEquals("folder", navigation.currentPage(profile)?.id)
        assertTrue(navigation.handle(DeckAction.OpenFolder("missing"), profile))
        assertEquals(listOf("FOLDER"), navigation.folderStack.toList())
        navigation.handle(DeckAction.CloseFolder, profile)
        assertEquals("one", navigation.currentPage(profile)?.id)
        assertTrue(navigation.handle(DeckAction.CloseFolder, profile))
        assertTrue(navigation.handle(DeckAction.PageIndicator, profile))
        assertFalse(navigation.handle(DeckAction.Hotkey(8, 1, "C"), profile))
        assertEquals(0, navigation.pageIndex)
    }

    @Test
    fun aShrunkenProfileIsClampedAndGoneFoldersDropped() {
        val navigation = DeckNavigation()
        navigation.handle(DeckAction.GoToPage(2), profile)
        navigation.handle(DeckAction.OpenFolder("folder"), profile)
        val shrunk = DeckProfile(id = "p", pages = listOf(DeckPage("one"), DeckPage("two")))
        assertEquals("two", navigation.currentPage(shrunk)?.id)
        navigation.clamp(shrunk)
        assertEquals(1, navigation.pageIndex)
        assertTrue(navigation.folderStack.isEmpty())

        val empty = DeckProfile(id = "e")
        assertNull(navigation.currentPage(empty))
        navigation.clamp(empty)
        assertEquals(0, navigation.pageIndex)
        assertTrue(navigation.handle(DeckAction.NextPage, empty))
        assertEquals(0, navigation.pageIndex)
    }
}
