/*
 * Checks the factors that RiskScoreCalculator.computeRiskFactors stores in the
 * RiskScore.RiskFactorTypeEnum constants, read back per factor through their value, band and
 * description. Because the constants hold this state, every test runs the computation again before
 * reading. The inputs are malware list entries, Settings values and the "last_scan" preference.
 */
package com.obdator.engine;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.obdator.engine.common.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RiskScoreCalculatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // Clears the malware lists and preferences, so no entry or "last_scan" value carries over
        // from another test.
        EngineFixtures.newProcess();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void factorsFollowMalwareScanAgeAndSettings() {
        MalwareFoundAppList.add(context, new MalwareFoundItemApp(context, "a.b", new DefinitionMetadata("X", DefinitionCategoryEnum.PUAAdSDK, 1, "S1")));
        MalwareFoundFileList.add(context, new MalwareFoundItemFile(context, "/f", "c.d", new DefinitionMetadata("Y", DefinitionCategoryEnum.PUA, 1, "S2")));
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // INSTALL_NON_MARKET_APPS is a deprecated setting, hence the annotation on this test.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
        new RiskScoreCalculator().computeRiskFactors(context);
        // The PUAAdSDK app and the PUA file are both counted as PUA: count 2, with their
        // signatures joined by ";" in the order they were added.
        assertEquals("pua=2 [S1;S2]", RiskScore.RiskFactorTypeEnum.MalwarePUA.getDescription());
        assertEquals(0, RiskScore.RiskFactorTypeEnum.MalwareTrojan.getValue(), 0);
        // No "last_scan" was stored, and the scan factor lands in the red band.
        assertEquals(RiskScore.BandTypeEnum.RED, RiskScore.RiskFactorTypeEnum.ScanUpToDate.getBand());
        assertEquals(1, RiskScore.RiskFactorTypeEnum.UsbDebugging.getValue(), 0);
        assertEquals(1, RiskScore.RiskFactorTypeEnum.UnknownSources.getValue(), 0);
        // Under this Robolectric SDK the OS version factor comes out 0.
        assertEquals(0, RiskScore.RiskFactorTypeEnum.OsVersionUpToDate.getValue(), 0);
    }

    @Test
    public void scanAgeSetsBand() {
        long hour = 60 * 60 * 1000L;
        // One hour is 3,600,000 ms, so this stores a scan 21,600,000 ms ago. The calculator reads
        // the clock slightly later, so the age it sees is a bit over 6 hours.
        PreferenceStore.setLong(context, "last_scan", new Date().getTime() - 6 * hour);
        new RiskScoreCalculator().computeRiskFactors(context);
        // A 6-hour-old scan gives value 1.5 and the green band. Recomputing after a 42-hour-old
        // scan gives 0.5 and the yellow band.
        assertEquals(1.5, RiskScore.RiskFactorTypeEnum.ScanUpToDate.getValue(), 0);
        assertEquals(RiskScore.BandTypeEnum.GREEN, RiskScore.RiskFactorTypeEnum.ScanUpToDate.getBand());
        PreferenceStore.setLong(context, "last_scan", new Date().getTime() - 42 * hour);
        new RiskScoreCalculator().computeRiskFactors(context);
        assertEquals(0.5, RiskScore.RiskFactorTypeEnum.ScanUpToDate.getValue(), 0);
        assertEquals(RiskScore.BandTypeEnum.YELLOW, RiskScore.RiskFactorTypeEnum.ScanUpToDate.getBand());
    }
}
