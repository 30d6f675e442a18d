package org.eclipse.rtsc.project.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.products.ProductReference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCServer;
import org.junit.jupiter.api.Test;

/** The RTSC server's answers, computed from the sample installations and repositories. */
public class RTSCServerTest {

    private final RTSCServer server = RTSCManagedBuildCorePlugin.getDefault().getRTSCServer();

    private static ProjectAttributes device(String deviceId) {
        ProjectAttributes attributes = new ProjectAttributes();
        attributes.deviceId = deviceId;
        return attributes;
    }

    private static IPath repo(String product) {
        return IPath.fromOSString(RTSCPreferencesTest.repo(product));
    }

    private static final Version XDC_3_25 = Version.parse("3.25.6.96");
    private static final Version XDC_3_30 = Version.parse("3.30.1.25");

    @Test
    public void targetsProfilesAndPlatforms() throws Exception {
        ProductReference sysbios = new ProductReference("com.ti.rtsc.SYSBIOS", Version.parse("6.37.0.20"));
        assertEquals("ti.targets.msp430.MSP430", server.getTarget(XDC_3_25, List.of(), device("MSP430F5529")));
        // a version that is not installed is served by the next newer one
        assertEquals("ti.targets.msp430.elf.MSP430", server.getTarget(Version.parse("3.26"), List.of(sysbios), device("MSP430F5529")));
        assertEquals("ti.targets.arm.elf.M4F", server.getTarget(XDC_3_30, List.of(sysbios), device("TM4C123GH6PM")));

        IPath xdc325 = XDCToolDiscoveryManager.getTool(XDC_3_25).getLocation();
        assertEquals(List.of("debug", "release", "whole_program", "whole_program_debug"), server.getBuildProfiles(xdc325, "ti.targets.msp430.MSP430", null));
        assertEquals(List.of("debug", "release"), server.getBuildProfiles(xdc325, "ti.targets.C28_float", null));

        // the repositories of the XDC path first, then those of XDCtools; names resolved for the device
        Map<String, String> platforms = server.getPlatforms(xdc325, "ti.targets.msp430.MSP430", List.of(repo("sysbios_6_35_04_50")), device("MSP430F5529"), null);
        assertEquals(List.of("ti.platforms.msp430:$deviceId$", "ti.platforms.sim430", "ti.platforms.generic"), List.copyOf(platforms.keySet()));
        assertEquals("ti.platforms.msp430:MSP430F5529", platforms.get("ti.platforms.msp430:$deviceId$"));
        // a repository of one's own is read as well
        Path own = Files.createTempDirectory("repo");
        Files.writeString(own.resolve("platforms.txt"), "my.board | ti.targets.msp430* |\n");
        platforms = server.getPlatforms(xdc325, "ti.targets.msp430.MSP430", List.of(IPath.fromFile(own.toFile())), null, null);
        assertEquals(List.of("my.board", "ti.platforms.sim430", "ti.platforms.generic"), List.copyOf(platforms.keySet()));
        Files.delete(own.resolve("platforms.txt"));
        Files.delete(own);

        assertEquals("ti.platforms.tiva:$deviceId$", server.getPlatform(device("TM4C123GH6PM")));
        assertEquals("ti.platforms.msp430:$deviceId$", server.getPlatform(device("MSP430F5529")));
    }

    @Test
    public void unanswerableQuestionsGiveNoValue() {
        IPath xdc325 = XDCToolDiscoveryManager.getTool(XDC_3_25).getLocation();
        // no XDCtools location
        assertTrue(server.getBuildProfiles(null, "ti.targets.msp430.MSP430", null).isEmpty());
        assertTrue(server.getPlatforms(null, "ti.targets.msp430.MSP430", List.of(repo("sysbios_6_37_00_20")), null, null).isEmpty());
        assertNull(server.getTarget(null, List.of(), device("MSP430F5529")));
        // blank target
        assertTrue(server.getBuildProfiles(xdc325, " ", null).isEmpty());
        assertTrue(server.getPlatforms(xdc325, "", List.of(repo("sysbios_6_37_00_20")), null, null).isEmpty());
        // a repository that does not exist is skipped
        assertEquals(List.of("ti.platforms.sim430", "ti.platforms.generic"),
                List.copyOf(server.getPlatforms(xdc325, "ti.targets.msp430.MSP430", List.of(IPath.fromOSString("/no/such/repo")), null, null).keySet()));
        // nothing known about the device, or no device
        assertNull(server.getTarget(XDC_3_30, List.of(), device("UNKNOWN1")));
        assertNull(server.getPlatform(device("UNKNOWN1")));
        assertNull(server.getPlatform(null));
        // a target no repository serves
        assertTrue(server.getPlatforms(XDCToolDiscoveryManager.getTool(XDC_3_30).getLocation(), "ti.targets.C28_float", List.of(), null, null).isEmpty());
    }
}
