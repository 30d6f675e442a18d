package org.eclipse.rtsc.project.ui.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.products.ProductReference;

import java.nio.file.*;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.rtsc.xdctools.buildDefinitions.XDC.tools.XDCToolDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.*;
import org.junit.jupiter.api.Test;

/** The RTSC server's answers, computed from the sample installations and repositories. */
public class RTSCServerTest {

	private final RTSCServer server = RTSCManagedBuildCorePlugin.getDefault().getRTSCServer();
	private final IPath xdc325 = XDCToolDiscoveryManager.getTool(Version.parse("3.25.6.96")).getLocation();

	private static ProjectAttributes device(String deviceId) {
		ProjectAttributes attributes = new ProjectAttributes();
		attributes.deviceId = deviceId;
		return attributes;
	}

	private List<String> platforms(String target, IPath repository, String deviceId) {
		return List.copyOf(server.getPlatforms(xdc325, target, List.of(repository), device(deviceId), null).values());
	}

	@Test
	public void targetsProfilesAndPlatforms() throws Exception {
		ProductReference sysbios = new ProductReference("com.ti.rtsc.SYSBIOS", Version.parse("6.37.0.20"));
		assertEquals("ti.targets.msp430.MSP430", server.getTarget(Version.parse("3.25.6.96"), List.of(), device("MSP430F5529")));
		// a version that is not installed is served by the next newer one; products are asked after XDCtools
		assertEquals("ti.targets.msp430.elf.MSP430", server.getTarget(Version.parse("3.26"), List.of(sysbios), device("MSP430F5529")));
		assertEquals("ti.targets.arm.elf.M4F", server.getTarget(Version.parse("3.30"), List.of(sysbios), device("TM4C123GH6PM")));

		assertEquals(List.of("debug", "release", "whole_program", "whole_program_debug"), server.getBuildProfiles(xdc325, "ti.targets.msp430.MSP430", null));

		// the XDC path's repositories come first, then those of XDCtools; names are resolved for the device
		IPath sysbiosRepo = IPath.fromOSString(RTSCSettingsPageTest.repo("sysbios_6_35_04_50"));
		assertEquals(List.of("ti.platforms.msp430:MSP430F5529", "ti.platforms.sim430", "ti.platforms.generic"),
				platforms("ti.targets.msp430.MSP430", sysbiosRepo, "MSP430F5529"));
		Path own = Files.createTempDirectory("repo");
		Files.writeString(own.resolve("platforms.txt"), "my.board | ti.targets.C28* |\n");
		assertEquals(List.of("my.board", "ti.platforms.generic"), platforms("ti.targets.C28_float", IPath.fromFile(own.toFile()), ""));
		Files.delete(own.resolve("platforms.txt"));
		Files.delete(own);

		assertEquals("ti.platforms.tiva:$deviceId$", server.getPlatform(device("TM4C123GH6PM")));
	}

	@Test
	public void unanswerableQuestionsGiveNoValue() {
		// no XDCtools location
		assertEquals(List.of(), server.getBuildProfiles(null, "ti.targets.msp430.MSP430", null));
		assertEquals(0, server.getPlatforms(null, "ti.targets.msp430.MSP430", null, null, null).size());
		assertNull(server.getTarget(null, List.of(), device("MSP430F5529")));
		// blank target
		assertEquals(List.of(), server.getBuildProfiles(xdc325, " ", null));
		assertEquals(List.of(), platforms("", IPath.fromOSString(RTSCSettingsPageTest.repo("sysbios_6_35_04_50")), ""));
		// a repository that does not exist is skipped
		assertEquals(List.of("ti.platforms.sim430", "ti.platforms.generic"), platforms("ti.targets.msp430.MSP430", IPath.fromOSString("/no/such/repo"), ""));
		// an unknown device
		assertNull(server.getTarget(Version.parse("3.30"), List.of(), device("UNKNOWN1")));
		assertNull(server.getPlatform(device("UNKNOWN1")));
	}
}
