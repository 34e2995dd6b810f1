/*
 * Checks that a parsed TyphoonInfo and a JMATyphoonInfo, written one after the other into the same
 * Parcel, are read back field by field. This only works if TyphoonInfo's reader consumes exactly
 * what its writer wrote, because otherwise the JMA object that follows would be read from the
 * wrong offset.
 */
package jp.ne.quadabex.jtwctyphoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TyphoonInfoTest {

    @Test
    public void stormAndJmaInfoComeBackWholeThroughAParcel() {
        TyphoonInfo info = TyphoonUtil.analyzeFiles(RuntimeEnvironment.getApplication(), new String[]{Samples.MALAKAS}).get(0);
        // Sets the JMA-derived fields as well, so that they also travel through the parcel.
        info.setAtmosphere(935);
        info.setStrength("非常に強い");
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        new JMATyphoonInfo("Malakas", "マラカス", 935, "非常に強い").writeToParcel(parcel, 0);
        // Rewinds the parcel to the start, because reading begins where the last write left off.
        parcel.setDataPosition(0);

        TyphoonInfo copy = TyphoonInfo.CREATOR.createFromParcel(parcel);
        assertEquals(info.getName(), copy.getName());
        assertEquals(info.getType(), copy.getType());
        assertEquals(info.getUpdate(), copy.getUpdate());
        assertEquals(935, copy.getAtmosphere());
        assertEquals("非常に強い", copy.getStrength());
        assertEquals(info.getWindVelocity(), copy.getWindVelocity(), 0F);
        assertEquals(info.getWaveHeight(), copy.getWaveHeight(), 0F);
        // The sample track has 8 positions, with the current one at index 3, after three past
        // positions.
        assertEquals(8, copy.getPositions().size());
        assertEquals(3, copy.getCurrentPositionIndex());
        assertEquals(info.getPosition(7).getUpdateInMillis(), copy.getPosition(7).getUpdateInMillis());
        // A delta of 0 means the radius arrays must come back exactly, value for value.
        assertArrayEquals(info.getCurrentPosition().getR64(), copy.getCurrentPosition().getR64(), 0F);
        assertArrayEquals(info.getPosition(7).getR34(), copy.getPosition(7).getR34(), 0F);

        // This read starts where TyphoonInfo's reader stopped.
        JMATyphoonInfo jma = JMATyphoonInfo.CREATOR.createFromParcel(parcel);
        assertEquals("Malakas", jma.getEnglishName());
        assertEquals(935, jma.getCenterAtom());
        assertEquals("非常に強い", jma.getStrength());
        parcel.recycle();
    }
}
