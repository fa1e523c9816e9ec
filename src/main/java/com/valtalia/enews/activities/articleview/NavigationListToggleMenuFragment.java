/*
 * Menu-only fragment that shows or hides the host activity's navigation list through the Events
 * interface, which the host must implement. The visible flag is loaded from the activity's private
 * preferences in onCreate, shown by default. It is applied and announced to the host each time the
 * options menu is created, flipped by the toggle item, and saved in onPause.
 */
package com.valtalia.enews.activities.articleview;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.valtalia.enews.R;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

@EFragment(R.layout.filler)
@OptionsMenu(R.menu.navigationlisttoggle)
public class NavigationListToggleMenuFragment extends Fragment {

    public static interface Events {
        public void onShowList();
        public void onHideList();
    }

    private Events events;

    private MenuItem navigationListToggleMenuItem;
    private boolean navigationListVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement Events, or this cast throws.
        events = (Events) getActivity();
        navigationListVisible = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("navigationListVisible", true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        navigationListToggleMenuItem = menu.findItem(R.id.navigationListToggle);
        // setListVisibility needs navigationListToggleMenuItem, so it can only run once the menu
        // exists. This call also tells the host the restored state.
        setListVisibility();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences currentUsagePreferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = currentUsagePreferences.edit();
        editor.putBoolean("navigationListVisible", navigationListVisible);
        // commit writes synchronously, so the flag is stored before onPause returns.
        editor.commit();
    }

    @OptionsItem
    protected void navigationListToggleSelected() {
        navigationListVisible = !navigationListVisible;
        setListVisibility();
    }

    private void setListVisibility() {
        if (navigationListVisible) {
            navigationListToggleMenuItem.setIcon(R.drawable.ic_menu_navigation_selected);
            events.onShowList();
        } else {
            navigationListToggleMenuItem.setIcon(R.drawable.ic_menu_navigation);
            events.onHideList();
        }
    }
}
