package com.brivavex.iQuad.AVFormatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * AV bytes to text and back, for each formatter kind the vehicles name.
 */
public class AVFormatterTest {

    private Locale savedLocale;

    @Before
    public void setLocale() {
        savedLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restore() {
        Locale.setDefault(savedLocale);
        AVVehicleSpeedFormatter.setCurrentTireSize("1");
        AVVehicleSpeedFormatter.setStockTireSize("1");
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            out[i] = (byte) values[i];
        return out;
    }

    private static AVFormatterData data(String value, int flags) {
        AVFormatterData data = new AVFormatterData();
        data.value = value;
        data.flags = flags;
        return data;
    }

    @Test
    public void numberScalesUnsignedLittleEndianAndEncodesBack() {
        AVNumberFormatter formatter = new AVNumberFormatter(-40.0, 0.5, 1);
        AVFormatterData decoded = formatter.dataFromAV(bytes(0xF4, 0x01, 0, 0));
        assertEquals("210.0", decoded.value);
        assertEquals(210.0f, decoded.fValue, 0.0f);
        assertArrayEquals(bytes(0xF4, 0x01, 0, 0), formatter.allocAVFromFormatterData(data("210.0", 0)));
        // encoding rounds to the nearest step, also where the float factor 0.1 falls just short of 500
        assertArrayEquals(bytes(0xF5, 0x01, 0, 0), formatter.allocAVFromFormatterData(data("210.4", 0)));
        assertArrayEquals(bytes(0xF4, 0x01, 0, 0), new AVNumberFormatter(-40.0, 0.1, 1).allocAVFromFormatterData(data("10.0", 0)));
        // bytes are unsigned: 0xFF is 255
        assertEquals("87.5", formatter.dataFromAV(bytes(0xFF, 0, 0, 0)).value);
    }

    @Test
    public void vehicleSpeedFollowsTireSizes() {
        AVVehicleSpeedFormatter formatter = new AVVehicleSpeedFormatter(0.0, 1.0, 1);
        assertEquals("60.0", formatter.dataFromAV(bytes(60, 0, 0, 0)).value);
        AVVehicleSpeedFormatter.setCurrentTireSize("35");
        AVVehicleSpeedFormatter.setStockTireSize("32.5");
        AVFormatterData scaled = formatter.dataFromAV(bytes(60, 0, 0, 0));
        assertEquals("64.6", scaled.value);
        assertEquals(64.615f, scaled.fValue, 0.001f);
        // locale text is read too
        AVVehicleSpeedFormatter.setCurrentTireSize("35,0");
        Locale.setDefault(Locale.GERMANY);
        assertEquals("64,6", formatter.dataFromAV(bytes(60, 0, 0, 0)).value);
    }

    @Test
    public void booleanAndPowerLevelFlags() {
        AVBooleanFormatter bool = new AVBooleanFormatter();
        assertEquals(AVFormatter.AVFlagDisabled, bool.dataFromAV(bytes(0, 0, 0, 0)).flags);
        assertEquals(AVFormatter.AVFlagEnabled, bool.dataFromAV(bytes(0, 0, 1, 0)).flags);

        AVPowerLevelFormatter power = new AVPowerLevelFormatter();
        AVFormatterData three = power.dataFromAV(bytes(3, 0, 0, 0));
        assertEquals("3", three.value);
        assertEquals(3.0f, three.fValue, 0.0f);
        assertEquals(AVFormatter.AVFlagEnabled, three.flags);
        assertEquals(AVFormatter.AVFlagDisabled, power.dataFromAV(bytes(2, 0, 0, 0)).flags);
    }

    @Test
    public void gearCodes() {
        AVGearFormatter gear = new AVGearFormatter();
        int[] codes = { 3, 4, 5, 6, 10, 11, 16, 240, 241, 242 };
        String[] shown = { "3", "4", "4", "5", "9", "11", "R", "P", "N", "L" };
        for (int i = 0; i < codes.length; i++)
            assertEquals("code " + codes[i], shown[i], gear.dataFromAV(bytes(codes[i], 0, 0, 0)).value);
    }

    @Test
    public void twoCharBoolean() {
        AVTwoCharBooleanFormatter formatter = new AVTwoCharBooleanFormatter();
        AVFormatterData decoded = formatter.dataFromAV(bytes(1, 200));
        assertEquals("-56", decoded.value);
        assertEquals(AVFormatter.AVFlagEnabled, decoded.flags);
        assertEquals(AVFormatter.AVFlagDisabled, formatter.dataFromAV(bytes(0, 5)).flags);

        assertEquals(AVFormatter.AVFlagEnabled, formatter.dataFromStrings2("5", "true").flags);
        assertEquals(AVFormatter.AVFlagDisabled, formatter.dataFromStrings2("5", "TRUE").flags);
        assertArrayEquals(bytes(1, 44), formatter.allocAVFromFormatterData(data("300", AVFormatter.AVFlagEnabled)));
        assertArrayEquals(bytes(0, 44), formatter.allocAVFromFormatterData(
                data("300", AVFormatter.AVFlagEnabled | AVFormatter.AVFlagTimerBased)));
    }

    @Test
    public void twoCharGearThreeStates() {
        AVTwoCharGearFormatter formatter = new AVTwoCharGearFormatter();
        assertEquals(AVFormatter.AVFlagDisabled, formatter.dataFromAV(bytes(0, 5)).flags);
        assertEquals(AVFormatter.AVFlagEnabled, formatter.dataFromAV(bytes(1, 5)).flags);
        assertEquals(AVFormatter.AVFlagHalfEnabled, formatter.dataFromAV(bytes(2, 5)).flags);
        assertEquals("5", formatter.dataFromAV(bytes(2, 5)).value);

        assertEquals(AVFormatter.AVFlagEnabled, formatter.dataFromStrings2("7", "1").flags);
        assertEquals(AVFormatter.AVFlagHalfEnabled, formatter.dataFromStrings2("7", "2").flags);
        assertEquals(AVFormatter.AVFlagDisabled, formatter.dataFromStrings2("7", "3").flags);
        assertArrayEquals(bytes(1, 7), formatter.allocAVFromFormatterData(data("7", AVFormatter.AVFlagEnabled)));
        assertArrayEquals(bytes(2, 7), formatter.allocAVFromFormatterData(data("7", AVFormatter.AVFlagHalfEnabled)));
        assertArrayEquals(bytes(0, 44), formatter.allocAVFromFormatterData(data("300", AVFormatter.AVFlagDisabled)));
    }

    @Test
    public void threeCharBoolean() {
        AVThreeCharBooleanFormatter formatter = new AVThreeCharBooleanFormatter(2);
        AVFormatterData decoded = formatter.dataFromAV(bytes(1, 0x2C, 0x01));
        assertEquals("300.00", decoded.value);
        assertEquals(AVFormatter.AVFlagEnabled, decoded.flags);
        assertEquals(AVFormatter.AVFlagDisabled, formatter.dataFromAV(bytes(0, 0x2C, 0x01)).flags);

        assertEquals(AVFormatter.AVFlagEnabled, formatter.dataFromStrings2("300", "true").flags);
        assertEquals(AVFormatter.AVFlagDisabled, formatter.dataFromStrings2("300", "false").flags);
        assertArrayEquals(bytes(1, 0x2C, 0x01), formatter.allocAVFromFormatterData(data("300", AVFormatter.AVFlagEnabled)));
        assertArrayEquals(bytes(0, 0x2C, 0x01), formatter.allocAVFromFormatterData(data("300", AVFormatter.AVFlagDisabled)));
    }

    @Test
    public void threeCharTurboOptionAndEnableBits() {
        AVThreeCharTurboFormatter formatter = new AVThreeCharTurboFormatter();
        AVFormatterData timer = formatter.dataFromStrings3("300", "true", "1");
        assertEquals(AVFormatter.AVFlagEnabled | AVFormatter.AVFlagTimerBased, timer.flags);
        AVFormatterData egt = formatter.dataFromStrings3("300", "false", "0");
        assertEquals(AVFormatter.AVFlagDisabled | AVFormatter.AVFlagEGTBased, egt.flags);

        assertArrayEquals(bytes(3, 0x2C, 0x01), formatter.allocAVFromFormatterData(timer));
        assertArrayEquals(bytes(0, 0x2C, 0x01), formatter.allocAVFromFormatterData(egt));
        assertEquals("300", formatter.dataFromAV(bytes(3, 0x2C, 0x01)).value);
        assertEquals(timer.flags, formatter.dataFromAV(bytes(3, 0x2C, 0x01)).flags);
    }

    @Test
    public void timeHoursMinutesSeconds() {
        AVTimeFormatter formatter = new AVTimeFormatter();
        assertEquals(" 300:05:09", formatter.dataFromAV(bytes(0x2C, 0x01, 5, 9)).value);
        // encodes the time last decoded, or the one it was built with
        assertArrayEquals(bytes(0x2C, 0x01, 5, 9), formatter.allocAVFromFormatterData(new AVFormatterData()));
        assertArrayEquals(bytes(2, 0, 3, 4), new AVTimeFormatter(2, 3, 4).allocAVFromFormatterData(new AVFormatterData()));
    }

    @Test
    public void driveTrainInfo() {
        AVDriveTrainInfoFormatter formatter = new AVDriveTrainInfoFormatter();
        AVFormatterData decoded = formatter.dataFromAV(bytes(6, 2, 3, 0x5E, 0x01, 1));
        assertEquals("35.0", decoded.value);
        AVDriveTrainInfoData info = (AVDriveTrainInfoData) decoded.additionalData;
        assertEquals(6, info.numberOfCharacters);
        assertEquals(2, info.transmissionID);
        assertEquals(3, info.rearEndRatio);
        assertEquals(1, info.vehicleSelection);

        info.numberOfCharacters = 0;
        assertArrayEquals(bytes(6, 2, 3, 0x5E, 0x01, 1), formatter.allocAVFromFormatterData(decoded));
        Locale.setDefault(Locale.GERMANY);
        decoded.value = "35,0";
        assertArrayEquals(bytes(6, 2, 3, 0x5E, 0x01, 1), formatter.allocAVFromFormatterData(decoded));
        decoded.value = "tire";
        assertArrayEquals(bytes(6, 2, 3, 0, 0, 1), formatter.allocAVFromFormatterData(decoded));
    }

    @Test
    public void dtc224CountsAndAtMostFiveCodes() {
        AVDTCFormatter224 formatter = new AVDTCFormatter224();
        AVFormatterData two = formatter.dataFromAV(bytes(0, 4, 2, 0x41, 0x23, 0x01, 0x71, 0, 0));
        assertEquals("4", two.value);
        AVDTCData224 data = (AVDTCData224) two.additionalData;
        assertEquals("2", data.numberOfDTCReported);
        assertEquals(Arrays.asList("C0123", "P0171"), data.getDTCData());

        AVFormatterData seven = formatter.dataFromAV(bytes(0, 7, 7, 0x80, 0x01, 0xC1, 0x00, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5));
        assertEquals(Arrays.asList("B0001", "U0100", "P0001", "P0002", "P0003"),
                ((AVDTCData224) seven.additionalData).getDTCData());

        AVFormatterData none = formatter.dataFromAV(null);
        assertEquals("0", none.value);
        assertEquals(0, ((AVDTCData224) none.additionalData).getDTCData().size());
    }

    @Test
    public void dtc225PairsAndAtMostSixCodes() {
        AVDTCFormatter225 formatter = new AVDTCFormatter225();
        assertEquals(Arrays.asList("C0123", "U0100"), formatter.dataFromAV(bytes(5, 0x41, 0x23, 0xC1, 0x00)).additionalData);

        byte[] eight = bytes(17, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8);
        assertEquals(Arrays.asList("P0001", "P0002", "P0003", "P0004", "P0005", "P0006"),
                formatter.dataFromAV(eight).additionalData);
        assertEquals(Arrays.asList(), formatter.dataFromAV(null).additionalData);
    }
}
