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

	/**
	 * Taken from the plugin's default instance, so every test asks the same server.
	 */
	private final RTSCServer server = RTSCManagedBuildCorePlugin.getDefault().getRTSCServer();
	private final IPath xdc325 = XDCToolDiscoveryManager.getTool(Version.parse("3.25.6.96")).getLocation();

	/**
	 * Only the device id is set; every other attribute keeps the value a new ProjectAttributes
	 * starts with.
	 */
	private static ProjectAttributes device(String deviceId) {
		ProjectAttributes attributes = new ProjectAttributes();
		attributes.deviceId = deviceId;
		return attributes;
	}

	/**
	 * Keeps only the map's values, copied into a list so their order can be compared with List.of;
	 * the keys are dropped and the last argument is always null.
	 */
	private List<String> platforms(String target, IPath repository, String deviceId) {
		return List.copyOf(server.getPlatforms(xdc325, target, List.of(repository), device(deviceId), null).values());
	}

	@Test
	public void targetsProfilesAndPlatforms() throws Exception {
		// The kernel product's version differs from the one in the kernel_6_35_04_50 repository
		// used below for platforms.
		ProductReference kernel = new ProductReference("rtsc.samples.kernel", Version.parse("6.37.0.20"));
		assertEquals("acme.targets.m16.M16", server.getTarget(Version.parse("3.25.6.96"), List.of(), device("M16F5529")));
		// a version that is not installed is served by the next newer one; products are asked after XDCtools
		assertEquals("acme.targets.m16.elf.M16", server.getTarget(Version.parse("3.26"), List.of(kernel), device("M16F5529")));
		assertEquals("acme.targets.arm.elf.M4F", server.getTarget(Version.parse("3.30"), List.of(kernel), device("ARM4X123GH6PM")));

		assertEquals(List.of("debug", "release", "whole_program", "whole_program_debug"), server.getBuildProfiles(xdc325, "acme.targets.m16.M16", null));

		// the XDC path's repositories come first, then those of XDCtools; names are resolved for the device
		IPath kernelRepo = IPath.fromOSString(RTSCSettingsPageTest.repo("kernel_6_35_04_50"));
		assertEquals(List.of("acme.platforms.m16:M16F5529", "acme.platforms.sim16", "acme.platforms.generic"),
				platforms("acme.targets.m16.M16", kernelRepo, "M16F5529"));
		Path own = Files.createTempDirectory("repo");
		// The one line names my.board for the pattern acme.targets.D28*, which matches
		// acme.targets.D28_float below; the device id there is empty.
		Files.writeString(own.resolve("platforms.txt"), "my.board | acme.targets.D28* |\n");
		assertEquals(List.of("my.board", "acme.platforms.generic"), platforms("acme.targets.D28_float", IPath.fromFile(own.toFile()), ""));
		// The file goes first because Files.delete fails on a directory that is not empty.
		Files.delete(own.resolve("platforms.txt"));
		Files.delete(own);

		// Unlike getPlatforms, getPlatform leaves the $deviceId$ placeholder in the name
		// unresolved.
		assertEquals("acme.platforms.arm4:$deviceId$", server.getPlatform(device("ARM4X123GH6PM")));
	}

	@Test
	public void unanswerableQuestionsGiveNoValue() {
		// no XDCtools location
		assertEquals(List.of(), server.getBuildProfiles(null, "acme.targets.m16.M16", null));
		// getPlatforms returns a map, so only its size is checked.
		assertEquals(0, server.getPlatforms(null, "acme.targets.m16.M16", null, null, null).size());
		assertNull(server.getTarget(null, List.of(), device("M16F5529")));
		// blank target
		assertEquals(List.of(), server.getBuildProfiles(xdc325, " ", null));
		assertEquals(List.of(), platforms("", IPath.fromOSString(RTSCSettingsPageTest.repo("kernel_6_35_04_50")), ""));
		// a repository that does not exist is skipped
		assertEquals(List.of("acme.platforms.sim16", "acme.platforms.generic"), platforms("acme.targets.m16.M16", IPath.fromOSString("/no/such/repo"), ""));
		// an unknown device
		assertNull(server.getTarget(Version.parse("3.30"), List.of(), device("UNKNOWN1")));
		assertNull(server.getPlatform(device("UNKNOWN1")));
	}
}
