/*
 * Drives a language change from start to finish under Robolectric. The main screen's floating
 * button leads to the setting, and the app restarts through SplashScreen into a fresh MainView.
 * The test then checks that both the process default locale and the new activity's resources are
 * French. It also checks that SymbolView shows symbol groups, names and descriptions in French.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
        Host.chooseProjector();
    }

    @Test
    public void frenchRestartsTheAppInFrenchAndNamesComeFromTheFrenchColumn() {
        MainView main = Host.start();
        main.findViewById(R.id.fab).performClick();
        // The two dialog choices open the language setting and pick the entry that the French
        // assertions below show to be French.
        Host.choose(2);
        Host.choose(6);
        // Host.pass lets the restart run before the splash screen and the new main screen are
        // followed.
        Host.pass(500);
        Host.follow(SplashScreen.class);
        main = Host.follow(MainView.class);
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", main.getResources().getConfiguration().getLocales().get(0).getLanguage());

        main.findViewById(R.id.symBtn).performClick();
        SymbolView symbols = Host.follow(SymbolView.class);
        ListView list = symbols.findViewById(R.id.listview);
        assertEquals(List.of("Étoiles", "Formes"), Host.rows(list, R.id.list));
        // Tapping the first group lists its symbols, and a long press on the third row opens that
        // symbol's description popup.
        Host.tap(list, 0);
        assertEquals(List.of("Étoile", "Comète", "Lune"), Host.rows(list, R.id.list));
        Host.longPress(list, 2);
        assertEquals("Lune: symbole laser", Host.text(Host.popup(), R.id.descriptiontxt));
    }
}
