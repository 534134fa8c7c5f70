/*
 * Runs the whole diagnostic through showReport, which starts the local RootServer and launches
 * MainActivity. It then checks the report's per-root sections, the app and profile fetches, and
 * the route to the saved profile. A second test checks the DNS failure diagnosis and the report
 * with no saved profile.
 */
package com.welrevex.reindeer

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkDiagnosticTest {
    /**
     * The same "settings" store the app reads its root, profile and credentials from.
     */
    private val prefs = Tools.prefs(RuntimeEnvironment.getApplication())

    @Test
    fun reportChecksEveryRootAndTheSavedRoute() {
        // The saved profile gives the route targets. The credentials are saved so the test can
        // check they stay out of the report.
        prefs.edit().putString("current_profile",
            """{"server":{"ip":"xrt1.relay.example"},"port":443,"simuse_control_server":"lrt1.relay.example"}""")
            .putString("username_encoded", "dXNlcg").putString("password_encrypted", "c2VjcmV0").commit()
        val steps = mutableListOf<String>()
        val report = showReport { steps += it }
        for (root in listOf("root.relay.example", "rrt2.relay.example", "dns.relay.example")) {
            // A root's section runs from its header to the next blank line.
            val section = report.substringAfter("== root $root ==\n").substringBefore("\n\n")
            for (check in listOf("dns", "tcp 80", "tcp 443", "http", "https")) {
                // A check may be the section's first line, which has no newline before it.
                assertTrue(section, section.contains("\n$check: OK") || section.startsWith("$check: OK"))
            }
            assertTrue(section, section.endsWith("diagnosis: The root is reachable."))
        }
        assertTrue(report, Regex("app_version.json\\?[^:]*: OK \\d+ms 200").containsMatchIn(report))
        assertTrue(report, Regex("/ssc/[-0-9a-f]+\\.json\\?[^:]*: OK \\d+ms 200").containsMatchIn(report))
        assertTrue(report, report.contains("xrt1.relay.example:443: OK") && report.contains("lrt1.relay.example:80: OK"))
        // The credentials are used in the requests but must never appear in the report.
        assertFalse(report, report.contains("username_encoded") || report.contains("password_encrypted"))
        assertTrue(steps.toString(), steps.last() == "100% Done")
    }

    @Test
    fun unresolvableRootIsDnsBlockedAndNoProfileMeansNoRoute() {
        // The .invalid top-level domain never resolves, so the DNS check for this root must fail.
        prefs.edit().putString("root_ip", "blocked.relay.invalid").commit()
        val report = showReport()
        val section = report.substringAfter("== root blocked.relay.invalid ==\n").substringBefore("\n\n")
        assertTrue(section, section.startsWith("dns: FAIL") && section.endsWith("DNS is blocked or poisoned."))
        // With no current_profile saved, the route section comes last and says so.
        assertTrue(report, report.trimEnd().endsWith("== route ==\nNo route: no profile is saved."))
    }
}
