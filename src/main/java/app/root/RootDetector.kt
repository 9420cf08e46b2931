package app.root

import android.os.Build

import app.rootpaths.RootPaths

import java.io.File
import java.util.HashMap

object RootDetector {

    // Returns the known binary directories plus the directories from the PATH shell variable
    private val pathDirectories: Array<String>
        get() {
            // Starts from the known binary directories; PATH entries are merged in after them.
            val pathDirs = RootPaths.binaryPaths()

            // Get the path from the shell variable and parse the directories where the binaries may be located
            val path = System.getenv("PATH")
            if (path != null && "" != path) {
                // PATH is colon-separated; trailing empty entries from a final ':' are dropped.
                path.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach { pathDir ->
                    val normalizedPath = if (!pathDir.endsWith("/")) "$pathDir/" else null
                    // Skips duplicates, so a PATH directory already among the known paths is
                    // checked only once.
                    if (normalizedPath != null && !pathDirs.contains(normalizedPath)) {
                        pathDirs.add(normalizedPath)
                    }
                }
            }

            return pathDirs.toTypedArray()
        }

    // check if a root binary exists in one of the directories of the PATH shell variable
    private fun existsInPath(filename: String): Boolean {
        val pathDirs = pathDirectories
        var result = false
        for (pathDir in pathDirs) {
            if (File(pathDir, filename).exists()) result = true
        }
        return result
    }

    // check if `which su` prints anything, which evidences an su binary
    private fun hasSuBinary(): Boolean {
        val results = runCommand("which", "su")
        // A null result (the command failed to start or threw) counts as no su binary.
        return results?.any { it.isNotBlank() } ?: false
    }

    // The test-keys build tag indicates a possible rooted ROM
    private fun hasTestKeys(): Boolean {
        val buildTags = Build.TAGS
        // Build.TAGS can be null, and then this check reports false.
        return buildTags != null && buildTags.contains("test-keys")
    }

    // checks if any of the mount points that should be read-only is mounted as RW
    private fun hasWritableSystemMount(): Boolean {
        var result = false
        val execResult = runCommand("mount")
        if (execResult != null) {
            for (line in execResult) {
                // Expects mount lines in the form "device on /mount/point type fs (opts)", so the
                // mount point is field 2 and the options are field 5.
                val args = line.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                // Lines with fewer than six fields are skipped rather than treated as writable.
                if (args.size >= 6) {
                    var mountPoint = args[2]
                    var mountOptions = args[5]
                    for (path in RootPaths.protectedMountPoints()) {
                        if (mountPoint.equals(path, ignoreCase = true)) {
                            // Strips the parentheses so "(rw,relatime)" splits into plain options
                            // such as "rw".
                            mountOptions = mountOptions.replace("(", "").replace(")", "")
                            for (opt in mountOptions.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                                if (opt.equals("rw", ignoreCase = true)) {
                                    result = true
                                    // The break leaves only the option loop; the remaining lines
                                    // are still scanned, but the result stays true.
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Flags the device when getprop reports ro.debuggable as 1 or ro.secure as 0.
     */
    private fun hasDebugBuildProps(): Boolean {
        val props = HashMap<String, String>().apply {
            put("ro.debuggable", "1")
            put("ro.secure", "0")
        }

        // If getprop cannot be run, the check reports false rather than rooted.
        val data = runCommand("getprop") ?: return false

        // check if any of the suspicious properties is in the list of build props
        var found = false
        for (line in data) {
            for (prop in props.keys) {
                // Matches getprop output lines such as "[ro.secure]: [0]", where the value is in
                // brackets.
                if (line.contains(prop) && line.contains("[${props[prop]}]")) found = true
            }
        }

        return found
    }

    // Executes a command on the system
    private fun runCommand(vararg command: String): Array<String>? {
        if (command.isEmpty()) return null

        var process: Process? = null
        return try {
            // Error output is merged into stdout, so callers see both streams as one list of
            // lines.
            process = ProcessBuilder(*command)
                .redirectErrorStream(true)
                .start()

            // All output is read before waitFor(), so a full output pipe cannot block the child
            // while it is being waited on.
            process
                .inputStream
                .bufferedReader()
                .readLines()
                .also { process.waitFor() }
                .toTypedArray()
        } catch (ignored: Exception) {
            // Any failure, such as a missing binary or an I/O error, gives null; callers treat
            // null as a negative result.
            null
        } finally {
            // Always destroys the process, including after an exception.
            process?.destroy()
        }
    }

    /**
     * The || chain stops at the first positive check, so the file checks run before any process is
     * started.
     */
    val isRooted: Boolean
        get() = existsInPath("su") ||
                existsInPath("magisk") ||
                hasDebugBuildProps() ||
                hasWritableSystemMount() ||
                hasTestKeys() ||
                hasSuBinary()

}
