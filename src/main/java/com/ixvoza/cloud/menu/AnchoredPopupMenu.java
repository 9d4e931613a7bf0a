/*
 * Builds a popup menu anchored to a view from an ActionBarSherlock MenuBuilder and
 * MenuPopupHelper. Callers fill the menu obtained from getMenu, optionally through
 * getMenuInflater, set listeners and then call show. The builder reports item selections and the
 * popup helper reports closes, both back to this object, which forwards them to the two optional
 * listeners. Each callback reads the current listener field, so listeners can be set or replaced
 * at any time, even while the popup is showing.
 */
package com.ixvoza.cloud.menu;

import android.content.Context;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.internal.view.menu.MenuPresenter;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Popup menu anchored to a view, built on ActionBarSherlock's menu classes.
 */
public class AnchoredPopupMenu implements MenuBuilder.Callback, MenuPresenter.Callback {
    /**
     * Kept to build a new MenuInflater on each getMenuInflater call.
     */
    private Context context;
    private MenuBuilder menuBuilder;
    private MenuPopupHelper popupHelper;

    private MenuItemClickListener itemClickListener;
    private MenuCloseListener closeListener;
    private View anchorView;

    /** Creates a popup menu anchored to the given view. */
    public AnchoredPopupMenu(Context context, View anchorView) {
        this.context = context;
        // The builder's callback receives item selection, while the popup helper's callback
        // receives close and submenu events.
        this.menuBuilder = new MenuBuilder(context);
        this.menuBuilder.setCallback(this);
        this.anchorView = anchorView;
        this.popupHelper = new MenuPopupHelper(context, menuBuilder, anchorView);
        this.popupHelper.setCallback(this);
    }

    /** Returns the Menu object associated with this popup. Populate the returned Menu with items before calling show(). */
    public Menu getMenu() {
        // The builder itself is returned, so items added to it are the ones the popup displays.
        return menuBuilder;
    }

    /** Returns a MenuInflater with this context. */
    public MenuInflater getMenuInflater() {
        // A new inflater is created on every call.
        return new MenuInflater(context);
    }

    /** Displays the popup menu. */
    public void show() {
        popupHelper.show();
    }

    /**
     * Passing null clears the listener, after which every selection returns false.
     */
    public void setItemClickListener(MenuItemClickListener i) {
        itemClickListener = i;
    }

    /**
     * Passing null clears the listener, after which closes go unreported.
     */
    public void setCloseListener(MenuCloseListener i) {
        closeListener = i;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        // Without a listener, the selection is reported as not handled.
        if (itemClickListener != null) {
            return itemClickListener.onMenuItemClick(menuItem);
        } else {
            return false;
        }
    }

    /**
     * Mode changes need no handling here.
     */
    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
    }

    @Override
    public void onCloseMenu(MenuBuilder menuBuilder, boolean allMenusAreClosing) {
        // Called on every close whatever allMenusAreClosing says, and it passes this popup rather
        // than the builder.
        if (closeListener != null) {
            closeListener.onMenuClosed(this);
        }
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        // Returning false leaves submenu opening unhandled by this callback.
        return false;
    }
}
