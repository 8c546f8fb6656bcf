package com.draritia.pppbase;

/**
 * Implemented by every fragment that can be the root of a tab, and by the fragments pushed onto a
 * tab's stack. TabsFragmentActivity calls these on the tab fragments; a fragment overrides only the
 * ones it needs.
 */
public interface SettingsCallbacks
{
    /**
     * Tells the fragment the tag of the tab it belongs to, so it can push further fragments onto
     * that tab's stack.
     */
    default void setTabKey(String tabKey)
    {
    }

    /**
     * Called on every tab fragment when the tabs activity pauses.
     */
    default void onTabHidden()
    {
    }

    /**
     * Asked before the tab is shown. Returning false keeps the previous tab selected.
     */
    default boolean canShowTab()
    {
        return true;
    }

    /**
     * Defaults to false. SettingsFragment overrides it to return true.
     */
    default boolean isSettingsEnabled()
    {
        return false;
    }

    /**
     * No-op by default, so a fragment that ignores query text need not override it.
     */
    default void onQueryChanged(String newText)
    {
    }

    /**
     * Also a no-op by default.
     */
    default void onRefresh()
    {
    }
}
