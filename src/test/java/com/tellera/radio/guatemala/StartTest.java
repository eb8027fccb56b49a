package com.tellera.radio.guatemala;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README: starts the stub stream server on the station data's port and
 * the app from its launcher intent, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theLauncherShowsTheStationsAndPlaysTheFirst() throws Exception {
        try (StubServer server = new StubServer(StubServer.DATA_PORT); RunningApp app = new RunningApp()) {
            app.awaitExpandedList();
            app.services.await("playback", () -> app.audio().isPlaying());
            String screen = app.screen();
            System.out.println(screen);
            assertEquals("Title: Radio Guatemala\n"
                    + "Station: Radio Quetzal | Live from Guatemala City | Playing\n"
                    + "Station: Radio Atitlán | Live from Lake Atitlán\n"
                    + "Station: Marimba de Guatemala | A recording to download\n"
                    + "Now playing: Radio Quetzal\n"
                    + "Time: 0:00\n"
                    + "Play: hidden, Pause: shown, Stop: shown\n", screen);
        }
    }
}
