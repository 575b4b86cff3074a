package com.lorrafen.apps.agave;

import android.app.Activity;
import android.app.Fragment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Goes through the settings screens as a user does: the drawer's Settings item, then the entries
 * of the preference lists (a tap on the list row, which the preference screen turns into the
 * preference's click: its own handler, its checkbox, its dialog or its intent).
 */
final class SettingsScreens {

    private SettingsScreens() {
    }

    /** Opens Settings from the drawer of an in-app screen; returns the settings index. */
    static Activity open(Activity screen) {
        NavigationView drawer = screen.findViewById(R.id.nav_view);
        ((MainActivity) screen).onNavigationItemSelected(drawer.getMenu().findItem(R.id.action_settings));
        AppDriver.pause(screen);
        Activity settings = AppDriver.next(1000);
        if (!(settings instanceof SettingsActivity)) {
            throw new AssertionError("Settings did not open: " + settings);
        }
        return settings;
    }

    /** The fragment a settings screen shows. */
    static Fragment content(Activity settings) {
        return settings.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    /** The titles of the entries a settings list shows, in order. */
    static List<String> entries(Activity settings) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list(settings).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference) {
                titles.add(String.valueOf(((Preference) item).getTitle()));
            }
        }
        return titles;
    }

    /** The entry with this title. */
    static Preference entry(Activity settings, String title) {
        ListAdapter adapter = list(settings).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                return (Preference) item;
            }
        }
        throw new AssertionError("no entry " + title + " in " + entries(settings));
    }

    /** Taps the entry with this title. */
    static void tap(Activity settings, String title) {
        ListView list = list(settings);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title + " in " + entries(settings));
    }

    /** Taps an entry that opens another screen; returns that screen, built and resumed. */
    static Activity follow(Activity settings, String title) {
        tap(settings, title);
        AppDriver.pause(settings);
        Activity next = AppDriver.next(1000);
        if (next == null) {
            throw new AssertionError(title + " opened nothing");
        }
        return next;
    }

    private static ListView list(Activity settings) {
        AppDriver.idle();
        Fragment content = content(settings);
        if (!(content instanceof PreferenceFragment)) {
            throw new AssertionError("not a settings list: " + content);
        }
        return content.getView().findViewById(android.R.id.list);
    }
}
