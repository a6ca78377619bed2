/*
 * Checks DHAudioRecord's recording cycle under Robolectric: stopping before any recording gives 0,
 * preparing returns 1, and stopping a started recording gives the length registered for the file.
 */
package com.raldanex.dh.LuaJavaBridge;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DHAudioRecordTest {

    @Test
    public void recordingGivesTheFilesLength() {
        String file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.amr").getPath();
        // the device's player reads the recording's length from the file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2500, 0));

        assertEquals(0, DHAudioRecord.stopRecord());
        assertEquals(1, DHAudioRecord.prepareRecord(file));
        DHAudioRecord.startRecord();
        assertEquals(2500, DHAudioRecord.stopRecord());
    }
}
